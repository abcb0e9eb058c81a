package de.cydalin.stammbaum.data.layout;

import de.cydalin.stammbaum.controller.DateFormats;
import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.data.drawing.Drawing;
import de.cydalin.stammbaum.data.model.BloodAffinity;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.ProgenyStatus;
import de.cydalin.stammbaum.data.render.NodeOrdering;
import de.cydalin.stammbaum.data.render.NodePrefixes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Layout strategy for pedigree charts. Offsets are collected per generation
 * and merged into the shared offset map.
 */
public class PedigreeLayout extends FontState implements LayoutStrategy {

    /**
     * Map shared with other layouts; this class only adds into it through mergeShifted and returns
     * the same instance.
     */
    private final Map<Integer, NodeOffsets> offsets;
    /** Persons already visited while laying out the tree, in the order of the visits, which alignNodes walks. */
    HashSet<Person> visitedNodes = new LinkedHashSet<>();

    /**
     * The offsets map is kept by reference, not copied, so results accumulate across calls on this
     * instance.
     */
    public PedigreeLayout(Map<Integer, NodeOffsets> offsets, Drawing drawing) {
        super(drawing);
        this.offsets = offsets;
    }

    @Override
    public Map<Integer, NodeOffsets> computeOffsets(Person root) {
        // Persons on side 1 that share a family with at least one of their partners.
        linkedPersons = DocumentController.getInstance().getVisiblePersons().stream()
                .filter(p -> DateFormats.getSide(p) == 1)
                .filter(p -> p.getPartners().stream()
                        .anyMatch(e -> DateFormats.getFamilies(p).stream().anyMatch(g -> DateFormats.getFamilies(e).contains(g))))
                .collect(Collectors.toSet());

        // Root is placed at offset 0 on its own generation.
        Map<Integer, NodeOffsets> rootOffsets = new HashMap<>();
        // computeIfAbsent creates the generation row on first use; put never overwrites an offset
        // already placed.
        rootOffsets.computeIfAbsent(root.getGeneration(), x -> new NodeOffsets()).put(root, 0d);

        // Shift is computed against the offsets already in the shared map, before this root's
        // subtree is laid out.
        double rootShift = computeRootShift(root, rootOffsets);

        // Lay out the tree starting at the root shift, using the root's side as separation.
        Map<Integer, NodeOffsets> localOffsets = layoutSubtree(root, rootShift, visitedNodes, DateFormats.getSide(root), 0, DateFormats.getSide(root));

        // Alignment sees every person visited so far on this instance, because visitedNodes is a
        // field and is never cleared here.
        alignNodes(visitedNodes, localOffsets);

        // The merge uses the negated root shift, truncated to int, so a fractional shift such as
        // 2.7 becomes -2.
        mergeShifted((int) -rootShift, offsets, localOffsets);
        return offsets;
    }

