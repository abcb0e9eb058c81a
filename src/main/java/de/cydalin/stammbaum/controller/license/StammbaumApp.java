package de.cydalin.stammbaum.controller.license;

import de.cydalin.stammbaum.brickbuilder.LexiconBuilder;
import de.cydalin.stammbaum.controller.AppContext;
import de.cydalin.stammbaum.controller.ErrorDialog;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.ProxyConfigurer;
import de.cydalin.stammbaum.controller.SecurityLog;
import de.cydalin.stammbaum.controller.UpdateService;
import de.cydalin.stammbaum.data.model.options.Settings;
import de.cydalin.stammbaum.gui.fx.ActivationPane;
import de.cydalin.stammbaum.gui.fx.MainWindow;

import java.time.LocalDate;
import java.util.List;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * Die JavaFX-Anwendung: stellt Einstellungen, Sprache, Proxy und Fehlerbehandlung ein, prüft die
 * Lizenz und startet dahinter das Hauptfenster. Gestartet wird sie über {@link Launcher}.
 */
public class StammbaumApp extends Application {

    /** Öffnet Links im Browser (Hilfe, Changelog, Über-Fenster, Einstellungen). */
    public static HostServices hostServices;

    @Override
    public void start(Stage stage) {
        // This is set before anything else, because later dialogs such as the version notice open
        // links through this static field.
        hostServices = getHostServices();

        Settings settings = AppContext.getInstance().getSettings();
        // The locale is set before any I18n.translate call below, including the texts of the
        // license prompts.
        I18n.setLocale(settings.getLocale());
        LexiconBuilder.rebuild();
        ProxyConfigurer.applyStoredProxy();
        // This is installed before the license gate, so errors in activation dialogs reach the
        // fatal-error dialog. The catch after MainWindow.start also calls this handler.
        Thread.setDefaultUncaughtExceptionHandler(ErrorDialog::showFatalError);
        SecurityLog.setEnabled(settings.isSecurityLog());

        // On failure the program exits before any main window is built, and the return keeps the
        // update check and announcements from running.
        if (!passLicenseGate(stage)) {
            Platform.exit();
            return;
        }

        try {
            new MainWindow().start(stage, getParameters().getRaw());
        } catch (RuntimeException startupFileError) {
            // eine unlesbare Startdatei meldet der Fehlerdialog; das Programm läuft mit den geöffneten Bäumen weiter
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), startupFileError);
        }
        // The update check runs only after the main window has started or its start-file error has
        // been reported.
        if (settings.isAutoUpdatesCheck()) {
            UpdateService.checkForUpdates(true);
        }
        AnnouncementDialog.showAnnouncementIfDue();
    }

    /** Ohne Lizenz erst die Aktivierung; danach muss die lokale Lizenzdatei die Prüfung bestehen. */
    private static boolean passLicenseGate(Stage stage) {
        if (LicenseManager.hasNoLicense()) {
            new ActivationPane(stage).show(ActivationPane.Status.ACTIVATION,
                    I18n.translate("msg.prompt.enter_license"), List.of());
            // This checks again after the dialog. Still having no license means activation did not
            // complete, so the start ends.
            if (LicenseManager.hasNoLicense()) {
                return false;
            }
        }
        if (!LicenseManager.verifyLocal(stage)) {
            return false;
        }
        // abgelaufene Lizenz: ohne vom Server angenommene Verlängerung endet der Start
        if (LicenseManager.hasNoLicense() || LocalDate.now().isAfter(LocalDate.parse(LicenseManager.readCurrent().serverData.expires))) {
            // isAfter means the expiry day itself still counts as valid. Only the following day
            // ends the start.
            return false;
        }
        // abgelaufene Lease: schreibgeschützt starten, die nächste Prüfung des Heartbeats entscheidet weiter
        if (!LicenseManager.isLeaseValidNow()) {
            LicenseManager.warnReadOnly();
            AppContext.getInstance().updateReadOnly(true, I18n.translate("msg.error.offline_expired"), I18n.translate("msg.info.readonly_offline"));
        }
        return true;
    }
}
