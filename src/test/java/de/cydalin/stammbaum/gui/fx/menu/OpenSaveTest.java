/*
 * Tests saving, reopening from the recent list, opening old or too-new files, closing a tab and
 * exiting, all through the File menu and SaveHelper. Each UI step runs on the FX thread, and the
 * written JSON is checked with the file format's own mapper. The save-history setting and the
 * recent-file list live in the AppContext singleton. They are stashed before each test and
 * restored or cleared after it. Dialogs are answered in advance with whenDialogs, pressing or
 * answer, before the action that opens them fires.
 */
package de.cydalin.stammbaum.gui.fx.menu;

import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.answer;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.doc;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.fileMenu;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.item;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.newTree;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.person;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.press;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.pressing;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.tabs;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.whenDialogs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydalin.stammbaum.FxTestSupport;
import de.cydalin.stammbaum.controller.AppContext;
import de.cydalin.stammbaum.controller.SaveHelper;
import de.cydalin.stammbaum.data.io.FamilyTreeFile;
import de.cydalin.stammbaum.data.model.fbrek.Diagnose.DiagnoseId;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.event.Event;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;

/** Jobs 9, 11, 12, 21: save, open again from the recent list, open old and newer files, exit. */
@ExtendWith(FileJobsSupport.class)
class OpenSaveTest {

    @TempDir
    Path dir;
    /**
     * The setting as found before the test, written back afterwards so tests leave the shared
     * settings unchanged.
     */
    private boolean saveHistory;

    @BeforeEach
    void open() throws Exception {
        saveHistory = AppContext.getInstance().getSettings().isSaveHistory();
    }

    @AfterEach
    void close() throws Exception {
        AppContext.getInstance().getSettings().setSaveHistory(saveHistory);
        // Drops the recent entries the tests add, so the next test's recent menu starts empty.
        AppContext.getInstance().getOptionsStore().clearRecentFiles();
    }

    @Test
    void saveAsksForTheIdLogsTheSaveAndReopensFromTheRecentList() throws Exception {
        Path file = dir.resolve("Muster.sav");
        // An autosave file holding "{}" becomes the tree's path; a successful save must delete it.
        Path autosave = Files.writeString(dir.resolve("Muster.autosave"), "{}");
        StringBuilder seen = new StringBuilder();
        FxTestSupport.runFx(() -> {
            newTree("Muster");
            FileJobsSupport.buildFamily();
            doc().setPath(autosave);
            // With history on, saving asks for an ID and logs the save under it.
            AppContext.getInstance().getSettings().setSaveHistory(true);
            // Save: the chooser gives the file, the ID dialog gets "U-17"
            FileJobsSupport.chosen.add(file.toFile());
            answer("U-17");
            // The Save item is found by its accelerator rather than by position or label.
            item(fileMenu, "Shortcut+S").fire();
        });
        JsonNode saved = FamilyTreeFile.jsonMapper.readTree(file.toFile());
        // The first change-history entry carries the answered ID, and all seven persons are
        // written as items.
        assertEquals("U-17", saved.get("changeHistory").get(0).get("id").asText());
        assertEquals(7, saved.get("item").size());
        assertFalse(Files.exists(autosave), "autosave deleted");

        FxTestSupport.runFx(() -> {
            // nothing changed: no second log entry
            assertTrue(FileMenu.saveTree());
            // Closing every tab first makes the recent entry open the file into a fresh tab.
            tabs().getTabs().clear();
            // The recent-files submenu sits first in the File menu, with its entries labelled by
            // file name.
            Menu recent = (Menu) fileMenu.getItems().getFirst();
            MenuItem entry = recent.getItems().stream().filter(i -> "Muster.sav".equals(i.getText())).findFirst().orElseThrow();
            entry.fire();
            assertEquals(7, doc().getVisiblePersons().size());
            assertEquals(48, person("Eva Muster").getMedical().findDiagnosis(DiagnoseId.BC1).orElseThrow().getValue());
            // One log entry after reopening shows that the save without changes added none.
            assertEquals(1, doc().getEntries().size());
            // clear the history: only the (now empty) submenu stays
            recent.getItems().getLast().fire();
            assertTrue(AppContext.getInstance().getOptionsStore().getRecentFiles().isEmpty());
            assertTrue(recent.getItems().isEmpty());

            // Exit with the tree as saved: no prompt; with a changed tree: the prompt names it;
            // cancel keeps the program running
            whenDialogs(pressing(ButtonBar.ButtonData.CANCEL_CLOSE, seen));
            // checkUnsaved returns true when the caller may go on, and an unchanged tree needs no
            // prompt. After the rename the prompt opens, Cancel is pressed and it returns false.
            assertTrue(SaveHelper.checkUnsaved(SaveHelper.Mode.EXIT, doc()));
            person("Mia Berg").setName("Mia Maria Berg");
            assertFalse(SaveHelper.checkUnsaved(SaveHelper.Mode.EXIT, doc()));
        });
        // The text of the cancelled prompt must name the tree.
        assertTrue(seen.toString().contains("Muster"), seen.toString());
    }

