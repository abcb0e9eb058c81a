/*
 * Checks that FormulaParser turns text modules into letter text and scores for a person. The tests
 * cover templates filled from person variables, modules dropped when their condition is false,
 * suppression, errors for unknown variables and bad syntax, section sums combined by a final
 * formula, and the shipped rule set applied to a small family. Each test builds its people and
 * modules inside onFx, on the FX thread, after BrickTestSupport.newDocument has installed a fresh
 * document for Person.create. It then returns plain values, which are asserted back on the test
 * thread.
 */
package de.cydalin.stammbaum.brickbuilder;

import static de.cydalin.stammbaum.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydalin.stammbaum.brickbuilder.preview.LetterPreview;
import de.cydalin.stammbaum.brickbuilder.preview.ScorePreview;
import de.cydalin.stammbaum.brickbuilder.ui.Section;
import de.cydalin.stammbaum.data.model.Gender;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.fbrek.Diagnose.DiagnoseId;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 32: the text modules of a letter filled in for a person. */
class FormulaParserTest {

    @BeforeAll
    static void setUp() throws Exception {
        // Sets a temporary data folder if none is set yet and starts the toolkit once for the
        // whole class.
        BrickTestSupport.startToolkit();
    }

    private static String text(final List<LetterPreview> pieces) {
        // The pieces are joined with no separator, so any space between sentences in the expected
        // strings must come from the previews themselves.
        return pieces.stream().map(LetterPreview::getText).collect(Collectors.joining());
    }

    private static Letter letterOf(final TextModule... modules) {
        Letter letter = new Letter("Brief");
        // The letter holds only module ids, in the given order; the module objects are passed to
        // the builder separately.
        for (TextModule m : modules) letter.getModuleIds().add(m.getId());
        return letter;
    }

    @Test
    void fillsTheTemplateAndLeavesOutModulesWhoseConditionIsFalse() throws Exception {
        String text = onFx(() -> {
            // Each test gets its own new document controller, so people created in other tests are
            // not part of it.
            BrickTestSupport.newDocument();
            Person anna = Person.create();
            anna.setName("Anna Muster");
            anna.setGender(Gender.FEMALE);
            // An empty condition always applies, so the intro is always included, and its
            // placeholder is filled with the person's name.
            TextModule intro = BrickTestSupport.module(1, "", "Wir berichten über {p.label_person_name}.");
            // This condition is false for a female person, so this sentence is left out of the
            // text.
            TextModule male = BrickTestSupport.module(2, "p.label_person_gender == 'MALE'", "Er ist der Ratsuchende.");
            // The null check guards the comparison; with gender FEMALE the whole condition is
            // true, and this sentence follows the intro.
            TextModule female = BrickTestSupport.module(3, "(p.label_person_gender != null && p.label_person_gender == 'FEMALE')",
                    "Sie ist die Ratsuchende.");
            List<TextModule> modules = List.of(intro, male, female);
            return text(new FormulaParser.PreviewBuilder().build(letterOf(intro, male, female), modules, anna));
        });
        assertEquals("Wir berichten über Anna Muster. Sie ist die Ratsuchende.", text);
    }

    @Test
    void anApplyingModuleSuppressesAnother() throws Exception {
        List<String> texts = onFx(() -> {
            BrickTestSupport.newDocument();
            Person anna = Person.create();
            anna.setName("Anna");
            // This condition becomes true only once BC1 is among the person's diagnoses.
            TextModule sick = BrickTestSupport.module(1, "p.report_parameter_fbrek_diagnosis.invoke('BC1') == true",
                    "Brustkrebs ist bekannt.");
            TextModule healthy = BrickTestSupport.module(2, "", "Eine Krebserkrankung ist nicht bekannt.");
            // While the sick module applies, it keeps module 2 out of the letter; before the
            // diagnosis is added, only module 2 remains.
            sick.getSuppressedIds().add(2);
            List<TextModule> modules = List.of(sick, healthy);
            Letter letter = letterOf(sick, healthy);
            FormulaParser.PreviewBuilder builder = new FormulaParser.PreviewBuilder();
            String before = text(builder.build(letter, modules, anna));
            // The second argument is the age at diagnosis, as the score test below relies on with
            // age 34.
            anna.getMedical().addDiagnose(DiagnoseId.BC1, 45, false);
            // The same builder is reused, and this second build sees the diagnosis added in
            // between, so it gives the other sentence.
            String after = text(builder.build(letter, modules, anna));
            return List.of(before, after);
        });
        assertEquals("Eine Krebserkrankung ist nicht bekannt.", texts.get(0));
        assertEquals("Brustkrebs ist bekannt.", texts.get(1));
    }

