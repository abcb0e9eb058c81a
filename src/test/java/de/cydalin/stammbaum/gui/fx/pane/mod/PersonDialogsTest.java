/*
 * Holds the dialog helpers that other window tests import statically, and runs two end-to-end
 * scenarios on a fresh tree. One covers the full person dialog with fields, an HPO phenotype and a
 * family-planning partnership. The other covers the miscarriage dialog, person notes, the HPO-only
 * view and the family-information panel. Steps are queued with onStage before a click or key opens
 * a dialog; a step runs on the FX thread once a new stage shows. Anything it throws is kept in
 * failure and rethrown by checkSteps after the opening action returns. find and byId search every
 * tab's content and every scroll pane's content.
 */
package de.cydalin.stammbaum.gui.fx.pane.mod;

import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.click;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.doc;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.item;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.key;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.newTree;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.press;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.screenOf;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.whenDialogs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydalin.stammbaum.FxTestSupport;
import de.cydalin.stammbaum.controller.AppContext;
import de.cydalin.stammbaum.controller.FamilyTreeEditor;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.data.io.FamilyTreeFile;
import de.cydalin.stammbaum.data.model.Gender;
import de.cydalin.stammbaum.data.model.GradientPercent;
import de.cydalin.stammbaum.data.model.LifeStatus;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.ProgenyStatus;
import de.cydalin.stammbaum.data.model.fbrek.Gene;
import de.cydalin.stammbaum.data.model.fbrek.Result;
import de.cydalin.stammbaum.data.model.hpo.AgeUnit;
import de.cydalin.stammbaum.data.model.hpo.HpoAge;
import de.cydalin.stammbaum.data.model.hpo.HpoCatalog;
import de.cydalin.stammbaum.data.model.hpo.HpoPhenotype;
import de.cydalin.stammbaum.gui.fx.TreeWindowFixture;
import de.cydalin.stammbaum.gui.fx.form.richtext.RichTextEditor;
import de.cydalin.stammbaum.gui.fx.menu.FileMenu;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Jobs 71-74 and 30: the person dialogs opened from the tree canvas. */
@ExtendWith(TreeWindowFixture.class)
public class PersonDialogsTest {

    /**
     * A single static slot between an onStage step and checkSteps. A second failure before
     * checkSteps replaces the first one.
     */
    static Throwable failure;

    /** Throws what a dialog step threw (the dialog was closed then). */
    public static void checkSteps() {
        Throwable t = failure;
        // Cleared before throwing, so a later checkSteps does not report the same failure again.
        failure = null;
        if (t != null) {
            throw new AssertionError(t);
        }
    }

    /** Runs the step on the next dialog stage (not the main window) that shows. */
    public static void onStage(Consumer<Stage> step) {
        // This snapshot is taken when onStage is called. Any window already open at that point is
        // never chosen, which is why onStage must come before the action that opens the dialog.
        List<Window> before = new ArrayList<>(Window.getWindows());
        Platform.runLater(new Runnable() {
            // Counts how many times the step has been queued again. After 2000 tries it gives up
            // without setting failure.
            private int tries;

            @Override
            public void run() {
                Stage shown = Window.getWindows().stream().filter(Window::isShowing).filter(w -> !before.contains(w))
                        .filter(Stage.class::isInstance).map(Stage.class::cast).findFirst().orElse(null);
                // A new stage that does not have a scene yet is treated like no stage, and the
                // check is retried.
                if (shown != null && shown.getScene() != null) {
                    // CSS and layout are applied so that controls build their skins and child
                    // nodes before the step searches them.
                    shown.getScene().getRoot().applyCss();
                    shown.getScene().getRoot().layout();
                    try {
                        step.accept(shown);
                    } catch (Throwable t) {
                        failure = t;
                        // The dialog is closed so that the action that opened it can return and
                        // checkSteps can report the failure.
                        TreeWindowFixture.closeDialogs();
                    }
                } else if (tries++ < 2000) {
                    // Queues itself again on the FX thread instead of waiting, so the opening
                    // action keeps running between tries.
                    Platform.runLater(this);
                }
            }
        });
    }

