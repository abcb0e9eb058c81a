/*
 * Tests the autosave controller end to end on the FX thread. Each test turns autosave on and
 * empties the autosave folder before and after, then runs single timer ticks by hand instead of
 * waiting for the real interval. The first test checks that a changed tab is written to a .temp
 * file, that saving to a .sav removes it and keeps an unchanged tree from being written, and that
 * after a simulated crash the recovery dialog handles copies, unreadable files and newer-format
 * files. The second checks that two tabs with one title keep separate autosave files that come
 * back in their order.
 */
package de.cydalin.stammbaum.controller;

import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.doc;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.newTree;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.tabs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;

import de.cydalin.stammbaum.FxTestSupport;
import de.cydalin.stammbaum.data.io.FamilyTreeFile;
import de.cydalin.stammbaum.gui.fx.TreeWindowFixture;
import de.cydalin.stammbaum.gui.fx.menu.FileJobsSupport;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.animation.Timeline;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 3 and 4: the autosave timer writes a changed tab; at the next start it is offered back. */
class AutosaveTest {

    @TempDir
    Path savDir;
    /**
     * Holds the autosave flag found before the test, so close can put it back.
     */
    private boolean autosave;

    @BeforeEach
    void open() throws Exception {
        FileJobsSupport.open();
        autosave = AppContext.getInstance().getSettings().isAutosaveEnabled();
        AppContext.getInstance().getSettings().setAutosaveEnabled(true);
        // Leftovers from earlier runs would otherwise show up in the recovery dialog and in the
        // asserted file names.
        clearAutosaves();
    }

    private static void clearAutosaves() throws Exception {
        // Files.list keeps the directory open, so try-with-resources closes the stream; only the
        // folder's direct entries are deleted.
        try (var old = Files.list(AutosaveController.autosaveDir())) {
            for (Path p : old.toList()) {
                Files.delete(p);
            }
        }
    }

    @AfterEach
    void close() throws Exception {
        // AppContext is a singleton shared by later tests, so the flag and the recent files are
        // restored here.
        AppContext.getInstance().getSettings().setAutosaveEnabled(autosave);
        AppContext.getInstance().getOptionsStore().clearRecentFiles();
        FileJobsSupport.close();
        clearAutosaves();
    }

    @Test
    void timerWritesAChangedTabAndTheRecoveryDialogGivesItBack() throws Exception {
        Path dir = AutosaveController.autosaveDir();
        Path temp = dir.resolve("Muster.temp");
        FxTestSupport.runFx(() -> {
            newTree("Muster");
            FileJobsSupport.buildFamily();
            doc().getDocument().setExternalId("PAT-77"); // as "-i PAT-77" sets it, without an import source
        });
        tick();
        // The test polls until the tab's path points at the .temp file, and takes that as the sign
        // that the write is done.
        waitFor(() -> temp.equals(doc().getPath()));
        // The file must hold the seven items built above and keep the external id that was set
        // without an import source.
        assertEquals(7, FamilyTreeFile.jsonMapper.readTree(temp.toFile()).get("item").size());
        assertEquals("PAT-77", FamilyTreeFile.jsonMapper.readTree(temp.toFile()).path("externalId").asText());

        // after a save the tab equals its .sav: the next tick writes nothing
        Path sav = savDir.resolve("Muster.sav");
        FxTestSupport.runFx(() -> {
            FamilyTreeFile.save(sav.toString(), false);
            doc().getDocumentPath().set(sav);
        });
        assertFalse(Files.exists(temp), "saving removes the autosave");
        tick();
        // There is no condition to wait for here, so a fixed pause gives a possible write time to
        // happen before its absence is asserted.
        Thread.sleep(300);
        assertFalse(Files.exists(temp), "an unchanged tree is not autosaved");
        // Renaming one person makes the tree differ from its .sav again, so the next tick writes
        // the .temp back.
        FxTestSupport.runFx(() -> doc().getVisiblePersons().iterator().next().setName("Geändert"));
        tick();
        waitFor(() -> temp.equals(doc().getPath()));

        // the program "crashes": the tab goes, the autosave stays; besides it a copy to discard,
        // an unreadable file and one of a newer format
        FxTestSupport.runFx(() -> {
            // Dropping the contexts and tabs without closing them leaves the .temp file in place,
            // as a crash would.
            tabs().getTabs().forEach(AppContext.getInstance().getTabContexts()::remove);
            tabs().getTabs().clear();
        });
        Files.copy(temp, dir.resolve("Kopie.temp"));
        Files.writeString(dir.resolve("Kaputt.temp"), "{ kein json");
        ObjectNode newer = (ObjectNode) FamilyTreeFile.jsonMapper.readTree(temp.toFile());
        // One above MAX_FORMAT_VERSION makes this copy newer than the program can read.
        newer.put("formatVersion", FamilyTreeFile.MAX_FORMAT_VERSION + 1);
        Files.writeString(dir.resolve("Neuer.temp"), newer.toString());

        StringBuilder offered = new StringBuilder();
        TreeWindowFixture.whenWindow(recovery -> {
            // Walks the dialog by position: the root VBox's second child is a ScrollPane holding a
            // GridPane whose children alternate between a VBox of name labels and an HBox of
            // choices, so i steps by two.
            GridPane grid = (GridPane) ((javafx.scene.control.ScrollPane) ((VBox) recovery.getScene().getRoot())
                    .getChildren().get(1)).getContent();
            for (int i = 0; i < grid.getChildren().size(); i += 2) {
                VBox names = (VBox) grid.getChildren().get(i);
                String name = ((Label) names.getChildren().getFirst()).getText();
                offered.append(name).append('|').append(((Label) names.getChildren().get(1)).getText()).append('\n');
                // For the Kopie row, the second radio button is fired; the asserts at the end
                // expect Kopie.temp to be gone.
                if (name.equals("Kopie")) {
                    ((RadioButton) ((HBox) grid.getChildren().get(i + 1)).getChildren().get(1)).fire();
                }
            }
            // The first Button found in the dialog is fired to close it.
            Node close = recovery.getScene().getRoot().lookupAll(".button").stream()
                    .filter(b -> b instanceof Button && !(b instanceof RadioButton)).findFirst().orElseThrow();
            ((Button) close).fire();
        });
        FxTestSupport.runFx(AutosaveController::checkForAutosaves);

        // Only Kopie and Muster are offered, in that order, each shown with the .sav path; Kaputt
        // and Neuer get no row.
        assertEquals("Kopie|" + sav + "\nMuster|" + sav + "\n", offered.toString());
        assertEquals(java.util.List.of("Muster"), FxTestSupport.onFx(() -> tabs().getTabs().stream().map(Tab::getText).toList()));
        assertTrue(FxTestSupport.onFx(() -> doc().getAllPersons().stream().anyMatch(p -> "Geändert".equals(p.getName()))));
        assertEquals(sav, FxTestSupport.onFx(() -> doc().getDocumentPath().get()));
        // After recovery, the tab keeps its .sav as document path and still autosaves to the same
        // .temp file.
        assertEquals(temp, FxTestSupport.onFx(() -> doc().getPath()));
        assertFalse(Files.exists(dir.resolve("Kopie.temp")), "discarded");
        assertFalse(Files.exists(dir.resolve("Kaputt.temp")), "unreadable file deleted");
        assertTrue(Files.exists(dir.resolve("Neuer.temp")), "a file of a newer format is only reported");
    }

