/*
 * Drives copy, paste, file drop and Shift-drag export of the open tree through the JavaFX
 * clipboard and synthetic input events, then checks the files that come out. Each test starts from
 * the fixture family of FileJobsSupport in a fresh tree. The drag-and-drop file types are set to
 * the risk, save and documentation formats, and that set decides which files a copy or a drag
 * produces. Chooser answers come from the FileJobsSupport queue, which must be filled before the
 * action that opens the chooser. The system clipboard is shared by all tests, so it is emptied
 * after each one.
 */
package de.cydalin.stammbaum.gui.fx.interactions;

import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.canvas;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.doc;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.stage;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.tabs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydalin.stammbaum.FxTestSupport;
import de.cydalin.stammbaum.controller.AppContext;
import de.cydalin.stammbaum.data.model.fbrek.Diagnose.DiagnoseId;
import de.cydalin.stammbaum.gui.fx.TreeWindowFixture;
import de.cydalin.stammbaum.gui.fx.menu.FileJobsSupport;
import de.cydalin.stammbaum.gui.fx.menu.FileType;

import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.Toolkit;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javafx.event.Event;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 27, 28, 52, 59: the tree copied, pasted, dropped and dragged out as files. */
@ExtendWith(FileJobsSupport.class)
class ClipboardTest {

    /**
     * JUnit's per-test directory, removed afterwards; the drop test saves its tree file here.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void open() throws Exception {
        // Replaces the tree the window opened with the fixture family, so every file name checked
        // below starts with the tree name given here.
        FileJobsSupport.newFamily("Klemm");
        // Waits for the tree canvas, because the drag-out test fires its mouse events at that
        // canvas.
        TreeWindowFixture.waitForCanvas();
        // A copy writes one file per type in this set, so the first test expects exactly three
        // files.
        AppContext.getInstance().getSettings().setFilesForDragAndDrop(EnumSet.of(FileType.CANRISK, FileType.SAVE, FileType.DOCUMENTATION));
    }

    @AfterEach
    void close() throws Exception {
        // Runs on the FX thread because the system clipboard may only be used there; without this,
        // files copied by one test would still be on the clipboard for the next.
        FxTestSupport.runFx(() -> Clipboard.getSystemClipboard().clear());
    }

    /**
     * Reduces files to bare names, so the assertions don't depend on the directory the copy wrote
     * them to.
     */
    private static List<String> names(List<File> files) {
        return files.stream().map(File::getName).toList();
    }

    @Test
    void copiedFilesArePastedBackAsTrees() throws Exception {
        // The copy runs on the FX thread, and its file list is handed back to the test thread for
        // the checks.
        List<File> copied = FxTestSupport.onFx(() -> {
            // an age-unknown diagnosis is only an information note: the export goes on
            TreeWindowFixture.person("Mia Berg").getMedical().addDiagnose(DiagnoseId.Pan, null, true);
            ClipboardInteractions.copyToClipboard(stage);
            return Clipboard.getSystemClipboard().getFiles();
        });
        // One file per drag-and-drop type, each named after the tree: a type suffix for the risk
        // and documentation files, and the plain name for the save file.
        assertEquals(List.of("Klemm_canrisk.txt", "Klemm.sav", "Klemm_documentation.doc"), names(copied));
        String documentation = Files.readString(copied.get(2).toPath());
        // The documentation file is HTML and holds the index person's name; on failure the whole
        // text is printed.
        assertTrue(documentation.startsWith("<html>") && documentation.contains("Lea Muster"), documentation);
        FxTestSupport.runFx(() -> {
            // With every tab closed, any tab counted next can only come from the paste.
            tabs().getTabs().clear();
            assertTrue(ClipboardInteractions.pasteFromClipboard(stage.getScene()));
            // the .sav and the CanRisk file become tabs; the .doc is not importable and skipped
            assertEquals(Set.of("Klemm", "Klemm_canrisk"), Set.copyOf(tabs().getTabs().stream().map(t -> t.getText()).toList()));
            // Seven visible persons is the whole fixture family: two grandparents, the index
            // person and her partner, and three children.
            assertEquals(7, doc().getVisiblePersons().size());
            // the CanRisk tree has no file of its own: its copy is named after its tab
            tabs().getSelectionModel().select(tabs().getTabs().stream().filter(t -> t.getText().equals("Klemm_canrisk")).findFirst().orElseThrow());
            // Narrowing the types to SAVE leaves a single file, so its name alone shows how a tree
            // without a file of its own is named.
            AppContext.getInstance().getSettings().setFilesForDragAndDrop(EnumSet.of(FileType.SAVE));
            ClipboardInteractions.copyToClipboard(stage);
            assertEquals(List.of("Klemm_canrisk.sav"), names(Clipboard.getSystemClipboard().getFiles()));
        });
    }

