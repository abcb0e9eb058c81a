/*
 * Tests what happens at launch: files named in the arguments or in an exchange file open in tabs,
 * and so do files handed over by the OS. Before each test two tree files are saved into a
 * temporary folder, and every tab and tab context is dropped again. The start screen is then laid
 * out with a logo in the center and the changelog on the right. Checks read the tabs, the current
 * document, its JSON form and the error output.
 */
package de.cydalin.stammbaum.gui.fx;

import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.doc;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.newTree;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.root;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.tabs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydalin.stammbaum.FxTestSupport;
import de.cydalin.stammbaum.controller.AppContext;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.data.io.FamilyTreeFile;
import de.cydalin.stammbaum.gui.fx.menu.FileJobsSupport;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.control.Tab;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 1, 2 and 8 behind the licence gate: the files (or exchange file) given at launch and those the OS hands over
 * open in tabs; the "what's new" panel shows on the empty start screen and goes with the first tab.
 */
@ExtendWith(FileJobsSupport.class)
class StartupJobsTest {

    /**
     * A new folder per test holds the saved trees and the exchange file.
     */
    @TempDir
    Path dir;
    private Path alpha;
    private Path beta;

    @BeforeEach
    void open() throws Exception {
        alpha = dir.resolve("Alpha.sav");
        beta = dir.resolve("Beta.sav");
        // Each file gets its own tree, the family from buildFamily, and a save under its path.
        for (Path file : List.of(alpha, beta)) {
            FxTestSupport.runFx(() -> {
                newTree("tmp");
                FileJobsSupport.buildFamily();
                FamilyTreeFile.save(file.toString(), false);
            });
            FxTestSupport.runFx(() -> {
                // Contexts are removed before the tabs, so no test starts with a stale mapping
                // from an old tab to its document.
                tabs().getTabs().forEach(AppContext.getInstance().getTabContexts()::remove);
                tabs().getTabs().clear();
            });
        }
        FxTestSupport.runFx(() -> {
            // the start screen as MainWindow.start lays it out
            root.setCenter(new Label("logo"));
            root.setRight(new ChangelogPane());
        });
    }

    @AfterEach
    void close() throws Exception {
        // The options store is shared, so its recent-file list is emptied after each test.
        AppContext.getInstance().getOptionsStore().clearRecentFiles();
    }

    @Test
    void launchArgumentsOpenOneTabPerFileAndReportAMissingOne() throws Exception {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // System.err is swapped only around the call and restored in finally, so a failure cannot
        // leave the capture in place.
        PrintStream previous = System.err;
        Path missing = dir.resolve("Gone.sav");
        FxTestSupport.runFx(() -> {
            System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
            try {
                // "-i" takes the next argument as an external id; the paths that follow open in
                // order, and the missing one in the middle is only reported.
                MainWindow.openStartupFiles(List.of("-i", "KIS-4711", alpha.toString(), missing.toString(), beta.toString()));
            } finally {
                System.setErr(previous);
            }
        });
        assertEquals(List.of("Alpha", "Beta"), FxTestSupport.onFx(() -> tabs().getTabs().stream().map(Tab::getText).toList()));
        // The current document is Beta, the last one opened, with the seven persons from
        // buildFamily.
        assertEquals(7, FxTestSupport.onFx(() -> doc().getAllPersons().size()));
        assertEquals(beta, FxTestSupport.onFx(() -> doc().getDocumentPath().get()));
        // The id given with "-i" ends up in the document's JSON as externalId.
        assertEquals("KIS-4711", FamilyTreeFile.jsonMapper.readTree(FxTestSupport.onFx(() ->
                FamilyTreeFile.toJson(doc().getDocument()))).get("externalId").asText());
        assertTrue(err.toString(StandardCharsets.UTF_8).contains(I18n.translate("msg.error.file_not_found", missing.toString())),
                err.toString(StandardCharsets.UTF_8));
    }

    @Test
    void exchangeFileOpensItsFilesWithTheRecordAsImportSource() throws Exception {
        // The path is written with the JSON mapper so that it is escaped as a JSON string.
        Path exchange = java.nio.file.Files.writeString(dir.resolve("exchange.json"),
                "{\"externalId\":\"KIS-0815\",\"files\":[" + FamilyTreeFile.jsonMapper.writeValueAsString(alpha.toString()) + "]}");
        FxTestSupport.runFx(() -> MainWindow.openStartupFiles(List.of("-e", exchange.toString())));
        assertEquals(List.of("Alpha"), FxTestSupport.onFx(() -> tabs().getTabs().stream().map(Tab::getText).toList()));
        // The opened tree keeps the exchange file as its import source.
        assertEquals(exchange, FxTestSupport.onFx(() -> doc().getImportSource().orElseThrow().getPath()));
        assertEquals("KIS-0815", FamilyTreeFile.jsonMapper.readTree(FxTestSupport.onFx(() ->
                FamilyTreeFile.toJson(doc().getDocument()))).get("externalId").asText());
        // written back as on a save: the outside system's keys only
        FxTestSupport.runFx(() -> doc().getImportSource().orElseThrow().save());
        // Saving back writes no "path" key into the exchange file.
        assertFalse(FamilyTreeFile.jsonMapper.readTree(exchange.toFile()).has("path"), java.nio.file.Files.readString(exchange));
    }

    @Test
    void filesHandedOverByTheOsOpenInTabs() throws Exception {
        // the OS calls the open-file handler on a thread of its own
        Thread desktop = new Thread(() -> MainWindow.openHandedOverFiles(List.of(alpha.toFile(), beta.toFile())));
        desktop.start();
        desktop.join();
        // The test does not assume the tabs exist when the call returns; it polls every 50 ms for
        // up to 20 seconds until the center is a tab pane with two tabs.
        long end = System.currentTimeMillis() + 20_000;
        while (FxTestSupport.onFx(() -> !(root.getCenter() instanceof javafx.scene.control.TabPane t) || t.getTabs().size() < 2)) {
            assertTrue(System.currentTimeMillis() < end, "the handed-over files were not opened");
            Thread.sleep(50);
        }
        assertEquals(List.of("Alpha", "Beta"), FxTestSupport.onFx(() -> tabs().getTabs().stream().map(Tab::getText).toList()));
        // The first tab's context points to alpha, so the handed-over order is kept.
        assertEquals(alpha, FxTestSupport.onFx(() -> AppContext.getInstance().getTabContexts()
                .get(tabs().getTabs().getFirst()).getDocumentPath().get()));
    }

    @Test
    void whatsNewPanelShowsTheReleasesUntilTheFirstTabOpens() throws Exception {
        ChangelogPane pane = FxTestSupport.onFx(() -> assertInstanceOf(ChangelogPane.class, root.getRight()));
        // All label texts of the panel are joined with newlines into one string to search.
        String shown = FxTestSupport.onFx(() -> pane.content.lookupAll(".label").stream()
                .map(n -> ((Label) n).getText()).reduce("", (a, b) -> a + "\n" + b));
        Changelog.Release newest = Changelog.releases().getFirst();
        assertTrue(shown.contains("Version " + newest.getVersion()), shown);
        // Every change title of the newest release must appear, not just its version line.
        newest.getChanges().forEach(change -> assertTrue(shown.contains(change.getTitle()), change.getTitle()));

        FxTestSupport.runFx(() -> MainWindow.openStartupFiles(List.of(alpha.toString())));
        assertNull(FxTestSupport.onFx(root::getRight), "the panel goes when the first tab opens");
    }
}
