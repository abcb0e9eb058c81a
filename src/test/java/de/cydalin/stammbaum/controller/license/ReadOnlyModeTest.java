package de.cydalin.stammbaum.controller.license;

import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.editMenu;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.fileMenu;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.item;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.newTree;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydalin.stammbaum.FxTestSupport;
import de.cydalin.stammbaum.StandIn;
import de.cydalin.stammbaum.controller.AppContext;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.gui.fx.TreeWindowFixture;
import de.cydalin.stammbaum.gui.fx.menu.FileJobsSupport;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextArea;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 5: the heartbeat's check (LicenseValidator.validateInBackground) is refused by the stand-in
 * licence server (stubs/LicenseServerStub.java); the program reports it and goes read-only, which
 * disables New and Save. No licence file exists.
 */
class ReadOnlyModeTest {

    /**
     * The licence server process, started once for the class and shared by its test.
     */
    private static StandIn stub;

    @BeforeAll
    static void startStub() throws Exception {
        stub = StandIn.start("LicenseServerStub.java", "0");
        // The server address is taken from this property, so it must be set before any check runs.
        System.setProperty("smartpedigree.licenseServer", stub.url());
    }

    @AfterAll
    static void stopStub() {
        // Ends the process so it does not outlive the test run.
        stub.process().destroy();
    }

    @Test
    void refusedHeartbeatSwitchesToReadOnlyAndDisablesNewAndSave() throws Exception {
        // Closed in finally, so a failed assertion does not leave file jobs open for later tests.
        FileJobsSupport.open();
        try {
            // Precondition: with a licence file the check would not depend on the server's answer.
            assertTrue(LicenseManager.hasNoLicense());
            StringBuilder seen = new StringBuilder();
            FxTestSupport.runFx(() -> {
                newTree("Muster");
                // New is enabled before the check, so its later disabled state shows the switch.
                assertFalse(item(fileMenu, "Shortcut+N").isDisable());
                // The check runs in the background and this call returns at once, so the results
                // are polled below.
                LicenseValidator.validateInBackground("ABCD-EFGH-1234", TreeWindowFixture.stage);
            });
            // Both waits share this 20-second deadline.
            long end = System.currentTimeMillis() + 20_000;
            // the refusal is reported in an alert; read-only follows when it is closed
            while (FxTestSupport.onFx(() -> TreeWindowFixture.dialogPane().isEmpty())) {
                assertTrue(System.currentTimeMillis() < end, "no report of the refused check");
                Thread.sleep(50);
            }
            FxTestSupport.runFx(() -> {
                DialogPane pane = TreeWindowFixture.dialogPane().orElseThrow();
                // Read before OK is pressed, because the pane is gone afterwards.
                seen.append(pane.getHeaderText()).append('|').append(((TextArea) pane.getContent()).getText());
                TreeWindowFixture.press(pane, ButtonBar.ButtonData.OK_DONE);
            });
            // Read-only mode begins only after the alert is closed, so this wait follows the
            // press.
            while (!FxTestSupport.onFx(() -> AppContext.getInstance().getReadOnlyProperty().get())) {
                assertTrue(System.currentTimeMillis() < end, "the refused check did not switch to read-only");
                Thread.sleep(50);
            }
            // The alert's header and its text, joined by '|'.
            assertEquals(I18n.translate("license.info.readonly_activating") + "|" + Status.INVALID.getMessage(),
                    seen.toString());
            assertTrue(FxTestSupport.onFx(() -> item(fileMenu, "Shortcut+N").isDisable()), "New");
            assertTrue(FxTestSupport.onFx(() -> item(fileMenu, "Shortcut+S").isDisable()), "Save");
            assertTrue(FxTestSupport.onFx(() -> item(editMenu, "Shortcut+E").isDisable()), "Quick edit");
        } finally {
            FileJobsSupport.close();
        }
    }
}
