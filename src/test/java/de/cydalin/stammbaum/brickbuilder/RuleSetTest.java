/*
 * Checks that a RuleSet survives being written to a JSON file and read back. It also checks that a
 * malformed or wrongly shaped file is refused with UncheckedIOException, that a missing file gives
 * an empty set, and that the shipped default set loads with valid formulas. The round-trip test
 * sets many module and letter fields, so that a field lost on the way shows up as a failed
 * assertion.
 */
package de.cydalin.stammbaum.brickbuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydalin.stammbaum.brickbuilder.ui.Section;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 77/78: the rules file written and read back; a broken file refused; the shipped set. */
class RuleSetTest {

    /**
     * JUnit supplies a fresh temporary folder for each test.
     */
    @TempDir
    Path dir;

    @Test
    void writtenRuleSetReadsBackEqual() {
        TextModule module = new TextModule(7);
        module.setName("Blutsverwandtschaft");
        module.setTemplate("Die Eltern sind blutsverwandt.");
        module.setCondition("(p.label_family_consanguinity_alt == 'YES')");
        // The true flag passed here is what readModule.getRequirements().isOr() checks after
        // reading.
        module.copyFrom(TextModule.Rule.create(List.of(
                TextModule.Rule.create("p.label_family_consanguinity_alt", "==", "YES", List.of())), true, null));
        module.setSection(Section.MATERNAL);
        module.setScope(TextModule.Scope.T);
        module.setPriority(3);
        module.setActive(false);
        module.getSuppressedIds().add(8);
        module.setOriginId(2);
        module.setOriginHash("abc");
        Letter letter = new Letter("Arztbrief");
        // The ids go in the order 7, 2; the set holds no module with id 2.
        letter.getModuleIds().addAll(List.of(7, 2));
        ScoreLetter score = new ScoreLetter("Score");
        // All sections are put in a LinkedHashSet; read back they are compared as a Set, so their
        // order does not matter.
        score.getSections().add(new ScoreLetter.ScoreSection("M", "Mütterlich", new LinkedHashSet<>(List.of(Section.values()))));
        score.setFinalFormula("2 * M");
        score.setRecommendationThreshold(3.0);
        RuleSet original = new RuleSet(List.of(letter, score), List.of(module));
        File file = dir.resolve("brickGenerator.json").toFile();

        RuleSet.write(original, file);
        RuleSet read = RuleSet.read(file);

        // matchesFile is true both for the written object and for the one read back, so it
        // compares contents rather than identity.
        assertTrue(original.matchesFile(file));
        assertTrue(read.matchesFile(file));
        // Letters keep their list order and come back with their kind: the plain letter as TEXT,
        // the score letter as a ScoreLetter of kind SCORE.
        assertEquals(Letter.Kind.TEXT, read.getLetters().get(0).getKind());
        ScoreLetter readScore = assertInstanceOf(ScoreLetter.class, read.getLetters().get(1));
        assertEquals(Letter.Kind.SCORE, readScore.getKind());
        assertEquals("2 * M", readScore.getFinalFormula());
        assertEquals(Set.of(Section.values()), readScore.getSections().get(0).getCategories());
        TextModule readModule = read.getModules().get(0);
        assertEquals("Die Eltern sind blutsverwandt.", readModule.getTemplate());
        assertEquals(TextModule.Scope.T, readModule.getScope());
        assertFalse(readModule.isActive());
        assertEquals(List.of(8), readModule.getSuppressedIds());
        assertTrue(readModule.getRequirements().isOr());
        assertEquals("YES", readModule.getRequirements().getRules().get(0).getValue());

        module.setTemplate("geändert");
        // After a change in memory, the original no longer matches the file.
        assertFalse(original.matchesFile(file));
    }

    @Test
    void aBrokenRuleFileIsRefusedAndAMissingOneIsEmpty() throws Exception {
        Path broken = dir.resolve("broken.json");
        // Truncated JSON must be refused.
        Files.writeString(broken, "{\"letters\": [ {\"name\": ");
        assertThrows(UncheckedIOException.class, () -> RuleSet.read(broken.toFile()));
        // Well-formed JSON of the wrong shape is refused as well.
        Files.writeString(broken, "[1, 2, 3]");
        assertThrows(UncheckedIOException.class, () -> RuleSet.read(broken.toFile()));
        // A missing file is no error; it gives an empty set.
        assertTrue(RuleSet.read(dir.resolve("missing.json").toFile()).getModules().isEmpty());
    }

    @Test
    void theShippedStandardSetIsValid() {
        assertTrue(RuleSet.isAvailable());
        RuleSet defaults = RuleSet.loadDefaults();
        assertFalse(defaults.getModules().isEmpty());
        assertTrue(defaults.getLetters().stream().anyMatch(l -> l instanceof ScoreLetter));
        for (TextModule m : defaults.getModules()) {
            // Every shipped condition must validate and carry an origin hash.
            assertNull(FormulaParser.validate(m.getCondition()), m.getName());
            assertTrue(m.getOriginHash() != null, m.getName());
        }
        for (Letter l : defaults.getLetters()) {
            if (l instanceof ScoreLetter s) {
                assertNull(FormulaParser.validate(s.getFinalFormula()));
                // In a score letter the module templates are formulas, so they are validated as
                // well.
                defaults.getModules().stream().filter(m -> s.getModuleIds().contains(m.getId()))
                        .forEach(m -> assertNull(FormulaParser.validate(m.getTemplate()), m.getName()));
            }
        }
    }
}