    @Override
    protected Map<Integer, NodeOffsets> layoutSubtree(Person pedigree, double pedigreeoffset,
                                                      HashSet<Person> visited, int separation,
                                                      int direction, int before) {
        // Each call builds a fresh map; callers fold it into theirs with mergeShifted.
        Map<Integer, NodeOffsets> localOffsets = new HashMap<>();

        // Guard against re-placing a node that was already visited.
        if (!visited.add(pedigree))
            return localOffsets;
        // The first offset recorded for a person wins within this map because NodeOffsets.put
        // ignores later placements.
        localOffsets.computeIfAbsent(pedigree.getGeneration(), x -> new NodeOffsets()).put(pedigree, pedigreeoffset);

        List<Person> children = NodeOrdering.sortChildren(pedigree, visited);
        if (!children.isEmpty()) {
            for (int i = 0; i < children.size(); i++) {
                Person child = children.get(i);
                // Only same-generation children not yet visited get a full layout; other cases
                // fall to the back-edge branch or are skipped.
                if (child.getGeneration() == pedigree.getGeneration() && !visited.contains(child)) {

                    // Alternate the layout direction for siblings (other than the first) so they fan out left/right.
                    int childdirection = i > 0 ? -1 * separation : separation;
                    // With separation 1, the first child gets direction 1 and every later sibling
                    // -1.
                    mergeShifted(childdirection, localOffsets, layoutChildPair(pedigree, child, pedigreeoffset, childdirection, visited));

                    // The child is marked visited only while the two leaf layouts run, then
                    // removed so its own subtree call can still add it.
                    visited.add(child);
                    // Lay out the person on the opposite side while its partners are linked.
                    linkedPersons.addAll(pedigree.getPartners());
                    Map<Integer, NodeOffsets> localOffsets2 = new HashMap<>();
                    // The leaf starts from what is placed so far, so its lines clear the partner's family.
                    localOffsets.forEach((generation, row) -> localOffsets2.put(generation, row.merge(new NodeOffsets())));
                    localOffsets2.computeIfAbsent(child.getGeneration(), x -> new NodeOffsets()).put(pedigree, pedigreeoffset);
                    mergeShifted(-separation, localOffsets, layoutLeaf(pedigree, pedigreeoffset, visited, -separation, localOffsets2));
                    linkedPersons.removeAll(pedigree.getPartners());

                    // Lay out the child shifted by one spacing step in its direction.
                    Map<Integer, NodeOffsets> localOffsets3 = new HashMap<>();
                    // Example: offset 0, direction -1 and spacingLarge 10 place the child at -10.
                    localOffsets3.computeIfAbsent(child.getGeneration(), x -> new NodeOffsets()).put(child, pedigreeoffset + (childdirection * NodePrefixes.spacingLarge));
                    mergeShifted(childdirection, localOffsets, layoutLeaf(child, pedigreeoffset + (childdirection * NodePrefixes.spacingLarge), visited, childdirection, localOffsets3));

                    // Without this removal the recursive call below would return an empty map at
                    // its visited guard.
                    visited.remove(child);

                    // Lay out the child's own subtree.
                    mergeShifted(childdirection, localOffsets,
                            layoutSubtree(child, pedigreeoffset, visited, -childdirection, ++direction, separation));
                } else if (child.getGeneration() != pedigree.getGeneration() && visited.contains(child)) {
                    // Child on another generation that was already placed: lay out the back edge.
                    mergeShifted(-separation, localOffsets, layoutBackEdge(pedigree, child, pedigreeoffset, -separation, visited));
                }
            }
        } else {
            // The parent is placed one generation up unless progeny is OPEN; equals assumes a
            // non-null status.
            if (!pedigree.getProgenyStatus().equals(ProgenyStatus.OPEN))
                placeParent(pedigree.getParents().stream().findFirst().orElse(null), pedigreeoffset, separation, pedigree.getGeneration() - 1, localOffsets);

            // A fresh set is passed so children are listed regardless of what has been visited.
            List<Person> subchildren = NodeOrdering.sortChildren(pedigree, new HashSet<>());

            // The leaf keeps the current separation only when the side matches both before and
            // separation and the first child has no children; otherwise it flips.
            if (DateFormats.getSide(pedigree) == before && !subchildren.isEmpty() && subchildren.getFirst().getChildren().isEmpty() && before == separation) {
                layoutLeaf(pedigree, pedigreeoffset, visited, separation, localOffsets);
            } else {
                layoutLeaf(pedigree, pedigreeoffset, visited, -separation, localOffsets);
            }
        }

        return localOffsets;
    }

    /**
     * MATERNAL shifts in direction 1; every other affinity, including null-safe equals on the
     * constant, shifts -1.
     */
    @Override
    public double computeRootShift(Person pedigree, Map<Integer, NodeOffsets> rootOffsets) {
        // The blood-line side of the root determines the direction of the shift.
        return computeShift(pedigree.getBloodAffinity().equals(BloodAffinity.MATERNAL) ? 1 : -1, offsets, rootOffsets);
    }

    /**
     * Ties keep their incoming order as far as the caller's sort is stable.
     */
    @Override
    public java.util.Comparator<Person> nodeOrder() {
        // Persons with the most parents and families first.
        return java.util.Comparator
                .<Person>comparingInt(p -> p.getParents().size() + DateFormats.getFamilies(p).size()).reversed();
    }

    @Override
    public List<Person> rootNodes() {
        // Roots are ordered by birth, then id, so the choice is stable.
        List<Person> visiblePersons = DocumentController.getInstance().getVisiblePersons().stream()
                .filter(Person::isRoot)
                .sorted(NodeOrdering.byBirthThenId).toList();
        // No visible roots yields the empty list unchanged.
        if (visiblePersons.isEmpty())
            return visiblePersons;

        List<Person> visiblePersons2 = new ArrayList<>();
        Person rootNode = visiblePersons.getFirst();

        // With a single root that has children, its children become the roots, ordered by side descending.
        if (visiblePersons.size() == 1 && !rootNode.getChildren().isEmpty()) {
            // Children with the higher side value come first, for example side 1 before side 0.
            rootNode.getChildren().stream()
                    .sorted(java.util.Comparator.comparingInt(DateFormats::getSide).reversed())
                    .forEach(visiblePersons2::add);
        } else
            visiblePersons2.add(rootNode);

        return visiblePersons2;
    }
}
