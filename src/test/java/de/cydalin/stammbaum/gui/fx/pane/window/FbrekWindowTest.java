/*
 * Drives the quick-edit FBREK window on one generated tree in two rounds, each set up with onStage
 * before key F opens the window and followed by checkSteps. First Anna's single breast cancer at
 * 60 must be rejected, even with an in-law's early case nearby. Then the mother's case at 45 makes
 * it accepted, and the test fills in a BRCA1 result, height, weight and menarche. Last it checks
 * that these values reach Anna's data and the CanRisk export rows.
 */
package de.cydalin.stammbaum.gui.fx.pane.window;

import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.doc;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.item;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.key;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.newTree;
import static de.cydalin.stammbaum.gui.fx.pane.mod.PersonDialogsTest.byId;
import static de.cydalin.stammbaum.gui.fx.pane.mod.PersonDialogsTest.checkSteps;
import static de.cydalin.stammbaum.gui.fx.pane.mod.PersonDialogsTest.find;
import static de.cydalin.stammbaum.gui.fx.pane.mod.PersonDialogsTest.onStage;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydalin.stammbaum.FxTestSupport;
import de.cydalin.stammbaum.controller.AppContext;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.data.model.Gender;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.fbrek.FbrekDecision;
import de.cydalin.stammbaum.data.model.fbrek.Gene;
import de.cydalin.stammbaum.data.model.fbrek.Result;
import de.cydalin.stammbaum.data.model.fbrek.RiskExporter;
import de.cydalin.stammbaum.gui.fx.TreeWindowFixture;
import de.cydalin.stammbaum.gui.fx.menu.FileJobsSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Job 75: FBREK criteria check and CanRisk risk factors, opened with F in quick edit. */
@ExtendWith(TreeWindowFixture.class)
class FbrekWindowTest {

    /**
     * Finds the label whose text starts with the translated criteria caption plus ": " and returns
     * only the rest, so a label "<caption>: X" yields "X".
     */
    private static String decision(javafx.stage.Stage stage) {
        String prefix = I18n.translate("label.fbrek.criteria") + ": ";
        return find(stage, Label.class, l -> l.getText() != null && l.getText().startsWith(prefix)).getText().substring(prefix.length());
    }

