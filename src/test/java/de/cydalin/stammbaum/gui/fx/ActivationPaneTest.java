package de.cydalin.stammbaum.gui.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydalin.stammbaum.controller.SecurityLog;
import de.cydalin.stammbaum.controller.license.Status;
import de.cydalin.stammbaum.gui.fx.menu.HelpMenu;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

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

    private static Process stub;

    @BeforeAll
    static void startStubAndToolkit() throws Exception {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        stub = new ProcessBuilder(java, Path.of("stubs", "LicenseServerStub.java").toString(), "0")
                .redirectErrorStream(true).start();
        String ready = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8)).readLine();
        assertNotNull(ready, "stand-in licence server did not start");
        String port = ready.replace("ready ", "").strip();
        System.setProperty("smartpedigree.licenseServer", "http://127.0.0.1:" + port + "/");
        System.setProperty("smartpedigree.dataDir", Files.createTempDirectory("activation-test").toString());
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
            // toolkit started by another test
        }
        Platform.setImplicitExit(false);
    }

    @AfterAll
    static void stopStub() {
        if (stub != null) {
            stub.destroy();
        }
    }

    @Test
    void keySentToStandInIsRefusedAndShown() throws Exception {
        // Help › Activation, as the user opens it
        HelpMenu help = onFx(() -> new HelpMenu(null));
        Platform.runLater(() -> help.getItems().stream()
                .filter(i -> (HelpMenu.class.getName() + "#activate").equals(i.getId())).findFirst().orElseThrow().fire());
        waitFor(() -> Window.getWindows().stream().anyMatch(w -> w instanceof ActivationPane && w.isShowing()));
        ActivationPane pane = onFx(() -> (ActivationPane) Window.getWindows().stream()
                .filter(ActivationPane.class::isInstance).findFirst().orElseThrow());

        Platform.runLater(() -> {
            pane.getKeyField().setText("ABCD-EFGH-1234");
            pane.activate();
        });

        // validateLicense reports the refusal in an alert; its text is the refusing status
        waitFor(() -> findAlert() != null);
        String alertText = onFx(() -> ((TextArea) dialogPaneOf(findAlert()).getContent()).getText());
        assertEquals(Status.INVALID.getMessage(), alertText);
        Platform.runLater(() -> findAlert().hide());

        waitFor(() -> !pane.getResultLabel().getText().isEmpty());
        assertEquals(Status.INVALID.getMessage(), onFx(() -> pane.getResultLabel().getText()));
        assertTrue(onFx(pane::isShowing), "a refused key must not close the activation pane");
        // the refusal is a licence event of the security log (job 45)
        assertTrue(SecurityLog.readLog().strip().endsWith("LICENSE  validate: INVALID"), SecurityLog.readLog());
        Platform.runLater(pane::close);
    }

    private static Window findAlert() {
        return Window.getWindows().stream()
                .filter(w -> w.getScene() != null && dialogPaneOf(w) != null)
                .findFirst().orElse(null);
    }

    private static DialogPane dialogPaneOf(Window window) {
        return window.getScene().getRoot() instanceof DialogPane pane ? pane
                : (DialogPane) window.getScene().getRoot().lookup(".dialog-pane");
    }

    private static <T> T onFx(Supplier<T> supplier) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(supplier.get());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(20, TimeUnit.SECONDS);
    }

    private static void waitFor(Supplier<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (!onFx(condition)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }
}
