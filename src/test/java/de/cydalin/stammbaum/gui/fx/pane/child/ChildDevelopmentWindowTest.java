/*
 * Drives the child-development window of a fresh tree through TreeWindowFixture. A two-year-old
 * child is added, the window is opened with key D, and a height is typed into a new examination
 * and saved. Afterwards the test checks the percentile label read inside the dialog, the body
 * index stored for today, the field shown on reopening, and a second child's empty record. Each
 * dialog step is queued with onStage before the key that opens the window, and checkSteps then
 * rethrows anything the step threw.
 */
package de.cydalin.stammbaum.gui.fx.pane.child;

import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.doc;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.item;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.key;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.newTree;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.press;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.whenDialogs;
import static de.cydalin.stammbaum.gui.fx.pane.mod.PersonDialogsTest.checkSteps;
import static de.cydalin.stammbaum.gui.fx.pane.mod.PersonDialogsTest.find;
import static de.cydalin.stammbaum.gui.fx.pane.mod.PersonDialogsTest.onStage;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydalin.stammbaum.FxTestSupport;
import de.cydalin.stammbaum.controller.AppContext;
import de.cydalin.stammbaum.controller.FamilyTreeEditor;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.data.model.Gender;
import de.cydalin.stammbaum.data.model.LifeStatus;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.gui.fx.TreeWindowFixture;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Job 76: a measurement in the child-development questionnaire gets its percentile and is stored. */
@ExtendWith(TreeWindowFixture.class)
class ChildDevelopmentWindowTest {

    /**
     * Finds the row whose first child is a Label reading the translated height label plus " (cm)"
     * and whose second child is a TextField. The percentile label is the third child of that same
     * row. If no row matches, find throws.
     */
    private static TextField heightField(Stage stage) {
        String label = I18n.translate("label.bio.height") + " (cm)";
        HBox row = find(stage, HBox.class, h -> !h.getChildren().isEmpty() && h.getChildren().getFirst() instanceof Label l
                && label.equals(l.getText()) && h.getChildren().get(1) instanceof TextField);
        return (TextField) row.getChildren().get(1);
    }

    @Test
    void heightGetsItsPercentileAndIsStored() throws Exception {
        FxTestSupport.runFx(() -> {
            newTree("Familie Kind");
            Person anna = doc().getVisiblePersons().stream().filter(Person::isRoot).findFirst().orElseThrow();
            FamilyTreeEditor.addChild(anna, Gender.MALE, LifeStatus.BORN);
            Person ben = anna.getChildren().iterator().next();
            // A birth date two years back makes the child two years old on the examination date,
            // which is today.
            ben.setBirthDate(LocalDate.now().minusYears(2));
            doc().selectPerson(ben.getId());
            // Fires the Shortcut+E edit item first; the window itself opens on key D below, after
            // the step has been queued.
            item(TreeWindowFixture.editMenu, "Shortcut+E").fire();

            List<String> percentile = new ArrayList<>();
            // onStage records the windows that are open now, so it must run before key D opens the
            // child window; the step below then runs once that new stage shows.
            onStage(stage -> {
                find(stage, TabPane.class, t -> true).getSelectionModel().select(5);
                // Registered before the add-examination button fires, so a dialog that appears
                // from it is confirmed with OK.
                whenDialogs(pane -> press(pane, ButtonBar.ButtonData.OK_DONE));
                find(stage, Button.class, b -> I18n.translate("action.bio.add_examination").equals(b.getText())).fire();
                TextField height = heightField(stage);
                height.setText("88");
                HBox row = (HBox) height.getParent();
                // The label is read inside the step and kept in the list, because the assertion
                // can only run after the step has finished and checkSteps has returned.
                percentile.add(((Label) row.getChildren().get(2)).getText());
                find(stage, Button.class, b -> I18n.translate("action.save").equals(b.getText())).fire();
            });
            key(KeyCode.D);
            checkSteps();
            // Expects text such as "P. 50,3 | z. +0,01". Either a comma or a dot is accepted as
            // the decimal separator, and the z value always carries a sign and two decimals.
            assertTrue(percentile.getFirst().matches("P\\. \\d+[.,]\\d \\| z\\. [+-]\\d+[.,]\\d\\d"), percentile.getFirst());
            // The measurement is keyed by the examination date, which is today, and stores the
            // height as the number 88.
            assertEquals(88, ben.getChildHistory().getPhysicalExaminationRecord().getBodyIndex().get(LocalDate.now()).getHeight());

            // reopened, the measurement is shown again
            onStage(stage -> {
                find(stage, TabPane.class, t -> true).getSelectionModel().select(5);
                percentile.add(heightField(stage).getText());
                // Closing the stage ends the step without saving, so the stored record stays as it
                // was.
                stage.close();
            });
            key(KeyCode.D);
            checkSteps();
            assertEquals("88", percentile.getLast());

            // her brother's window opens with his own, empty measurements
            FamilyTreeEditor.addChild(anna, Gender.MALE, LifeStatus.BORN);
            // The second child is picked by identity as the one that is not ben.
            Person tim = anna.getChildren().stream().filter(c -> c != ben).findFirst().orElseThrow();
            doc().selectPerson(tim.getId());
            // Saves without entering anything, so an empty body index shows that ben's measurement
            // is not carried into tim's window.
            onStage(stage -> find(stage, Button.class, b -> I18n.translate("action.save").equals(b.getText())).fire());
            key(KeyCode.D);
            checkSteps();
            assertTrue(tim.getChildHistory().getPhysicalExaminationRecord().getBodyIndex().isEmpty());
        });
    }
}