    @Test
    void criteriaAreCheckedAndRiskFactorsReachTheCanRiskExport() throws Exception {
        FxTestSupport.runFx(() -> {
            // Set before newTree; the mother lookup below throws if the root has no female parent.
            AppContext.getInstance().getSettings().setAutoGenerationParents(true);
            newTree("Familie FBREK");
            Person anna = doc().getVisiblePersons().stream().filter(Person::isRoot).findFirst().orElseThrow();
            Person mother = anna.getParents().stream().filter(p -> p.getGender() == Gender.FEMALE).findFirst().orElseThrow();
            anna.getMedical().setIllness("Breast cancer 60");
            // her husband's mother is no blood relative of hers, even with a child in common
            int up = mother.getGeneration() - anna.getGeneration();
            Person husband = FileJobsSupport.person("Ben", Gender.MALE, anna.getGeneration(), 1960);
            Person child = FileJobsSupport.person("Ida", Gender.FEMALE, anna.getGeneration() - up, 1990);
            Person inLaw = FileJobsSupport.person("Ute", Gender.FEMALE, mother.getGeneration(), 1935);
            child.addParent(anna);
            child.addParent(husband);
            husband.addParent(inLaw);
            // both of his parents: with only one, the export check (msg.export.one_parent) holds the CanRisk rows back
            husband.addParent(FileJobsSupport.person("Max", Gender.MALE, mother.getGeneration(), 1933));
            inLaw.getMedical().setIllness("Breast cancer 40");
            doc().selectPerson(anna.getId());
            item(TreeWindowFixture.editMenu, "Shortcut+E").fire();

            // one breast cancer at 60: no criterion is met
            StringBuilder seen = new StringBuilder();
            // The lambda cannot assign a local, so the decision text is collected in the
            // StringBuilder and compared after the window is gone.
            onStage(stage -> {
                seen.append(decision(stage));
                // Cancel leaves the window without saving anything from this round.
                byId(stage, javafx.scene.control.Button.class, "cancel").fire();
            });
            key(KeyCode.F);
            checkSteps();
            // REJECTED also shows that Ute's cancer at 40 was not counted for Anna.
            assertEquals(I18n.translateEnumConstant(FbrekDecision.REJECTED), seen.toString());

            // mother with breast cancer at 45 as well: two cases, one under 51
            mother.getMedical().setIllness("Breast cancer left 45");
            List<String> summary = new ArrayList<>();
            onStage(stage -> {
                assertEquals(I18n.translateEnumConstant(FbrekDecision.ACCEPTED), decision(stage));
                // The matched criterion appears as a bullet line with the translated criterion
                // text.
                assertTrue(find(stage, Label.class, l -> ("• " + I18n.translate("fbrek.criterion.two_bc_one_under_51")).equals(l.getText())).isVisible());
                @SuppressWarnings("unchecked")
                ComboBox<de.cydalin.stammbaum.data.model.fbrek.Test> test = byId(stage, ComboBox.class, "testBRCA1");
                test.setValue(de.cydalin.stammbaum.data.model.fbrek.Test.DIRECT_GEN_TEST);
                @SuppressWarnings("unchecked")
                ComboBox<Result> result = byId(stage, ComboBox.class, "resultBRCA1");
                result.setValue(Result.POSITIVE);
                TabPane tabs = find(stage, TabPane.class, t -> true);
                // Tab 1 holds the body and reproduction fields, which are looked up by their
                // translated captions as ids; tab 2 holds the read-only summary.
                tabs.getSelectionModel().select(1);
                TextField height = byId(stage, TextField.class, I18n.translate("label.bio.height") + " (cm)");
                height.setText("abc");
                byId(stage, javafx.scene.control.Button.class, "save").fire();
                // A non-numeric height blocks save, and the field's tooltip names the refused
                // text.
                assertTrue(stage.isShowing(), "an entry the field refuses keeps the window open");
                assertEquals(I18n.translate("msg.form.not_a_number", "abc"), height.getTooltip().getText());
                height.setText("168");
                byId(stage, TextField.class, I18n.translate("label.bio.weight") + " (kg)").setText("60");
                @SuppressWarnings("unchecked")
                ComboBox<Integer> menarche = byId(stage, ComboBox.class, I18n.translate("label.repro.age_menarche"));
                menarche.setValue(13);
                tabs.getSelectionModel().select(2);
                // The summary is captured before saving and checked for "168" once the window has
                // closed.
                summary.add(find(stage, TextArea.class, a -> !a.isEditable()).getText());
                byId(stage, javafx.scene.control.Button.class, "save").fire();
            });
            key(KeyCode.F);
            checkSteps();
            assertTrue(summary.getFirst().contains("168"), summary.getFirst());
            // After save, the height and the BRCA1 result are stored on Anna herself.
            assertEquals(168, anna.getRiskProfile().getHeight());
            assertEquals(Result.POSITIVE, anna.getClinicalData().getGeneList().get(Gene.GeneId.BRCA1).getResult());

            List<String> lines = new ArrayList<>();
            // The rows are collected through the lines::addAll consumer, so the assertions read
            // them from the list.
            RiskExporter.writeCanRisk(new File("muster_canrisk.txt"), anna, lines::addAll);
            String header = lines.getFirst();
            assertTrue(header.contains("##Height=168.0"), header);
            assertTrue(header.contains("##Menarche=13"), header);
            // BMI is 60 / 1.68² = 60 / 2.8224 ≈ 21.26; the decimal separator follows the locale,
            // so a comma is accepted too.
            assertTrue(header.contains("##BMI=21.26") || header.contains("##BMI=21,26"), header);
            // Anna's own row must carry the positive direct test entered above, written as T:P.
            assertTrue(lines.stream().anyMatch(l -> l.contains(anna.getId()) && l.contains("T:P")), String.join("\n", lines));
            // the relatives without any data get their rows as well
            assertEquals(doc().getVisiblePersons().size() + 1, lines.size(), String.join("\n", lines));
        });
    }
}
