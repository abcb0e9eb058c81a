/*
 * Runs periodic licence checks on one daemon thread shared by both schedules. startHeartbeat picks
 * a five-minute cycle for floating licences and an hourly cycle otherwise; both update the shared
 * heartbeatCount and hand the server check to LicenseValidator.validateInBackground. stopHeartbeat
 * shuts the executor down for good, so a later startHeartbeat call would be rejected by it.
 */
package de.cydalin.stammbaum.controller.license;

import de.cydalin.stammbaum.controller.I18n;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.stage.Stage;

/**
 * Ruft regelmäßig die Validierung auf.
 */
public class HeartbeatScheduler {
    /**
     * A daemon thread, so pending checks never keep the JVM running on their own.
     */
    private static final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            });

    /**
     * Read and written only by the single scheduler thread, counting runs since the last reset.
     */
    private static int heartbeatCount = 0;

    /**
     * Starts den Hintergrunddienst für die Lizenzprüfung.
     *
     * @param stage Bezugsfenster für dieses Feature
     */
    public static void startHeartbeat(final Stage stage) {
        if (LicenseManager.isFloating()) {
            scheduleFrequentCheck(stage);
        } else {
            scheduleHourlyCheck(stage);
        }
    }

    /**
     * Startet eine stündliche Prüfung der Lizenz.
     *
     * @param stage Bezugsfenster für dieses Feature
     */
    private static void scheduleHourlyCheck(final Stage stage) {
        scheduler.scheduleAtFixedRate(() -> {
            try {
                heartbeatCount++;
                LicenseManager.touchLastRun();
                // With a valid offline lease the server is asked only every 12th hour: runs 1 to
                // 11 just touch the last-run time and run 12 validates. An expired lease forces a
                // check every hour and resets the count.
                if (heartbeatCount >= 12 || !LicenseManager.isLeaseValidNow()) {
                    LicenseValidator.validateInBackground(LicenseManager.getLicenseType(), stage);
                    heartbeatCount = 0;
                }
            } catch (Exception ex) {
                System.err.println(I18n.translate("msg.error.license_heartbeat", ex.getMessage()));
            }
        }, 1, 1, TimeUnit.HOURS);
    }

    /**
     * Startet alle 5 Minuten eine Prüfung der Lizenz.
     *
     * @param stage Bezugsfenster für dieses Feature
     */
    private static void scheduleFrequentCheck(final Stage stage) {
        scheduler.scheduleAtFixedRate(() -> {
            try {
                heartbeatCount++;
                // Floating licences are validated on every run, while the last-run time is touched
                // only every 12th run, which is once an hour at five-minute intervals.
                LicenseValidator.validateInBackground(LicenseManager.getLicenseType(), stage);

                if (heartbeatCount >= 12) {
                    LicenseManager.touchLastRun();
                    heartbeatCount = 0;
                }
            } catch (Exception ex) {
                System.err.println(I18n.translate("msg.error.license_heartbeat", ex.getMessage()));
            }
        }, 5, 5, TimeUnit.MINUTES);
    }

    /**
     * Stoppt den Hintergrunddienst für die Lizenzprüfung.
     */
    public static void stopHeartbeat() {
        if (!scheduler.isShutdown()) {
            scheduler.shutdownNow();
        }
    }
}
