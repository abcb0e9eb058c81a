/*
 * Checks how ModuleDefaults compares a local rule set with the shipped defaults, and how
 * RuleMerger applies the result. A local set is seeded by merging the defaults into an empty
 * RuleSet. The first default module's template is then altered. A local copy that is still
 * unchanged is reported as an update and is overwritten on apply. A copy edited locally becomes a
 * conflict, and it is replaced only when its id is passed in the last argument of applyRules.
 */
package de.cydalin.stammbaum.brickbuilder.relation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydalin.stammbaum.brickbuilder.RuleSet;
import de.cydalin.stammbaum.brickbuilder.TextModule;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Job 79: changes of the shipped standard modules reported and merged. */
class ModuleDefaultsTest {

    /**
     * Loads a fresh default set and rewrites one module's template. It then recomputes that
     * module's origin hash with the same contentHash that the comparison uses, so the stored hash
     * matches the new content.
     */
    private static RuleSet defaultsWithChangedTemplate(final int standardId, final String template) {
        RuleSet defaults = RuleSet.loadDefaults();
        TextModule changed = defaults.getModules().stream().filter(m -> m.getId() == standardId).findFirst().orElseThrow();
        changed.setTemplate(template);
        changed.setOriginHash(ModuleDefaults.contentHash(changed, String::valueOf));
        return defaults;
    }

    @Test
    void reportsAChangedStandardModuleAsUpdateOrConflict() {
        RuleSet local = new RuleSet();
        // Merging into an empty set copies every default module, which the size check confirms,
        // and also brings letters along.
        new RuleMerger().mergeInto(local, RuleSet.loadDefaults());
        assertEquals(RuleSet.loadDefaults().getModules().size(), local.getModules().size());
        assertFalse(local.getLetters().isEmpty());
        ModuleDefaults defaults = new ModuleDefaults();
        assertTrue(defaults.compare(local, RuleSet.loadDefaults()).isUpToDate());
        // The local copy is found by matching its origin id to this default id, not by its own id.
        int standardId = RuleSet.loadDefaults().getModules().get(0).getId();
        TextModule copy = local.getModules().stream()
                .filter(m -> Integer.valueOf(standardId).equals(m.getOriginId())).findFirst().orElseThrow();
        assertFalse(ModuleDefaults.isCustomized(copy, local.getModules()));

        // the standard changed, the local copy did not: an update, taken over on apply
        RuleSet changed = defaultsWithChangedTemplate(standardId, "Neue Fassung.");
        ModuleDefaults.SyncResult result = defaults.compare(local, changed);
        assertEquals(1, result.getUpdatedModules().size());
        assertEquals(copy, result.getUpdatedModules().get(0).getLocal());
        assertTrue(result.getConflicts().isEmpty());
        // With an empty map and an empty id set, only the reported update is applied. Afterwards,
        // comparing against the same defaults must report up to date.
        new RuleMerger().applyRules(local, changed, result, Map.of(), Set.of());
        assertEquals("Neue Fassung.", copy.getTemplate());
        assertTrue(defaults.compare(local, changed).isUpToDate());

        // both changed: a conflict, and the local version stays unless chosen
        copy.setTemplate("Eigene Fassung.");
        assertTrue(ModuleDefaults.isCustomized(copy, local.getModules()));
        RuleSet changedAgain = defaultsWithChangedTemplate(standardId, "Dritte Fassung.");
        result = defaults.compare(local, changedAgain);
        assertEquals(1, result.getConflicts().size());
        assertTrue(result.getUpdatedModules().isEmpty());
        // Without any chosen id, the conflict leaves the local template as it was.
        new RuleMerger().applyRules(local, changedAgain, result, Map.of(), Set.of());
        assertEquals("Eigene Fassung.", copy.getTemplate());
        // Passing the copy's id in the last argument chooses the standard version for that
        // conflict. Only this call replaces the local text.
        new RuleMerger().applyRules(local, changedAgain, result, Map.of(), Set.of(copy.getId()));
        assertEquals("Dritte Fassung.", copy.getTemplate());
    }
}
