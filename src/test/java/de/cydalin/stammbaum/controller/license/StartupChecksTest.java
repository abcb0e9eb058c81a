package de.cydalin.stammbaum.controller.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydalin.stammbaum.FxTestSupport;
import de.cydalin.stammbaum.controller.AppContext;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.SecurityLog;
import de.cydalin.stammbaum.data.model.ProxyConfig;
import de.cydalin.stammbaum.data.model.ProxyType;
import de.cydalin.stammbaum.data.model.options.Settings;
import de.cydalin.stammbaum.gui.fx.ActivationPane;
import de.cydalin.stammbaum.gui.fx.MainWindow;

import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/**
 * Job 6: what StammbaumApp sets going before the licence gate (stored language, stored proxy with its
 * password encrypted, security log, crash handler), then the gate: without a licence the activation
 * pane, and when it is closed unactivated the program ends without the main window. Ends the toolkit,
 * so this class holds this one test.
 */
class StartupChecksTest {

    /**
     * This test ends the JavaFX toolkit, so the class holds only this one test.
     */
    @Test
    void startAppliesTheStoredSettingsThenStopsAtTheActivationPane() throws Exception {
        // A temporary data folder keeps the stored settings away from real user data; it is set
        // before the toolkit and AppContext start.
        System.setProperty("smartpedigree.dataDir", Files.createTempDirectory("startup-test").toString());
        FxTestSupport.startToolkit();
        Settings settings = AppContext.getInstance().getSettings();
        settings.setLocale(Locale.GERMANY);
        settings.setSecurityLog(true);
        ProxyConfig proxy = new ProxyConfig();
        proxy.setEnabled(true);
        proxy.setType(ProxyType.HTTP);
        proxy.setHost("127.0.0.1");
        proxy.setPort(3128);
        proxy.setNoProxyHosts("localhost");
        // Set as plain text here; after start the stored value must no longer contain it.
        proxy.setPlainPassword("geheim");
        settings.setProxySettings(proxy);
        assertTrue(LicenseManager.hasNoLicense());
        CompletableFuture<Stage> started = new CompletableFuture<>();
        // start runs on the FX thread; the stage is read from the future only after the activation
        // pane is closed.
        Platform.runLater(() -> {
            Stage stage = new Stage();
            new StammbaumApp().start(stage);
            started.complete(stage);
        });
        // All three waits share this 20-second deadline.
        long end = System.currentTimeMillis() + 20_000;
        while (FxTestSupport.onFx(() -> activationPane() == null)) {
            assertTrue(System.currentTimeMillis() < end, "no activation pane");
            Thread.sleep(50);
        }
        // behind the showing gate: everything before it is in force
        assertEquals(Locale.GERMANY, Locale.getDefault());
        // The proxy is in force as JVM system properties, for both http and https.
        assertEquals("127.0.0.1", System.getProperty("http.proxyHost"));
        assertEquals("3128", System.getProperty("https.proxyPort"));
        assertFalse(proxy.getPlainPassword().contains("geheim"), "the stored password is encrypted");
        assertTrue(SecurityLog.isEnabled());
        assertNotNull(Thread.getDefaultUncaughtExceptionHandler());
        // The handler is called directly with a made-up exception, so no thread dies; it must show
        // a crash dialog.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("x"));
        while (FxTestSupport.onFx(() -> crashDialog() == null)) {
            assertTrue(System.currentTimeMillis() < end, "the handler shows no crash dialog");
            Thread.sleep(50);
        }
        // crashDialog takes the first showing window with a DialogPane root, so another open
        // dialog would match as well.
        assertEquals(I18n.translate("msg.error.serious_error"), FxTestSupport.onFx(() -> crashDialog().getHeaderText()));
        assertEquals(I18n.translate("label.sys.activation"), FxTestSupport.onFx(() -> activationPane().getTitle()));

        FxTestSupport.runFx(() -> {
            // The crash dialog is hidden first; closing the activation pane without activation
            // then ends start.
            crashDialog().getScene().getWindow().hide();
            activationPane().close();
        });
        Stage stage = started.get(20, TimeUnit.SECONDS);
        // The gate stops before a scene is set on the stage and before the main stage is assigned.
        assertNull(stage.getScene(), "no main window without a licence");
        assertNull(MainWindow.mainStage);
    }

    /**
     * Only a showing pane counts, so a closed one is not found again.
     */
    private static ActivationPane activationPane() {
        return (ActivationPane) Window.getWindows().stream().filter(ActivationPane.class::isInstance)
                .filter(Window::isShowing).findFirst().orElse(null);
    }

    private static DialogPane crashDialog() {
        return Window.getWindows().stream().filter(Window::isShowing).map(w -> w.getScene().getRoot())
                .filter(DialogPane.class::isInstance).map(DialogPane.class::cast).findFirst().orElse(null);
    }
}
