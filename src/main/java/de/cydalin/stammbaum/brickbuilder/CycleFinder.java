package de.cydalin.stammbaum.brickbuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Finds cycles in the trigger references between text modules.
 */
public class CycleFinder {

    /**
     * Durchsucht alle Module nach Zyklen und gibt die gefundenen Zyklen zurück.
     * Jeder Zyklus ist eine Liste von TextModulen, die zyklisch abhängig sind.
     */
    public static List<List<TextModule>> findCycles(List<TextModule> modules) {
        List<List<TextModule>> cycles = new ArrayList<>();

        // Graph: ID -> referenzierte IDs
        Map<Integer, List<Integer>> graph = modules.stream()
                .collect(Collectors.toMap(TextModule::getId, TextModule::getSuppressedIds));

        Map<Integer, TextModule> moduleMap = modules.stream()
                .collect(Collectors.toMap(TextModule::getId, m -> m));

        // Durchsuche den Graphen nach Zyklen
        for (Integer startId : graph.keySet()) {
            // Searches from every node; a cycle reached again from another entry point is dropped
            // in visit.
            visit(startId, new LinkedHashSet<>(), graph, moduleMap, cycles);
        }

        return cycles;
    }

    private static void visit(Integer currentId,
                              LinkedHashSet<Integer> path,
                              Map<Integer, List<Integer>> graph,
                              Map<Integer, TextModule> moduleMap,
                              List<List<TextModule>> cycles) {
        // A cycle is recorded when the current id is already on the path. Only the loop from the
        // current id on is kept, turned to start at its smallest id, so each cycle is listed once.
        if (path.contains(currentId)) {
            // Zyklus gefunden → erstelle Modulliste
            List<Integer> loop = new ArrayList<>(path);
            loop = loop.subList(loop.indexOf(currentId), loop.size());
            Collections.rotate(loop, -loop.indexOf(Collections.min(loop)));
            List<TextModule> cycle = new ArrayList<>();
            for (Integer id : loop) {
                cycle.add(moduleMap.get(id));
            }
            cycle.add(cycle.get(0)); // Schließt den Zyklus
            if (!cycles.contains(cycle)) cycles.add(cycle);
            return; // Den Zyklus nicht weiter durchsuchen
        }

        path.add(currentId);
        for (Integer nextId : graph.getOrDefault(currentId, List.of())) {
            // Each branch gets its own copy of the path, so sibling branches do not see each
            // other's nodes. The search is exhaustive and can be exponential on dense graphs.
            visit(nextId, new LinkedHashSet<>(path), graph, moduleMap, cycles);
        }
    }
}
