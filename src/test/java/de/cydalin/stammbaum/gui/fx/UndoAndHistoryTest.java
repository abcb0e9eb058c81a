/*
 * Tests undo and redo, the save log and the Edit menu's tree-wide actions in the fixture's window.
 * Each test drives the app through context menu items, Edit menu accelerators and synthetic key
 * and mouse events, inside FxTestSupport.runFx blocks that run on the FX thread. Opening a further
 * tree happens in one runFx block, and waitForCanvas is called outside it, because the new tab
 * gets its canvas only on a later pulse. Person counts show the baseline: a new tree with
 * generated parents holds 7 persons, and adding a partner and then a son makes 8 and 9.
 */
package de.cydalin.stammbaum.gui.fx;

import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.contextAction;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.doc;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.drawing;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.editMenu;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.item;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.itemOf;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.nodes;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.waitForCanvas;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydalin.stammbaum.FxTestSupport;
import de.cydalin.stammbaum.controller.AppContext;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.UndoManager;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.PosAlgo;
import de.cydalin.stammbaum.gui.fx.pane.FamilyTreePane;

import java.util.List;

import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Jobs 26, 31, 33, 34 and 35: undo, the save log and the Edit menu's tree-wide actions. */
@ExtendWith(TreeWindowFixture.class)
class UndoAndHistoryTest {

    /**
     * Root person of the tree opened for the current test; context actions are aimed at its node.
     */
    private Person root;

    @BeforeEach
    void openTree() throws Exception {
        // Turns on generated parents and waits until the canvas shows, so right clicks on the root
        // find its node from the first line of each test.
        root = TreeWindowFixture.newTreeWithParents("Historie");
    }

    private static FamilyTreePane tab() {
        // Assumes a tab is selected and that its content is a FamilyTreePane; the save-log buttons
        // and the layout footer are looked up below it.
        return (FamilyTreePane) TreeWindowFixture.tabs().getSelectionModel().getSelectedItem().getContent();
    }