    @Test
    void legacyXmlIsConvertedAndANewerFormatIsRefused() throws Exception {
        Path legacy = dir.resolve("legacy.sav");
        Files.copy(getClass().getResourceAsStream("/fileio/legacy.sav"), legacy);
        // A file claiming one format version above the supported maximum, with a savedWith value
        // that the refusal dialog must quote.
        Path future = Files.writeString(dir.resolve("future.sav"), "{\"formatVersion\": "
                + (FamilyTreeFile.MAX_FORMAT_VERSION + 1) + ", \"savedWith\": \"9.0.0\", \"item\": []}");
        StringBuilder seen = new StringBuilder();
        FxTestSupport.runFx(() -> {
            FileJobsSupport.chosen.add(legacy.toFile());
            // The legacy XML file is opened by accelerator and must become a tree of three
            // persons.
            item(fileMenu, "Shortcut+O").fire();
            assertEquals(3, doc().getVisiblePersons().size());
            assertEquals(2, person("Ida Alt").getParents().size());

            whenDialogs(pressing(ButtonBar.ButtonData.CANCEL_CLOSE, seen));
            // The newer file is refused: openTree returns false and no tab is added beside the
            // legacy one.
            assertFalse(FileMenu.openTree(future.toFile()));
            assertEquals(1, tabs().getTabs().size());
        });
        // the same name from another folder is refused and the open tab keeps its own path
        Path other = Files.copy(legacy, Files.createDirectory(dir.resolve("b")).resolve("legacy.sav"));
        // The open tab's path is read before the second open, so it can be compared afterwards.
        Path before = FxTestSupport.onFx(() -> doc().getDocumentPath().get());
        FxTestSupport.runFx(() -> {
            whenDialogs(pressing(ButtonBar.ButtonData.OK_DONE, seen));
            FileJobsSupport.chosen.add(other.toFile());
            item(fileMenu, "Shortcut+O").fire();
        });
        assertEquals(before, FxTestSupport.onFx(() -> doc().getDocumentPath().get()));
        // By now the legacy file on disk holds JSON that keeps its former content.
        String rewritten = Files.readString(legacy);
        assertTrue(rewritten.startsWith("{") && rewritten.contains("KIS-4711") && rewritten.contains("Ida Alt"), rewritten);
        assertTrue(seen.toString().contains("9.0.0"), seen.toString());
    }

    @Test
    void saveAndCloseGivesThePickedFileToTheClosedTreeOnly() throws Exception {
        Path file = dir.resolve("Zweit.sav");
        FxTestSupport.runFx(() -> {
            // History off, so saving asks for no ID.
            AppContext.getInstance().getSettings().setSaveHistory(false);
            newTree("Erst");
            newTree("Zweit");
            // The family goes into the second tree, which is the shown tab when the close is
            // requested.
            FileJobsSupport.buildFamily();
            // closing the shown tab: Save & close, the chooser gives the file
            FileJobsSupport.chosen.add(file.toFile());
            whenDialogs(pane -> press(pane, ButtonBar.ButtonData.OK_DONE));
            Tab shown = tabs().getSelectionModel().getSelectedItem();
            // Firing the close request only runs the tab's close handlers and leaves the tab in
            // place, so the test removes it by hand.
            Event.fireEvent(shown, new Event(Tab.TAB_CLOSE_REQUEST_EVENT));
            tabs().getTabs().remove(shown);
        });
        assertTrue(Files.exists(file));
        // the tab shown after the close keeps its own path
        assertEquals(Path.of("Erst"), FxTestSupport.onFx(() -> doc().getDocumentPath().get()));
    }
}
