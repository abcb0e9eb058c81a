/*
 * Drives activation end to end in JavaFX. A licence server process starts once before the tests,
 * and its URL and a fresh temporary data directory go into system properties. The Help menu item
 * opens the pane, a key is typed and activate is called. The test then polls for the alert, for
 * the pane's result label and for the last security log line. UI actions go through
 * Platform.runLater and UI reads through onFx, and waitFor bridges the two because runLater
 * returns before the action has run.
 */
package de.cydalin.stammbaum.gui.fx;

import static de.cydalin.stammbaum.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydalin.stammbaum.StandIn;
import de.cydalin.stammbaum.controller.SecurityLog;
import de.cydalin.stammbaum.controller.license.Status;
import de.cydalin.stammbaum.gui.fx.menu.HelpMenu;

import java.nio.file.Files;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextArea;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 46: Help › Activation; a key typed into the activation pane goes to the stand-in licence server
 * (stubs/LicenseServerStub.java), which always refuses; the refusal is reported and the pane stays.
 */
class ActivationPaneTest {

    /**
     * Shared by the whole class, so one process serves the test and is destroyed in stopStub.
     */
    private static StandIn stub;

    @BeforeAll
    static void startStub() throws Exception {
        stub = StandIn.start("LicenseServerStub.java", "0");
        // Both properties are set before the menu and pane are built, so the licence check sees
        // this server and this data directory.
        System.setProperty("smartpedigree.licenseServer", stub.url());
        System.setProperty("smartpedigree.dataDir", Files.createTempDirectory("activation-test").toString());
    }

    @AfterAll
    static void stopStub() {
        // This is null when StandIn.start threw, and teardown must not add a second error on top
        // of that.
        if (stub != null) {
            stub.process().destroy();
        }
    }

    @Test
    void keySentToStandInIsRefusedAndShown() throws Exception {
        // Help › Activation, as the user opens it
        HelpMenu help = onFx(() -> new HelpMenu(null));
        // The item is found by an id made of the HelpMenu class name plus "#activate", then fired
        // as a user click would.
        Platform.runLater(() -> help.getItems().stream()
                .filter(i -> (HelpMenu.class.getName() + "#activate").equals(i.getId())).findFirst().orElseThrow().fire());
        // The pane opens asynchronously after fire, so the test polls until a showing
        // ActivationPane window exists.
        waitFor(() -> Window.getWindows().stream().anyMatch(w -> w instanceof ActivationPane && w.isShowing()));
        ActivationPane pane = onFx(() -> (ActivationPane) Window.getWindows().stream()
                .filter(ActivationPane.class::isInstance).findFirst().orElseThrow());

        Platform.runLater(() -> {
            pane.getKeyField().setText("ABCD-EFGH-1234");
            pane.activate();
        });

        // validateLicense reports the refusal in an alert; its text is the refusing status
        waitFor(() -> findAlert() != null);
        // The alert content is expected to be a TextArea whose text is the refusing status
        // message.
        String alertText = onFx(() -> ((TextArea) dialogPaneOf(findAlert()).getContent()).getText());
        assertEquals(Status.INVALID.getMessage(), alertText);
        Platform.runLater(() -> findAlert().hide());

        // The label is filled separately from the alert, so the test waits again before reading
        // it.
        waitFor(() -> !pane.getResultLabel().getText().isEmpty());
        assertEquals(Status.INVALID.getMessage(), onFx(() -> pane.getResultLabel().getText()));
        assertTrue(onFx(pane::isShowing), "a refused key must not close the activation pane");
        // the refusal is a licence event of the security log (job 45)
        assertTrue(SecurityLog.readLog().strip().endsWith("LICENSE  validate: INVALID"), SecurityLog.readLog());
        Platform.runLater(pane::close);
    }

    /**
     * The first window whose scene root is, or contains, a DialogPane counts as the alert; the
     * result is null until one appears.
     */
    private static Window findAlert() {
        return Window.getWindows().stream()
                .filter(w -> w.getScene() != null && dialogPaneOf(w) != null)
                .findFirst().orElse(null);
    }

    private static DialogPane dialogPaneOf(Window window) {
        // The DialogPane may be the scene root itself or nested inside it; the nested case is
        // found through the dialog-pane style class.
        return window.getScene().getRoot() instanceof DialogPane pane ? pane
                : (DialogPane) window.getScene().getRoot().lookup(".dialog-pane");
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 20 seconds, with the condition checked on the FX thread every 50 ms; the
        // test fails with "timed out" once the deadline passes.
        long end = System.currentTimeMillis() + 20_000;
        while (!onFx(condition)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }
}