    @Test
    void undoAndRedoWalkTheHistoryOfTheSelectedTab() throws Exception {
        // Trace: 7 persons, then partner and son make 9, two undos give 7 with Undo disabled, two
        // redos give 9 with Redo disabled, and one more undo leaves one step on each side for the
        // tab switch further down.
        FxTestSupport.runFx(() -> {
            assertTrue(UndoManager.getUndoItem().isDisable(), "a new tree is the baseline");
            contextAction(root, "action.add.partner");
            contextAction(root, "label.family.son");
            assertEquals(9, doc().getAllPersons().size());
            item(editMenu, "Shortcut+Z").fire();
            assertEquals(8, doc().getAllPersons().size());
            // Either the held root object or the document's person with the same id may be
            // checked, so the test does not depend on which object undo leaves in place.
            assertTrue(root.getChildren().isEmpty() || doc().getPerson(root.getId()).getChildren().isEmpty());
            item(editMenu, "Shortcut+Z").fire();
            assertEquals(7, doc().getAllPersons().size(), "the first edit of a new tree can be undone");
            assertTrue(UndoManager.getUndoItem().isDisable());
            item(editMenu, "Shortcut+Y").fire();
            item(editMenu, "Shortcut+Y").fire();
            assertEquals(9, doc().getAllPersons().size());
            assertTrue(UndoManager.getRedoItem().isDisable());
            item(editMenu, "Shortcut+Z").fire();

            TreeWindowFixture.newTree("Zweiter");
        });
        // Waits outside runFx, because it polls with sleeps until the second tab's canvas is in a
        // scene.
        waitForCanvas();
        FxTestSupport.runFx(() -> {
            assertTrue(UndoManager.getUndoItem().isDisable(), "the new tab has its own history");
            TreeWindowFixture.tabs().getSelectionModel().selectFirst();
            // Selecting the first tab brings back its own Undo and Redo state, with one step each
            // from the trace above.
            assertFalse(UndoManager.getUndoItem().isDisable(), "back on the first tab, its steps can be undone");
            assertFalse(UndoManager.getRedoItem().isDisable());
            item(editMenu, "Shortcut+Y").fire();
            assertEquals(9, doc().getAllPersons().size());
        });
        FxTestSupport.runFx(() -> {
            // Removes the tabs the same way the fixture's close does, so no tree is left open.
            TreeWindowFixture.tabs().getTabs().forEach(AppContext.getInstance().getTabContexts()::remove);
            TreeWindowFixture.tabs().getTabs().clear();
            assertTrue(UndoManager.getUndoItem().isDisable(), "no tree open, nothing to undo");
        });
    }
    @Test
    void saveLogListsTheChangesAndLoadsAnOlderState() throws Exception {
        FxTestSupport.runFx(() -> {
            contextAction(root, "action.add.partner");
            contextAction(root, "label.family.son");
            item(editMenu, "Shortcut+G").fire();
        });
        // The load buttons are taken from the first tab's log now, before a second tab replaces
        // the selection; there is one per change, newest first, so the last one is the state after
        // the partner was added.
        List<Button> loads = FxTestSupport.onFx(() -> nodes(tab().getInfoPane(), Button.class)
                .filter(b -> I18n.translate("action.load.state").equals(b.getText())).toList());
        // Read before the load so the creation date can be compared afterwards.
        var created = FxTestSupport.onFx(() -> doc().getDocument().getCreated());
        FxTestSupport.runFx(() -> TreeWindowFixture.newTree("Zweiter"));
        Person other = waitForCanvas();
        FxTestSupport.runFx(() -> {
            assertEquals(2, loads.size(), "one row per change, newest first");
            contextAction(other, "label.family.son");
            // Counts of the second tab, which is shown while the first tab's button fires; both
            // must stay unchanged.
            int persons = doc().getAllPersons().size(), batches = doc().getSnapshots().size();
            loads.getLast().fire();
            assertEquals(persons, doc().getAllPersons().size(), "the log's own tree is loaded, not the tab shown");
            assertEquals(batches, doc().getSnapshots().size(), "the shown tab's save log stays as it was");
            assertFalse(UndoManager.getUndoItem().isDisable(), "and so does its undo history");
            TreeWindowFixture.tabs().getSelectionModel().selectFirst();
            assertEquals(created, doc().getDocument().getCreated(), "the tree keeps its creation date");
            assertEquals(8, doc().getAllPersons().size(), "the state after adding the partner");
            assertEquals(1, doc().getPerson(root.getId()).getPartners().size());
            assertTrue(doc().getPerson(root.getId()).getChildren().isEmpty());
            assertTrue(UndoManager.getUndoItem().isDisable(), "the undo history is cleared");
            // Two edits plus the load make three entries.
            assertEquals(3, doc().getSnapshots().size(), "loading is logged as a change");
        });
    }

    @Test
    void loadingAnOlderStateKeepsAYearOnlyBirthdayAsText() throws Exception {
        // Two saved states: birthday "1980" and then "1981". The last load button is the older
        // state, which must come back as the same text "1980".
        FxTestSupport.runFx(() -> {
            root.setBirthday("1980");
            UndoManager.saveState();
            root.setBirthday("1981");
            UndoManager.saveState();
            item(editMenu, "Shortcut+G").fire();
        });
        FxTestSupport.runFx(() -> {
            nodes(tab().getInfoPane(), Button.class)
                    .filter(b -> I18n.translate("action.load.state").equals(b.getText())).toList().getLast().fire();
            assertEquals("1980", doc().getPerson(root.getId()).getBirthday());
        });
    }

