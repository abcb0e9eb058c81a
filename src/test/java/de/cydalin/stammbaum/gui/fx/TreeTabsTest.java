/*
 * Tests tree tabs: making a tree with name checks, switching tabs by key, renaming and closing.
 * Dialog answers are registered before the action that opens them, and the warnings they show are
 * recorded into a StringBuilder to check afterwards. The mapping from tab to DocumentController in
 * AppContext shows whether a tab's tree is still open.
 */
package de.cydalin.stammbaum.gui.fx;

import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.answer;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.doc;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.newTree;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.pressing;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.tabs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydalin.stammbaum.FxTestSupport;
import de.cydalin.stammbaum.controller.AppContext;
import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.controller.FamilyTreeEditor;
import de.cydalin.stammbaum.controller.UndoManager;
import de.cydalin.stammbaum.data.io.FamilyTreeFile;
import de.cydalin.stammbaum.data.model.Gender;
import de.cydalin.stammbaum.data.model.Person;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.event.Event;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 10, 49, 50, 51: new tree, switching, renaming and closing tree tabs. */
@ExtendWith(TreeWindowFixture.class)
class TreeTabsTest {

    @Test
    void newTreeChecksTheNameAndStartsWithAFemaleRoot() throws Exception {
        StringBuilder seen = new StringBuilder();
        FxTestSupport.runFx(() -> {
            // blank and forbidden characters: OK stays disabled, no tab
            newTree("   ");
            newTree("a<b");
            assertNull(TreeWindowFixture.root.getCenter());

            // Set before the tree is made, so the new root gets parents and grandparents at once.
            AppContext.getInstance().getSettings().setAutoGenerationParents(true);
            newTree("Familie Muster");
            assertEquals("Familie Muster", tabs().getSelectionModel().getSelectedItem().getText());
            Person root = doc().getVisiblePersons().stream().filter(Person::isRoot).findFirst().orElseThrow();
            assertEquals(Gender.FEMALE, root.getGender());
            assertEquals(2, root.getParents().size());
            // The root, two parents and four grandparents give 7.
            assertEquals(7, doc().getVisiblePersons().size(), "root, parents and grandparents");
            // Nodes with all-digit ids are the drawn persons; other nodes are left out.
            assertEquals(7, TreeWindowFixture.drawing().getNodes().stream().filter(n -> n.getId().matches("\\d+")).count());

            // the same name in another case is refused with a warning
            newTree("familie muster", pressing(ButtonBar.ButtonData.OK_DONE, seen));
            assertEquals(1, tabs().getTabs().size());
        });
        assertTrue(seen.toString().contains("familie muster"), seen.toString());
    }

