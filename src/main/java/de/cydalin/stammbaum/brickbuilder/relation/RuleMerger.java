package de.cydalin.stammbaum.brickbuilder.relation;

import de.cydalin.stammbaum.brickbuilder.Letter;
import de.cydalin.stammbaum.brickbuilder.RuleSet;
import de.cydalin.stammbaum.brickbuilder.ScoreLetter;
import de.cydalin.stammbaum.brickbuilder.TextModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Merges default rule modules and letters into a local rule set, renumbering new modules with
 * local ids.
 */
public class RuleMerger {

    /**
     * Übernimmt die Module und Briefe aus {@code defaults} in {@code target}.
     * Neue Module werden den Briefen zugeordnet, die sie in {@code defaults} enthalten.
     */
    public void mergeInto(RuleSet target, RuleSet defaults) {
        // The sync result sorts default modules into new, updated, conflicting and unchanged
        // relative to target.
        var syncResult = new ModuleDefaults().compare(target, defaults);

        // Letter-Namen für jedes neue Modul bestimmen (aus Quell-Briefliste)
        Map<Integer, Set<String>> moduleToLetterNames = new HashMap<>();
        for (TextModule module : syncResult.getNewModules()) {
            Set<String> names = defaults.getLetters().stream()
                    .filter(l -> l.getModuleIds().contains(module.getId()))
                    .map(Letter::getName)
                    .collect(Collectors.toSet());
            moduleToLetterNames.put(module.getId(), names);
        }

        // Passing no conflict ids means conflicting local modules are never overwritten on this
        // path.
        applyRules(target, defaults, syncResult, moduleToLetterNames, Set.of());
    }

    /**
     * Wendet Regeln aus {@code defaults} auf {@code target} an.
     *
     * @param newModuleLetterNames origID → Menge von Letter-Namen
     * @param conflictKeepIds      IDs aus {@code syncResult.getConflicts()}, die zusätzlich
     *                             übernommen werden
     */
    public void applyRules(RuleSet target,
                           RuleSet defaults,
                           ModuleDefaults.SyncResult syncResult,
                           Map<Integer, Set<String>> newModuleLetterNames,
                           Set<Integer> conflictKeepIds) {

        // --- Neue Briefe anlegen (fehlende Letter-Namen in target) ---
        newModuleLetterNames.values().stream()
                .flatMap(Set::stream)
                .distinct()
                .sorted()
                .filter(name -> target.getLetters().stream()
                        .noneMatch(l -> l.getName().equalsIgnoreCase(name.trim())))
                .forEach(n -> target.getLetters().add(findOrCreateLetter(n, defaults)));

        // --- Quell-ID → lokale/bereits vergebene ID (für Cross-Referenzen) ---
        Map<Integer, Integer> originalIdToNewId = target.getModules().stream()
                .filter(m -> m.getOriginId() != null)
                .collect(Collectors.toMap(TextModule::getOriginId, TextModule::getId, (a, b) -> a));

        // origID → finale Ziel-ID (neue Module bekommen die nächste freie ID)
        Map<Integer, Integer> finalIdMap = new HashMap<>();
        // New ids continue after the highest existing id, or start at 1 when target is empty.
        int nextId = target.getModules().stream().mapToInt(TextModule::getId).max().orElse(0) + 1;

        // All new ids are assigned before any module is copied, so trigger references between new
        // modules can be remapped.
        for (TextModule m : syncResult.getNewModules()) {
            finalIdMap.put(m.getId(), nextId);
            originalIdToNewId.put(m.getId(), nextId);
            nextId++;
        }

        // --- Neue Module in target eintragen + den zugeordneten Briefen ergänzen ---
        for (TextModule m : syncResult.getNewModules()) {
            int id = finalIdMap.get(m.getId());
            TextModule added = copyModule(new TextModule(id), m, originalIdToNewId);
            added.setOriginId(Integer.valueOf(m.getId()));
            added.setOriginHash(m.getOriginHash());
            target.getModules().add(added);

            Set<String> letterNames = newModuleLetterNames.getOrDefault(m.getId(), Set.of());
            for (Letter l : target.getLetters()) {
                // Letters are matched by exact name here but ignoring case above, so a letter that
                // differs only in case is created but does not receive the module.
                if (letterNames.contains(l.getName())) {
                    l.getModuleIds().add(id);
                }
            }
        }

        // --- Aktualisierungen bestehender Lokalmodule → immer aktualisieren ---
        for (ModuleDefaults.UpdatedModule u : syncResult.getUpdatedModules()) {
            TextModule existing = u.getLocal();
            TextModule diff = u.getStandard();
            copyModule(existing, diff, originalIdToNewId);
            existing.setOriginHash(diff.getOriginHash());
        }

        // --- Konflikte, deren Übernahme gewünscht ist ---
        for (ModuleDefaults.ConflictModule c : syncResult.getConflicts()) {
            // A conflict is applied only when the caller chose to keep its local id.
            if (!conflictKeepIds.contains(c.getLocal().getId())) continue;
            TextModule existing = c.getLocal();
            TextModule diff = c.getStandard();
            copyModule(existing, diff, originalIdToNewId);
            existing.setOriginHash(diff.getOriginHash());
        }

        // --- Unveränderte Module: Herkunft löschen ---
        for (TextModule m : syncResult.getUnchangedModules()) {
            // Unchanged modules lose their origin, so later syncs treat them as purely local.
            m.setOriginId((Integer) null);
            m.setOriginHash(null);
        }
    }

    private Letter findOrCreateLetter(String name, RuleSet source) {
        Letter existing = source.getLetters().stream()
                .filter(l -> l.getName().equalsIgnoreCase(name.trim()))
                .findFirst().orElse(null);
        // A score letter is copied field by field, and each section gets its own category set, so
        // target does not share mutable sets with defaults.
        if (existing instanceof ScoreLetter sl) {
            ScoreLetter copy = new ScoreLetter(name);
            sl.getSections().forEach(s ->
                    copy.getSections().add(new ScoreLetter.ScoreSection(s.getId(), s.getLabel(),
                            new LinkedHashSet<>(s.getCategories()))));
            copy.setFinalFormula(sl.getFinalFormula());
            copy.setRecommendationThreshold(sl.getRecommendationThreshold());
            copy.setRecommendationText(sl.getRecommendationText());
            copy.setSource(sl.getSource());
            return copy;
        }
        // A name with no score letter in the source becomes a plain empty Letter.
        return new Letter(name);
    }

    /**
     * Kopiert Feld-Werte von {@code source} nach {@code target}. Referenzierte IDs werden
     * über {@code idMap} umgesetzt, nicht zuordenbare entfallen.
     * Die Herkunft wird NICHT gesetzt (bleibt am Aufrufer).
     */
    private TextModule copyModule(TextModule target, TextModule source, Map<Integer, Integer> idMap) {
        target.setName(source.getName());
        target.setSection(source.getSection());
        target.setTemplate(source.getTemplate());
        target.setCondition(source.getCondition());
        target.setPriority(source.getPriority());
        // Trigger ids without a mapping are dropped rather than left dangling.
        target.setSuppressedIds(source.getSuppressedIds().stream()
                .map(idMap::get)
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(ArrayList::new)));
        target.setScope(source.getScope());
        // Requirements are shared by reference, not copied.
        target.setRequirements(source.getRequirements());
        return target;
    }
}