    /**
     * Walks the tree depth-first, visiting each node before its descendants. For a ScrollPane it
     * visits the content, and for a TabPane it visits the content of every tab, whether selected
     * or not, rather than their skin children. Any other Parent is walked through
     * getChildrenUnmodifiable.
     */
    public static Stream<Node> nodes(Node node) {
        Stream<Node> own = Stream.of(node);
        if (node instanceof ScrollPane scroll && scroll.getContent() != null) {
            own = Stream.concat(own, nodes(scroll.getContent()));
        } else if (node instanceof TabPane tabs) {
            own = Stream.concat(own, tabs.getTabs().stream().map(t -> t.getContent()).filter(Objects::nonNull).flatMap(PersonDialogsTest::nodes));
        } else if (node instanceof Parent parent) {
            own = Stream.concat(own, parent.getChildrenUnmodifiable().stream().flatMap(PersonDialogsTest::nodes));
        }
        return own;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Node> T find(Stage stage, Class<T> type, Predicate<T> test) {
        // Returns the first match in the order given by nodes and throws when nothing matches. The
        // unchecked cast only ever sees nodes that passed isInstance.
        return (T) nodes(stage.getScene().getRoot()).filter(type::isInstance).filter(n -> test.test((T) n)).findFirst().orElseThrow();
    }

    public static <T extends Node> T byId(Stage stage, Class<T> type, String key) {
        // Matches any id that ends with "#" followed by the key. Nodes without an id are skipped.
        return find(stage, type, n -> n.getId() != null && n.getId().endsWith("#" + key));
    }

    static Button button(Stage stage, String text) {
        return find(stage, Button.class, b -> text.equals(b.getText()));
    }

    @Test
    void personDialogSavesFieldsPhenotypesAndPartnerships() throws Exception {
        Path file = Files.createTempDirectory("partnerships").resolve("Familie Dialog.sav");
        // The file only comes into being on the save further down; deleteOnExit is registered for
        // it now.
        file.toFile().deleteOnExit();
        FxTestSupport.runFx(() -> {
            AppContext.getInstance().getSettings().setAutoGenerationParents(false);
            newTree("Familie Dialog");
            Person anna = doc().getVisiblePersons().stream().filter(Person::isRoot).findFirst().orElseThrow();
            Person partner = FamilyTreeEditor.addPartner(anna);
            FamilyTreeEditor.addChild(anna, Gender.MALE, LifeStatus.BORN);
            Gene brca1 = new Gene(Gene.GeneId.BRCA1);
            // A positive direct BRCA1 test is recorded in the clinical data. The "BRCA1" typed
            // into the gene field below must therefore be removed on save, as the assertion on
            // getGenes checks.
            brca1.setTest(de.cydalin.stammbaum.data.model.fbrek.Test.DIRECT_GEN_TEST);
            brca1.setResult(Result.POSITIVE);
            anna.getClinicalData().getGeneList().put(Gene.GeneId.BRCA1, brca1);

            StringBuilder summary = new StringBuilder();
            onStage(stage -> {
                byId(stage, TextField.class, "name").setText("Anna Muster");
                byId(stage, TextField.class, "birthday").setText("~1970");
                find(stage, TextField.class, f -> I18n.translate("label.med.diseases").equals(f.getPromptText()))
                        .setText("Breast cancer 45");
                byId(stage, TextArea.class, "gene").setText("BRCA1");
                Node grid = byId(stage, TextField.class, "name").getParent();
                // Fires Alt+3 at the form grid; the arguments are shift, control, alt and meta,
                // and only alt is true. The later BOX_25_90 gradient assertion is the only check
                // of what it does.
                Event.fireEvent(grid, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.DIGIT3, false, false, true, false));
                // HPO tab: search, add, onset 5 years
                HpoSelector hpo = find(stage, HpoSelector.class, n -> true);
                // The search field is the TextField whose grandparent is the HpoSelector.
                find(stage, TextField.class, f -> f.getParent() != null && f.getParent().getParent() == hpo).setText("short stat");
                @SuppressWarnings("unchecked")
                ListView<HpoCatalog.Term> results = find(stage, ListView.class, l -> l.getParent() == hpo);
                results.getSelectionModel().selectFirst();
                // Picks the first enabled button inside the selector, after a search result has
                // been selected.
                nodes(hpo).filter(Button.class::isInstance).map(Button.class::cast).filter(b -> !b.isDisabled()).findFirst().orElseThrow().fire();
                find(stage, HpoAgeField.class, n -> true).getChildren().stream().filter(TextField.class::isInstance)
                        .map(TextField.class::cast).findFirst().orElseThrow().setText("5");
                TabPane tabs = find(stage, TabPane.class, n -> true);
                tabs.getSelectionModel().select(2);
                // The read-only TextArea is read now, because the dialog is closed by the end of
                // the step.
                summary.append(find(stage, TextArea.class, a -> !a.isEditable()).getText());
                // family planning with a chosen partnership saves and closes the dialog
                find(stage, ComboBox.class, c -> c.getItems().contains(ProgenyStatus.CUSTOM)).setValue(ProgenyStatus.CUSTOM);
                // The custom-progeny field is the enabled field in a GridPane that has no id and
                // an empty prompt.
                find(stage, TextField.class, f -> !f.isDisabled() && f.getId() == null && f.getPromptText().isEmpty()
                        && f.getParent() instanceof GridPane).setText("Kinderwunsch");
                // Two handlers are given for the dialogs that follow. The first ticks every box
                // and confirms, which yields the single partner asserted below; the second just
                // confirms.
                whenDialogs(pane -> {
                    nodes(pane).filter(CheckBox.class::isInstance).map(CheckBox.class::cast).forEach(c -> c.setSelected(true));
                    press(pane, ButtonBar.ButtonData.OK_DONE);
                }, pane -> press(pane, ButtonBar.ButtonData.OK_DONE));
                find(stage, Button.class, b -> I18n.translate("label.family.select_partnerships").equals(b.getText())).fire();
            });
            // Clicking anna's spot on the canvas opens the dialog whose step was queued above.
            click(MouseButton.PRIMARY, screenOf(anna), false);
            checkSteps();

            assertTrue(summary.toString().contains("Anna Muster"), summary.toString());
            assertTrue(summary.toString().contains("Short stature"), summary.toString());
            assertEquals("Anna Muster", anna.getName());
            assertEquals("1970", anna.getBirthday());
            assertTrue(anna.isBirthdayApproximate());
            assertEquals("Breast cancer 45", anna.getMedical().getIllness());
            assertEquals("", anna.getMedical().getGenes(), "the gene line duplicating the recorded BRCA1 result was removed");
            assertEquals(GradientPercent.BOX_25_90, anna.getGradient());
            assertEquals(ProgenyStatus.CUSTOM, anna.getProgenyStatus());
            assertEquals("Kinderwunsch", anna.getBinding().getLabel());
            assertEquals(Set.of(partner), anna.getBinding().getPartnerPersons());
            FamilyTreeFile.save(file.toString(), false);
            // After saving, merging the same file back must report that the partnership reads back
            // unchanged.
            assertTrue(doc().getDocument().mergeFromFile(file), "the saved partnership reads back unchanged");
            HpoPhenotype phenotype = anna.getHpo().getFirst();
            assertEquals("HP:0004322", phenotype.getId());
            // The onset is compared through describe, so only the text form has to match five
            // years.
            assertEquals(HpoAge.ofAge(5, AgeUnit.YEARS).describe(), phenotype.findOnset().orElseThrow().describe());

            // reopened through the HPO key in quick edit: the values come back
            item(TreeWindowFixture.editMenu, "Shortcut+E").fire();
            onStage(stage -> {
                assertEquals("Anna Muster", byId(stage, TextField.class, "name").getText());
                assertEquals("5", find(stage, HpoAgeField.class, n -> true).getChildren().stream().filter(TextField.class::isInstance)
                        .map(TextField.class::cast).findFirst().orElseThrow().getText());
                // Cancel closes the dialog without writing, so the name stays as it was.
                button(stage, I18n.translate("action.cancel")).fire();
            });
            key(KeyCode.O);
            checkSteps();
            assertEquals("Anna Muster", anna.getName());
        });
    }