    @Test
    void pageKeysSwitchTabsAndTabsCanBeReordered() throws Exception {
        FxTestSupport.runFx(() -> {
            newTree("Eins");
            DocumentController first = doc();
            newTree("Zwei");
            TabPane tabPane = tabs();
            assertEquals(TabPane.TabDragPolicy.REORDER, tabPane.getTabDragPolicy());
            // The newest tab, "Zwei", is selected at index 1.
            assertEquals(1, tabPane.getSelectionModel().getSelectedIndex());
            // PAGE_DOWN selects the tab before it, so the first tree becomes current; PAGE_UP goes
            // back to "Zwei".
            Event.fireEvent(tabPane, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.PAGE_DOWN, false, false, false, false));
            assertSame(first, doc());
            Event.fireEvent(tabPane, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.PAGE_UP, false, false, false, false));
            assertEquals("Zwei", tabPane.getSelectionModel().getSelectedItem().getText());
        });
    }

    @Test
    void renameChangesTitleAndTargetFile() throws Exception {
        StringBuilder seen = new StringBuilder();
        FxTestSupport.runFx(() -> {
            newTree("Alt");
            newTree("Andere");
            Tab tab = tabs().getTabs().getFirst();
            DocumentController context = AppContext.getInstance().getTabContexts().get(tab);
            // A path is set so that renaming has a file to rename as well.
            context.getDocumentPath().set(Path.of("/tmp/stammbaum/Alt.sav"));
            // a clash with the other tab is refused and asked again
            answer("andere", pressing(ButtonBar.ButtonData.OK_DONE, seen), pane -> answerRename(pane, "Neu"));
            // The first context-menu item of a tab is rename.
            tab.getContextMenu().getItems().getFirst().fire();
            assertEquals("Neu", tab.getText());
            // Only the file name changes; the folder stays the same.
            assertEquals(Path.of("/tmp/stammbaum/Neu.sav"), context.getDocumentPath().get());
        });
        assertTrue(seen.toString().contains("andere"), seen.toString());
    }

    private static void answerRename(javafx.scene.control.DialogPane pane, String name) {
        ((javafx.scene.control.TextField) pane.lookup(".text-field")).setText(name);
        TreeWindowFixture.press(pane, ButtonBar.ButtonData.OK_DONE);
    }

    @Test
    void closingAnUnsavedTreeAsksFirst() throws Exception {
        StringBuilder seen = new StringBuilder();
        FxTestSupport.runFx(() -> {
            newTree("Offen");
            Tab tab = tabs().getTabs().getFirst();
            TreeWindowFixture.whenDialogs(pressing(ButtonBar.ButtonData.CANCEL_CLOSE, seen));
            // Cancel consumes the close request, so the tab's context stays.
            assertFalse(requestClose(tab), "cancel keeps the tab");
            TreeWindowFixture.whenDialogs(pressing(ButtonBar.ButtonData.NO, seen));
            assertTrue(requestClose(tab), "discard closes it");
            assertFalse(AppContext.getInstance().getTabContexts().containsKey(tab));
        });
        // Each of the two dialogs is recorded as one line in seen.
        assertEquals(2, seen.toString().lines().count(), seen.toString());
    }

    @Test
    void saveAndCloseSavesTheTreeBeingClosedNotTheOneShown(@TempDir Path dir) throws Exception {
        Path zetaFile = dir.resolve("Zeta.sav");
        Path etaFile = dir.resolve("Eta.sav");
        int[] zetaPersons = new int[1];
        FxTestSupport.runFx(() -> {
            newTree("Zeta");
            Tab zeta = tabs().getSelectionModel().getSelectedItem();
            doc().getDocumentPath().set(zetaFile);
            FamilyTreeFile.save(zetaFile.toString(), false);
            // Changing Zeta after its save leaves it unsaved, so closing it asks.
            FamilyTreeEditor.addPartner(doc().getVisiblePersons().iterator().next());
            // The person count is kept to compare with the number of items in the saved file.
            zetaPersons[0] = doc().getAllPersons().size();
            newTree("Eta");
            doc().getDocumentPath().set(etaFile);
            FamilyTreeFile.save(etaFile.toString(), false);
            // Zeta's × while Eta is shown; Save & close
            TreeWindowFixture.whenDialogs(pressing(ButtonBar.ButtonData.OK_DONE, new StringBuilder()));
            // Zeta is closed while Eta is shown; OK means save and close.
            assertTrue(requestClose(zeta));
        });
        // The file holds Zeta's persons, including the partner added after the first save.
        assertEquals(zetaPersons[0], FamilyTreeFile.jsonMapper.readTree(zetaFile.toFile()).get("item").size());
        // Eta changed, the last tab: after Save & close its save log is rebuilt without an error
        List<Throwable> thrown = new ArrayList<>();
        FxTestSupport.runFx(() -> {
            // Exceptions on the FX thread are collected instead of going to the default handler;
            // the handler is reset to null in the next block.
            Thread.currentThread().setUncaughtExceptionHandler((t, e) -> thrown.add(e));
            FamilyTreeEditor.addPartner(doc().getVisiblePersons().iterator().next());
            UndoManager.saveState();
            TreeWindowFixture.whenDialogs(pressing(ButtonBar.ButtonData.OK_DONE, new StringBuilder()));
            // Eta is the last tab and is changed, so its save runs when it closes; no exception
            // may come up.
            assertTrue(requestClose(tabs().getTabs().getFirst()));
        });
        FxTestSupport.runFx(() -> Thread.currentThread().setUncaughtExceptionHandler(null));
        // The empty list shows that neither the save nor the close raised an error.
        assertEquals(List.of(), thrown);
    }

    /** What the tab's close button does: the close request, then the removal unless consumed. */
    private static boolean requestClose(Tab tab) {
        Event request = new Event(Tab.TAB_CLOSE_REQUEST_EVENT);
        Event.fireEvent(tab, request);
        // fireEvent hands a copy to the handlers; the tab is still open when it was consumed
        if (!AppContext.getInstance().getTabContexts().containsKey(tab)) {
            // Like the close button, the tab is removed from its pane only when the request was
            // not refused.
            tab.getTabPane().getTabs().remove(tab);
            return true;
        }
        return false;
    }
}