    @Test
    void reportsAnUnknownVariableAndASyntaxError() throws Exception {
        FormulaParser.FormulaException error = onFx(() -> {
            BrickTestSupport.newDocument();
            Person anna = Person.create();
            // This condition refers to a variable the lexicon does not know, so building must
            // throw a FormulaException whose message names it.
            TextModule broken = BrickTestSupport.module(1, "p.no_such_variable == 1", "Text");
            return assertThrows(FormulaParser.FormulaException.class,
                    () -> new FormulaParser.PreviewBuilder().build(letterOf(broken), List.of(broken), anna));
        });
        assertTrue(error.getMessage().contains("p.no_such_variable"), error.getMessage());
        // A trailing operator is a syntax error, so validate returns a message instead of null.
        assertNotNull(FormulaParser.validate("p.label_person_age > "));
        // A valid formula using &&, the =~ match and a ternary yields null.
        assertNull(FormulaParser.validate("(p.label_person_age >= 18 && relation =~ 'M.*') ? 2 : 0"));
    }

    @Test
    void scoreAddsTheModulesOfEachSectionAndAppliesTheFinalFormula() throws Exception {
        ScorePreview score = onFx(() -> {
            BrickTestSupport.newDocument();
            Person anna = Person.create();
            anna.getMedical().addDiagnose(DiagnoseId.BC1, 34, false);
            // The condition holds because BC1 is recorded; the template is a number formula, and
            // an age of 34, being below 36, gives 2.
            TextModule early = BrickTestSupport.module(1, "p.report_parameter_fbrek_diagnosis.invoke('BC1')",
                    "p.report_parameter_fbrek_diagnosis_age.invoke('BC1') < 36 ? 2 : 1");
            // The condition is always false, so the value 5 never counts and the module is not
            // listed among the entries.
            TextModule never = BrickTestSupport.module(2, "false", "5");
            ScoreLetter letter = new ScoreLetter("Score");
            letter.getModuleIds().addAll(Set.of(1, 2));
            letter.getSections().add(new ScoreLetter.ScoreSection("E", "Eigene", Set.of(Section.PROBAND)));
            // With E = 2 from the early module, the final formula 3 * 2 + 1 gives the expected
            // total of 7.
            letter.setFinalFormula("3 * E + 1");
            return FormulaParser.buildScore(letter, List.of(early, never), anna);
        });
        assertEquals(2.0, score.getSectionValues().get("E"));
        assertEquals(1, score.getSectionEntries().get("E").size());
        assertEquals(7.0, score.getTotal());
        assertFalse(score.getSectionEntries().get("E").stream().anyMatch(e -> e.getModule().getId() == 2));
    }
    @Test
    void theShippedRulesDescribeASmallFamily() throws Exception {
        List<Object> result = onFx(() -> {
            BrickTestSupport.newDocument();
            Person mother = Person.create();
            mother.setName("Eva Muster");
            mother.setGender(Gender.FEMALE);
            // typed in the person dialog: an illness line only
            mother.getMedical().setIllness("Breast cancer left 45");
            Person father = Person.create();
            father.setName("Paul Muster");
            father.setGender(Gender.MALE);
            Person anna = Person.create();
            anna.setName("Anna Muster");
            anna.setGender(Gender.FEMALE);
            anna.addParent(mother);
            anna.addParent(father);
            RuleSet rules = RuleSet.loadDefaults();
            // Takes the first plain text letter and the first score letter of the shipped set.
            Letter letter = rules.getLetters().stream().filter(l -> !(l instanceof ScoreLetter)).findFirst().orElseThrow();
            ScoreLetter score = rules.getLetters().stream().filter(l -> l instanceof ScoreLetter)
                    .map(l -> (ScoreLetter) l).findFirst().orElseThrow();
            // Text and score are built before Anna gets a diagnosis, so both describe her without
            // one.
            List<Object> built = List.of(text(new FormulaParser.PreviewBuilder().build(letter, rules.getModules(), anna)),
                    FormulaParser.buildScore(score, rules.getModules(), anna));
            // a breast cancer without a recorded age: neither the sentence with the age nor "none known"
            anna.getMedical().addDiagnose(DiagnoseId.BC1, null, false);
            // This third build runs after the age-less diagnosis was added, so its text is the one
            // checked as withoutAge.
            return List.of(built.get(0), built.get(1), text(new FormulaParser.PreviewBuilder().build(letter, rules.getModules(), anna)));
        });
        String text = (String) result.get(0);
        assertTrue(text.startsWith("We report on the genetic counselling of Anna Muster."), text);
        assertTrue(text.contains("was diagnosed with breast cancer at the age of 45."), text);
        assertTrue(text.contains("No personal history of breast cancer is known."), text);
        // The mother's breast cancer must keep out the sentence that none is known among the
        // women.
        assertFalse(text.contains("No breast cancer is known in the women"), text);
        String withoutAge = (String) result.get(2);
        assertFalse(withoutAge.contains("Anna Muster was diagnosed") || withoutAge.contains("No personal history"), withoutAge);
        ScorePreview score = (ScorePreview) result.get(1);
        // Expected values: the maternal section scores 2, the paternal 0, and the total 2.
        assertEquals(2.0, score.getSectionValues().get("M"));
        assertEquals(0.0, score.getSectionValues().get("V"));
        assertEquals(2.0, score.getTotal());
    }
}