    @Test
    void miscarriageNotesAndFamilyInfo() throws Exception {
        // The current value is kept so that the finally block can restore the shared setting after
        // it is turned off below.
        boolean saveHistory = AppContext.getInstance().getSettings().isSaveHistory();
        Path file = Files.createTempDirectory("family-info").resolve("Familie Notizen.sav");
        try {
            FxTestSupport.runFx(() -> {
                AppContext.getInstance().getSettings().setAutoGenerationParents(false);
                AppContext.getInstance().getSettings().setSaveHistory(false);
                newTree("Familie Notizen");
                Person anna = doc().getVisiblePersons().stream().filter(Person::isRoot).findFirst().orElseThrow();
                FamilyTreeEditor.addChild(anna, Gender.DIVERSE, LifeStatus.ABORTED);
                Person lost = anna.getChildren().iterator().next();

                // job 73: the miscarriage entry
                onStage(stage -> {
                    // The week value "12+3" ends up as the person's name, as the assertion further
                    // down checks.
                    byId(stage, TextField.class, "ssw").setText("12+3");
                    // A tilde with a month and year gives an approximate birthday of "05/2020" and
                    // a birth date on the first of that month.
                    byId(stage, TextField.class, "year").setText("~05/2020");
                    byId(stage, TextArea.class, "illness").setText("Trisomie 18");
                    find(stage, CheckBox.class, c -> I18n.translate("label.person.female").equals(c.getText())).setSelected(true);
                    @SuppressWarnings("unchecked")
                    ChoiceBox<String> cause = byId(stage, ChoiceBox.class, "spontan");
                    // The cause is chosen by its translated label; the assertions below then check
                    // that the intentional flag is set.
                    cause.setValue(I18n.translate("label.med.intentional_termination"));
                    find(stage, CheckBox.class, c -> I18n.translate("label.med.carrier_status").equals(c.getText())).setSelected(true);
                    byId(stage, Button.class, "save").fire();
                });
                click(MouseButton.PRIMARY, screenOf(lost), false);
                checkSteps();
                assertEquals("12+3", lost.getName());
                assertEquals("05/2020", lost.getBirthday());
                assertTrue(lost.isBirthdayApproximate());
                assertEquals(LocalDate.of(2020, 5, 1), lost.getBirthDate().orElseThrow());
                assertEquals(Gender.FEMALE, lost.getGender());
                assertEquals("Trisomie 18", lost.getMedical().getIllness());
                assertTrue(lost.getMedical().isIntentional());
                assertTrue(lost.getMedical().isCarrierStatus());

                // job 74: notes for one person (quick edit, key I)
                doc().selectPerson(anna.getId());
                item(TreeWindowFixture.editMenu, "Shortcut+E").fire();
                onStage(stage -> {
                    // The notes are saved as anna's info bytes. They are read back through a new
                    // editor, and strip is applied before comparing.
                    find(stage, RichTextEditor.class, n -> true).setText("Beratung am 2. Mai");
                    button(stage, I18n.translate("action.save")).fire();
                });
                key(KeyCode.I);
                checkSteps();
                RichTextEditor read = new RichTextEditor();
                read.load(anna.getInfo());
                assertEquals("Beratung am 2. Mai", read.getText().strip());

                // job 72: the HPO tab of the miscarriage (key O) keeps its stored term on save
                lost.setHpo(List.of(new HpoPhenotype("HP:0000175", "Cleft palate", false, null, null, null, null)));
                doc().selectPerson(lost.getId());
                onStage(stage -> byId(stage, Button.class, "save").fire());
                key(KeyCode.O);
                checkSteps();
                assertEquals(List.of("HP:0000175"), lost.getHpo().stream().map(HpoPhenotype::getId).toList());

                // job 30: the family-information panel is stored in the file on save
                Node panel = ((HBox) AppContext.getInstance().getCurrentTabContent().getLeft()).getChildren().get(1);
                boolean shown = panel.isVisible();
                item(TreeWindowFixture.editMenu, "Shortcut+I").fire();
                assertEquals(!shown, panel.isVisible());
                doc().getRichTextEditor().setText("Familie stammt aus Kassel");
                // The first save creates the file and the document path is pointed at it, so
                // FileMenu.saveTree writes there and returns true.
                FamilyTreeFile.save(file.toString(), false);
                doc().getDocumentPath().set(file);
                assertTrue(FileMenu.saveTree());
            });
            // The editor is built on the FX thread, the file is loaded outside it, and the bytes
            // are put into the editor back on the FX thread.
            RichTextEditor stored = FxTestSupport.onFx(RichTextEditor::new);
            byte[] info = FamilyTreeFile.load(file).getFamilyInfo();
            FxTestSupport.runFx(() -> stored.load(info));
            assertEquals("Familie stammt aus Kassel", stored.getText().strip());
        } finally {
            // Restores the history setting and removes the file even if an assertion failed.
            AppContext.getInstance().getSettings().setSaveHistory(saveHistory);
            Files.deleteIfExists(file);
        }
    }
}