    @Test
    void copyShortcutWithNoTreeOpenDoesWhatEditCopyDoes() throws Exception {
        FxTestSupport.runFx(() -> {
            tabs().getTabs().clear();
            ClipboardInteractions.installShortcuts(stage);
            // Ctrl+C with no tab open; the test has no assertion and passes as long as firing the
            // shortcut throws nothing.
            Event.fireEvent(stage, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.C, false, true, false, false));
        });
    }

    @Test
    void droppedFilesOpenAndAShiftDragPreparesTheExport() throws Exception {
        Path sav = dir.resolve("Drop.sav");
        FxTestSupport.runFx(() -> {
            // Answers the chooser that saveTree opens, so the tree is written to the test
            // directory as Drop.sav.
            FileJobsSupport.chosen.add(sav.toFile());
            de.cydalin.stammbaum.gui.fx.menu.FileMenu.saveTree();
            tabs().getTabs().clear();
            // A drop needs a Dragboard, and without an OS drag one is built on a local clipboard
            // through JavaFX internals so the drop handler can read files from it.
            Dragboard board = DragboardHelper.createDragboard(Toolkit.getToolkit().createLocalClipboard());
            ClipboardContent content = new ClipboardContent();
            // The .odt file is not importable, so only the saved tree may turn into a tab.
            content.putFiles(List.of(sav.toFile(), dir.resolve("notes.odt").toFile()));
            board.setContent(content);
            // Dropped on the tab pane at (5, 5) with COPY mode; the tab pane is both gesture
            // source and target.
            Event.fireEvent(tabs(), new DragEvent(tabs(), tabs(), DragEvent.DRAG_DROPPED, board, 5, 5, 5, 5,
                    TransferMode.COPY, null, tabs(), null));
        });
        // the drop is handled after the gesture, on a later pulse
        FxTestSupport.runFx(() -> assertEquals(List.of("Drop"), tabs().getTabs().stream().map(t -> t.getText()).toList()));

        // The Shift-drag export writes its files to the JVM's temporary directory, not to the test
        // directory.
        Path tmp = Path.of(System.getProperty("java.io.tmpdir"));
        // Removes a file left by an earlier run, so the check below sees only what this gesture
        // wrote.
        Files.deleteIfExists(tmp.resolve("Drop_canrisk.txt"));
        FxTestSupport.runFx(() -> {
            doc().getTreeBuilder().getDrawing().getViewport();
            // Shift+drag from an empty corner of the canvas
            for (var type : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.DRAG_DETECTED)) {
                // Press, then drag-detected, at (2, 2) with Shift and the primary button held; the
                // event is marked synthesized and stillSincePress is true.
                Event.fireEvent(canvas(), new MouseEvent(type, 2, 2, 2, 2, MouseButton.PRIMARY, 1, true, false, false,
                        false, true, false, false, true, false, true, null));
            }
        });
        // no OS drag gesture here: the files are ready, the hand-over to the OS is the last step
        assertTrue(Files.readString(tmp.resolve("Drop_canrisk.txt")).startsWith("##CanRisk"));
        // The save and documentation files are prepared next to the risk file, one file per
        // configured type.
        assertTrue(Files.exists(tmp.resolve("Drop.sav")) && Files.exists(tmp.resolve("Drop_documentation.doc")));
    }
}