    @Test
    void discardNamesAsksFirstAndLeavesNothingToUndo() throws Exception {
        // The dialog step is queued before the menu item fires; it runs from a later pulse and
        // answers the confirmation, after which the action goes on, so the assertions right after
        // each fire see the result.
        FxTestSupport.runFx(() -> {
            root.setName("Erika");
            UndoManager.saveState();
            StringBuilder seen = new StringBuilder();
            TreeWindowFixture.whenDialogs(TreeWindowFixture.pressing(ButtonBar.ButtonData.CANCEL_CLOSE, seen));
            itemOf(editMenu.getItems(), "action.modify.discard_names").fire();
            assertEquals("Erika", root.getName(), "cancelled");
            assertTrue(seen.toString().contains(I18n.translate("msg.warn.names_will_be_discarded")));
            TreeWindowFixture.whenDialogs(TreeWindowFixture.pressing(ButtonBar.ButtonData.OK_DONE, seen));
            itemOf(editMenu.getItems(), "action.modify.discard_names").fire();
            assertTrue(doc().getAllPersons().stream().allMatch(p -> p.getName() == null || p.getName().isEmpty()));
            // Discarding the names must also remove them from the title, so the earlier "Erika"
            // state cannot come back.
            assertFalse(doc().getTitle().contains("Erika"), "nor in the save-log baseline");
            assertTrue(UndoManager.getUndoItem().isDisable());
        });
    }

    @Test
    void resetManualPositionsGivesTheLayoutBackAsOneUndoStep() throws Exception {
        FxTestSupport.runFx(() -> {
            double x = drawing().getNodeById(root.getId()).getX();
            double[] from = TreeWindowFixture.screenOf(root);
            // A Space press on the canvas comes first; the assertion after the drag then expects
            // the root node to have moved.
            Event.fireEvent(TreeWindowFixture.canvas(),
                    new KeyEvent(KeyEvent.KEY_PRESSED, " ", " ", KeyCode.SPACE, false, false, false, false));
            // Drags 200 canvas pixels to the right, in four steps of 50.
            TreeWindowFixture.drag(MouseButton.PRIMARY, from, new double[]{from[0] + 200, from[1]});
            assertNotEquals(x, drawing().getNodeById(root.getId()).getX(), 1e-3);
            TreeWindowFixture.whenDialogs(TreeWindowFixture.pressing(ButtonBar.ButtonData.OK_DONE, new StringBuilder()));
            itemOf(editMenu.getItems(), "action.modify.reset_manual_positions").fire();
            // Reset puts the node back at its computed x and empties the document's map of manual
            // positions; one undo step brings the hand-set place back.
            assertEquals(x, drawing().getNodeById(root.getId()).getX(), 1e-6);
            assertTrue(doc().getDocument().getLayout().getManual().isEmpty());
            item(editMenu, "Shortcut+Z").fire();
            assertNotEquals(x, drawing().getNodeById(root.getId()).getX(), 1e-3, "undo brings the hand-set place back");
        });
    }

    @Test
    void ctrlLSwitchesTheLayoutAlgorithm() throws Exception {
        FxTestSupport.runFx(() -> {
            PosAlgo first = doc().getPosAlgo();
            // The footer is the Text whose start matches the layout message formatted with an
            // empty name.
            Text footer = nodes(tab(), Text.class).filter(t -> t.getText().startsWith(
                    I18n.translate("format.layout.selected", ""))).findFirst().orElseThrow();
            for (PosAlgo expected = first.next(); ; expected = expected.next()) {
                // The key event is fired on the BorderPane; it passes up through the scene to the
                // stage, whose handler switches the layout.
                Event.fireEvent(TreeWindowFixture.root,
                        new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.L, false, true, false, false));
                assertEquals(expected, doc().getPosAlgo());
                assertEquals(I18n.translate("format.layout.selected", expected.name()), footer.getText());
                // Each step checks the next algorithm, the footer text and its colour (red only
                // for FREESTYLE). The loop stops once next() leads back to the starting algorithm.
                assertEquals(expected == PosAlgo.FREESTYLE ? Color.RED : Color.BLACK, footer.getFill());
                if (expected == first) {
                    break;
                }
            }
        });
    }
}