    @Test
    void twoTabsOfOneTitleKeepTheirOwnAutosave() throws Exception {
        FxTestSupport.runFx(() -> {
            newTree("Muster");
            FileJobsSupport.buildFamily();
            newTree("Anderer");
            FileJobsSupport.buildFamily();
            // Giving the second tree a Muster.sav path gives both tabs the title Muster, so the
            // second autosave has to be named Muster_2.temp.
            doc().getDocumentPath().set(savDir.resolve("Muster.sav")); // as Save As into another folder sets it
        });
        tick();
        waitFor(() -> AppContext.getInstance().getTabContexts().values().stream().allMatch(c -> c.getPath() != null));
        Path dir = AutosaveController.autosaveDir();
        var paths = java.util.List.of(dir.resolve("Muster.temp"), dir.resolve("Muster_2.temp"));
        java.util.concurrent.Callable<java.util.List<Path>> tabPaths = () ->
                tabs().getTabs().stream().map(t -> AppContext.getInstance().getTabContexts().get(t).getPath()).toList();
        assertEquals(paths, FxTestSupport.onFx(tabPaths));

        // after a crash both come back, in their order
        FxTestSupport.runFx(() -> {
            tabs().getTabs().forEach(AppContext.getInstance().getTabContexts()::remove);
            tabs().getTabs().clear();
        });
        // The recovery window is closed without any choice; the asserts below expect both tabs
        // restored in their order.
        TreeWindowFixture.whenWindow(Stage::close);
        FxTestSupport.runFx(AutosaveController::checkForAutosaves);
        assertEquals(paths, FxTestSupport.onFx(tabPaths));
        assertEquals(java.util.List.of("Muster", "Muster"), FxTestSupport.onFx(() -> tabs().getTabs().stream().map(Tab::getText).toList()));
    }

    /** One tick of the autosave timer that MainWindow starts. */
    private static void tick() throws Exception {
        FxTestSupport.runFx(() -> {
            // Starting the timer creates the Timeline that reflection reads next; it is stopped at
            // once and its first key frame's handler is run directly, so exactly one tick happens.
            AutosaveController.startAutosaveTimer();
            try {
                Field field = AutosaveController.class.getDeclaredField("autosaveTimeline");
                field.setAccessible(true);
                Timeline timeline = (Timeline) field.get(null);
                timeline.stop();
                timeline.getKeyFrames().getFirst().getOnFinished().handle(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Checks the condition on the FX thread every 50 ms and fails the test once 10 seconds have
     * passed.
     */
    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!FxTestSupport.onFx(condition)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }
}
