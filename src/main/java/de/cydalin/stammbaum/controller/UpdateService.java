/*
 * Checks a server for a newer release, downloads the chosen package and hands installation to a
 * separate updater process. checkForUpdates fetches version info on a background thread, compares
 * it with the running version and, on the JavaFX thread, offers a download. downloadUpdate saves
 * the package in the background and then offers applyUpdate. applyUpdate copies the package into a
 * temporary folder, verifies signature, platform and version, extracts only the bundled runtime
 * and updater, starts the updater with this process id, the package, the target folder and a
 * token, then exits the application. Writability of the installation folder is checked both before
 * offering the download and before applying.
 */
package de.cydalin.stammbaum.controller;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.cydalin.stammbaum.data.io.AppStorage;
import de.cydalin.stammbaum.data.io.UpdateInfo;
import de.cydalin.stammbaum.gui.fx.MainWindow;
import de.cydalin.stammbaum.gui.fx.controls.DialogSupport;
import de.cydalin.stammbaum.gui.fx.controls.Toast;
import de.cydalin.stammbaum.gui.fx.pane.stage.AboutWindow;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class UpdateService {

    /**
     * Orders version strings by numeric major, minor and patch parts, then ranks a pre-release
     * below the final release with the same numbers.
     */
    private static final Comparator<String> VERSION_COMPARATOR = UpdateService::compareVersions;

    /**
     * Passed to the updater after --token and masked when the command is printed.
     */
    private static final String UPDATER_TOKEN = "UPDATER_TOKEN_PLACEHOLDER";

    /**
     * Runs the check off the JavaFX thread because the HTTP request blocks; all dialogs go through
     * Platform.runLater. With automatic set, an up-to-date result and a failure stay silent apart
     * from the log entry.
     */
    public static void checkForUpdates(boolean automatic) {
        new Thread(() -> {
            try {
                // Informationen zur neuesten Version vom Server
                UpdateInfo latest = fetchLatestInfo();

                // UI Aktualisierungen auf dem UI-Thread
                Platform.runLater(() -> {
                    String currentVer = AboutWindow.getAppVersion();
                    // compareVersions yields -1, 0 or 1, so a value of 1 or more means the server
                    // version is newer.
                    int comparison = VERSION_COMPARATOR.compare(latest.getVersion(), currentVer);

                    // Neues Update - Verzeichnis nicht beschreibbar
                    if (comparison >= 1 && !isAppDirWritable()) {
                        DialogSupport.showTextAlertOnMainWindow(I18n.translate("msg.info.update_available_alt"),
                                I18n.translate("msg.info.update_available", latest.getVersion()), I18n.translate("msg.warn.update_readonly", getAppDirectory()), Alert.AlertType.INFORMATION);
                    }
                    // Neues Update - Download starten
                    else if (comparison >= 1) {
                        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                        alert.setTitle(I18n.translate("msg.info.update_available_alt"));
                        alert.initOwner(MainWindow.mainStage);
                        alert.setHeaderText(I18n.translate("msg.info.update_available", latest.getVersion()));
                        String content = I18n.translate("msg.ask.download_update");
                        // A non-blank description from the server is put above the download
                        // question, separated by a blank line.
                        if (latest.getDescription() != null && !latest.getDescription().isBlank()) {
                            content = latest.getDescription() + "\n\n" + content;
                        }
                        alert.setContentText(content);
                        alert.getDialogPane().setPrefWidth(420);
                        alert.setOnShown(windowEvent -> {
                            Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
                            stage.getIcons().add(MainWindow.logo);
                            DialogSupport.fitStageToScreen(stage);
                        });
                        alert.showAndWait().ifPresent(response -> {
                            // Only the OK button starts the download; closing or cancelling leaves
                            // everything unchanged.
                            if (response.getButtonData() == ButtonBar.ButtonData.OK_DONE) {
                                downloadUpdate(latest);
                            }
                        });
                    }
                    // Kein neues Update - letzte Version ist die gleiche
                    else {
                        // Nur Benutzeraktion auch eine Antwort erzeugen
                        // (Als InformationBox)
                        if (!automatic) {
                            // Keine neue Version
                            Alert infoAlert = new Alert(Alert.AlertType.INFORMATION);
                            infoAlert.setTitle(I18n.translate("action.check.update")); // Eigener Titel
                            infoAlert.setHeaderText(null); // Kein Header nötig
                            infoAlert.initOwner(MainWindow.mainStage);
                            infoAlert.setContentText(I18n.translate("msg.info.is_latest"));
                            infoAlert.setOnShown(windowEvent -> {
                                            Stage stage = (Stage) infoAlert.getDialogPane().getScene().getWindow();
                                            stage.getIcons().add(MainWindow.logo);
                                    });
                            infoAlert.showAndWait();
                        }
                    }
                });

            } catch (Exception e) {
                // Only the exception's class name goes into the log. The message is shown only for
                // a manual check, falling back to toString when there is no message.
                SecurityLog.log(SecurityLog.Area.UPDATE, "Update-Prüfung fehlgeschlagen: " + e.getClass().getSimpleName());
                if (!automatic) {
                    Platform.runLater(() -> {
                        Alert errAlert = new Alert(Alert.AlertType.ERROR);
                        errAlert.setTitle(I18n.translate("msg.error.general"));
                        errAlert.initOwner(MainWindow.mainStage);
                        errAlert.setHeaderText(null);
                        errAlert.setContentText(I18n.translate("msg.error.update_check",
                                java.util.Objects.requireNonNullElse(e.getMessage(), e.toString())));
                        DialogSupport.installContentFallback(errAlert);
                        errAlert.setOnShown(windowEvent -> {
                            Stage stage = (Stage) errAlert.getDialogPane().getScene().getWindow();
                            stage.getIcons().add(MainWindow.logo);
                        });
                        errAlert.showAndWait();
                    });
                }
            }
        }).start();
    }

    /**
     * Called from a dialog callback on the JavaFX thread, where the save chooser must open; it
     * starts in the data directory with the package title as file name. The transfer then runs on
     * its own thread and overwrites an existing file of the chosen name.
     */
    private static void downloadUpdate(UpdateInfo info) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setInitialFileName(info.getTitle());
        fileChooser.setInitialDirectory(AppStorage.getDataDirectory().toFile());
        File file = fileChooser.showSaveDialog(null);
        if (file == null) {
            return; // User canceled
        }

        Toast.showToast(MainWindow.mainStage, I18n.translate("msg.info.downloading_bg"));

        new Thread(() -> {
            try (InputStream in = new URI(info.getDownloadLink()).toURL().openStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);

                Platform.runLater(() -> {
                    Alert rdyAlert = new Alert(Alert.AlertType.CONFIRMATION);
                    rdyAlert.setTitle(I18n.translate("msg.info.download_finished"));
                    rdyAlert.initOwner(MainWindow.mainStage);
                    rdyAlert.setHeaderText(I18n.translate("msg.confirm.apply_update"));
                    rdyAlert.setContentText(I18n.translate("msg.info.download_success", file.getAbsolutePath()));
                    rdyAlert.setOnShown(windowEvent -> {
                            Stage stage = (Stage) rdyAlert.getDialogPane().getScene().getWindow();
                            stage.getIcons().add(MainWindow.logo);
                        });
                    // Only an OK answer applies the update; otherwise the downloaded file stays
                    // where the user saved it.
                    rdyAlert.showAndWait().ifPresent(response -> {
                        if (response.equals(ButtonType.OK))
                            applyUpdate(file);
                    });
                });
            } catch (Exception e) {
                // Any failure, including an unparsable link, is reported with the exception
                // message.
                Platform.runLater(() -> DialogSupport.showTextAlertOnMainWindow(
                        I18n.translate("msg.error.download"),
                        null,
                        I18n.translate("msg.error.download", e.getMessage()),
                        Alert.AlertType.ERROR
                ));
            }
        }).start();
    }

    /**
     * Picks the endpoint slug from the os.name property: names containing mac get the mac slug,
     * and names containing nix, nux or aix get the Linux slug. A 200 response is mapped onto
     * UpdateInfo with Jackson, any other status throws, and transport errors propagate to the
     * caller.
     */
    private static UpdateInfo fetchLatestInfo() throws Exception {
        // SlugUrl ermitteln und GET-API Objekt bauen
        String os = System.getProperty("os.name").toLowerCase();
        // Windows is the fallback: any OS name that matches neither the mac nor the Unix-like
        // checks below uses this slug.
        // Server address: system property smartpedigree.updateServer (e.g. the stand-in in stubs/), ending in "/"
        String server = System.getProperty("smartpedigree.updateServer", "https://updates.example/");
        String apiUrl = server + "wp-json/sdm/v1/version-by-slug/stammbaum-zip"; // Default: Windows
        if (os.contains("mac")) apiUrl = server + "wp-json/sdm/v1/version-by-slug/stammbaum-zip-mac";
        else if (os.contains("nix") || os.contains("nux") || os.contains("aix"))
            apiUrl = server + "wp-json/sdm/v1/version-by-slug/stammbaum-zip-linux";

        // Update informationen vom Server holen und später verarbeiten
        try (HttpClient client = HttpClient.newBuilder().authenticator(ProxyConfigurer.PROXY_AUTHENTICATOR).build()) {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(apiUrl))
                    .GET()
                    .build();

            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() == 200)
                return new ObjectMapper().readValue(response.body(), UpdateInfo.class);
            else
                throw new RuntimeException("API Error: " + response.statusCode());
        }
    }

    /**
     * Must run on the JavaFX thread since it shows dialogs. On success it never returns, because
     * the JVM exits after starting the updater.
     */
    public static void applyUpdate(File packageFile) {
        if (!isAppDirWritable()) {
            SecurityLog.log(SecurityLog.Area.UPDATE, "Update nicht gestartet: Programmordner schreibgeschützt");
            DialogSupport.showTextAlertOnMainWindow(
                    I18n.translate("msg.info.update_available_alt"),
                    null,
                    I18n.translate("msg.warn.update_readonly", getAppDirectory()),
                    Alert.AlertType.WARNING);
            return;
        }

        try {
            Path appDir = getAppDirectory();
            // The package is copied rather than moved, so the user's downloaded file stays in
            // place unless verification rejects it.
            Path tempDir = Files.createTempDirectory("sp_update_fresh");

            // ZIP in temp_dir kopieren
            Path zipPath = tempDir.resolve("update.zip");
            Files.copy(packageFile.toPath(), zipPath);

            // Paket prüfen bevor irgendetwas startet (Signatur + Anti-Downgrade).
            // Ein manipuliertes Paket wird nicht installiert.
            try {
                verifyPackage(zipPath);
            } catch (UpdateVerifier.VerificationException | GeneralSecurityException verifyError) {
                System.err.println("Update abgelehnt: " + verifyError.getMessage());
                SecurityLog.log(SecurityLog.Area.UPDATE, "Update-Paket abgewiesen: " + verifyError.getMessage());
                // Deleting the temp folder succeeds here because the copied package was its only
                // content. The user's downloaded file is deleted too, so a rejected package is not
                // kept.
                Files.deleteIfExists(zipPath);
                Files.deleteIfExists(tempDir);
                Files.deleteIfExists(packageFile.toPath());
                DialogSupport.showTextAlertOnMainWindow(
                        I18n.translate("msg.error.update_verification_title"),
                        null,
                        I18n.translate("msg.error.update_verification", verifyError.getMessage()),
                        Alert.AlertType.ERROR);
                return;
            }

            System.out.println(I18n.translate("msg.info.extracting_update"));
            try (ZipInputStream zipIn = new ZipInputStream(Files.newInputStream(zipPath))) {
                ZipEntry entry;
                while ((entry = zipIn.getNextEntry()) != null) {
                    String entryName = entry.getName();
                    // Root Ordner überspringen
                    if (entryName.contains("/")) entryName = entryName.substring(entryName.indexOf("/") + 1);
                    // The root folder entry itself becomes empty after stripping and is skipped.
                    if (entryName.isEmpty()) continue;

                    // Nur folgende Pfade können zu tempDir kopiert werden: runtime, updater.jar
                    if (entryName.startsWith("runtime/")) {
                        extractEntry(zipIn, entry, tempDir.resolve(entryName));
                    } else if (entryName.startsWith("updater/")) {
                        // Any entry under updater/ is written to the fixed name updater.jar in the
                        // temp folder, whatever its own name; everything outside runtime/ and
                        // updater/ is ignored.
                        extractEntry(zipIn, entry, tempDir.resolve("updater.jar"));
                    }
                }
            }

            // Abhängig vom Betrieb-System sollte die richtige Java Dateiendung geladen werden
            String javaBin = System.getProperty("os.name").toLowerCase().contains("win") ? "bin/java.exe" : "bin/java";
            Path runPath = tempDir.resolve("runtime").resolve(javaBin);
            Path uPath = tempDir.resolve("updater.jar");
            // Both files must exist after extraction. A missing one ends in the RuntimeException
            // below, and the application keeps running.
            if (!Files.exists(runPath)) throw new FileNotFoundException("Java nicht gefunden in: " + runPath.toAbsolutePath());
            if (!Files.exists(uPath)) throw new FileNotFoundException("Updater JAR nicht gefunden in: " + uPath.toAbsolutePath());
            // ZIP entries bring no Unix file modes: the runtime's launcher (and the helper it needs to
            // start processes) must be made executable again, or the updater cannot start
            runPath.toFile().setExecutable(true);
            tempDir.resolve("runtime").resolve("lib").resolve("jspawnhelper").toFile().setExecutable(true);

            // Name of the launcher the updater is told to start, with the .exe suffix only when
            // os.name contains win.
            String appExeName = "SMART-Pedigree" + (System.getProperty("os.name").toLowerCase().contains("win") ? ".exe" : "");
            List<String> command = new ArrayList<>();
            // WICHTIG: Wir nutzen den absoluten Pfad zur entpackten Runtime
            command.add(runPath.toAbsolutePath().toString());
            command.add("-jar");
            command.add(uPath.toAbsolutePath().toString());
            command.add("--pid");
            // Passes this JVM's process id; this process exits right after the updater starts.
            command.add(String.valueOf(ProcessHandle.current().pid()));
            command.add("--zip");
            command.add(zipPath.toAbsolutePath().toString());
            command.add("--target");
            command.add(appDir.toAbsolutePath().toString());
            command.add("--token");
            command.add(UPDATER_TOKEN);
            command.add("--launcher");
            command.add(appExeName);

            // Token nicht in der Ausgabe zeigen
            List<String> loggedCommand = new ArrayList<>(command);
            // Replaces the argument right after --token, so the printed command never contains the
            // token value.
            loggedCommand.set(loggedCommand.indexOf("--token") + 1, "***");
            System.out.println("Starte frischen Updater: " + String.join(" ", loggedCommand));

            ProcessBuilder pb = new ProcessBuilder(command);
            // The updater runs with the temp folder as working directory and shares this process's
            // console streams.
            pb.directory(tempDir.toFile());
            pb.inheritIO();

            // PATH MANIPULATION: Wir fügen das 'bin' Verzeichnis der entpackten Runtime
            // an den Anfang der PATH-Liste, damit auch interne Aufrufe des Updaters
            // zuerst die neue Java-Version nutzen.
            Map<String, String> environment = pb.environment();
            String binPath = runPath.getParent().toAbsolutePath().toString(); // Pfad zum 'bin' Ordner
            String currentPath = System.getenv("PATH");
            environment.put("PATH", binPath + File.pathSeparator + currentPath);

            System.out.println("Kommando wird mit priorisiertem PATH ausgeführt: " + binPath);
            pb.start();

            SecurityLog.log(SecurityLog.Area.UPDATE, "Updater gestartet, Programm wird beendet");
            // The exit follows the start directly, without waiting for the updater, so only the
            // updater keeps running.
            System.exit(0); // Die App schließt sich nun vollständig
        } catch (Exception e) {
            // Any I/O or process failure is wrapped with the exception text and thrown to the
            // caller, the dialog callback.
            throw new RuntimeException("Update-Start fehlgeschlagen: " + e);
        }
    }

    /**
     * Vertraut dem Paket nur, wenn die Signatur gültig ist, die Plattform passt
     * und die Version tatsächlich neuer als die installierte ist (kein Downgrade).
     */
    private static void verifyPackage(Path zipPath) throws IOException, GeneralSecurityException, UpdateVerifier.VerificationException {
        // UpdateVerifier.verify checks the signature and returns the manifest; its exceptions
        // propagate to applyUpdate, which then rejects the package.
        UpdateVerifier.Manifest manifest = UpdateVerifier.verify(zipPath);

        if (!manifest.platform().equals(UpdateVerifier.currentPlatform())) {
            throw new UpdateVerifier.VerificationException(
                    "Paket für " + manifest.platform() + ", nicht für " + UpdateVerifier.currentPlatform());
        }
        // Equal versions are refused too: a 1.2.0 package against installed 1.2.0 gives 0 and is
        // rejected, while 1.2.0 against installed 1.2.0-SNAPSHOT gives 1 and passes.
        if (VERSION_COMPARATOR.compare(manifest.version(), AboutWindow.getAppVersion()) <= 0) {
            throw new UpdateVerifier.VerificationException(
                    "Version " + manifest.version() + " ist nicht neuer als " + AboutWindow.getAppVersion());
        }

        SecurityLog.log(SecurityLog.Area.UPDATE, "Update-Paket geprüft (Signatur gültig), Version " + manifest.version());
    }

    /**
     * For a file entry, Files.copy reads the zip stream only up to the end of the current entry,
     * so the loop can continue with getNextEntry. Parent folders are created first because a file
     * entry may come without its folder entry.
     */
    private static void extractEntry(ZipInputStream zin, ZipEntry entry, Path target) throws IOException {
        if (entry.isDirectory()) {
            Files.createDirectories(target);
        } else {
            Files.createDirectories(target.getParent());
            Files.copy(zin, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Numeric parts decide first; for example, 1.10.0 against 1.9.3 gives 1 at the minor part.
     * Only when all three match does the pre-release rule apply: a hyphen anywhere marks a
     * pre-release, while a plus suffix such as 1.2.0+build5 counts as final.
     */
    static int compareVersions(String v1, String v2) {
        int[] p1 = parseVersion(v1);
        int[] p2 = parseVersion(v2);
        for (int i = 0; i < 3; i++) {
            if (p1[i] != p2[i]) return Integer.compare(p1[i], p2[i]);
        }
        // Rein numerisch gleich: Pre-Release ("-SNAPSHOT", "-rc.1") ist älter
        // als die zugehörige finale Version ("1.2.0" > "1.2.0-SNAPSHOT").
        boolean preRelease1 = v1.contains("-");
        boolean preRelease2 = v2.contains("-");
        // Comparing the negated flags ranks final above pre-release: final against pre-release
        // gives compare(true, false) = 1, and two finals or two pre-releases give 0.
        return Boolean.compare(!preRelease1, !preRelease2);
    }

    private static int[] parseVersion(String version) {
        // Nur der numerische Kern wird verglichen; Suffixe wie "-SNAPSHOT"
        // oder "+build5" bleiben außen vor.
        String core = version.split("-", 2)[0].trim();
        String[] split = core.split("\\.");
        int[] numbers = new int[3];
        for (int i = 0; i < Math.min(3, split.length); i++) {
            // Keeps only the leading digits of each part, so 0b becomes 0 and a part starting with
            // a non-digit, such as v1, becomes 0. A digit run too large for int makes parseInt
            // throw NumberFormatException.
            String numOnly = split[i].replaceAll("\\D.*", "");
            numbers[i] = numOnly.isEmpty() ? 0 : Integer.parseInt(numOnly);
        }
        return numbers;
    }

    /**
     * Ein In-App-Update kann nur starten, wenn das Programmverzeichnis
     * beschreibbar ist.
     */
    static boolean isAppDirWritable() {
        return isTreeWritable(getAppDirectory());
    }

    /**
     * Der Updater kopiert die neue Version über das laufende Programm. Es reicht
     * also nicht, dass der Ordner beschreibbar ist — auch die vorhandenen
     * Anwendungs-/Bibliotheksdateien müssen ersetzbar sein. Der {@code data}-Ordner
     * wird dabei nicht geprüft.
     */
    static boolean isTreeWritable(Path root) {
        // A temp-file probe on the root comes first; the walk then needs every regular file
        // outside root/data to be writable. A tree with no such files passes, and any error while
        // walking counts as not writable.
        if (!canWriteTo(root)) {
            return false;
        }
        Path data = root.resolve("data");
        try (Stream<Path> walk = Files.walk(root)) {
            return walk
                    .filter(p -> !p.startsWith(data))
                    .filter(Files::isRegularFile)
                    .allMatch(Files::isWritable);
        } catch (Exception e) {
            return false;
        }
    }

    static boolean canWriteTo(Path dir) {
        try {
            // Creating and deleting a real file tests the actual permission. A missing folder or
            // any other failure returns false.
            Path probe = Files.createTempFile(dir, ".updatetest", ".tmp");
            Files.deleteIfExists(probe);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Uses the folder of the running executable's command path. If the command is unknown or has
     * no parent, the map yields empty and the working directory from user.dir is used.
     */
    public static Path getAppDirectory() {
        // Ordner der laufenden ausführbaren Datei, ersatzweise das Arbeitsverzeichnis
        return ProcessHandle.current().info().command()
                .map(Path::of)
                .map(Path::getParent)
                .orElse(Path.of(System.getProperty("user.dir")));
    }
}
