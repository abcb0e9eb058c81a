/*
 * Tests the Help menu update check and UpdateService.applyUpdate. A local update server process is
 * started through StandIn.start and serves zip packages from a temporary folder. pack builds each
 * package with a SHA-256 file list signed by an Ed25519 key made for this run. The public half of
 * that key is written as a PEM file at UpdateVerifier.TRUSTED_KEY_RESOURCE inside the test classes
 * folder. checkNow fires the menu item and waitForDialog polls the open windows for a DialogPane;
 * the tests close each dialog with closeDialog before the next step. The last test runs
 * ApplyUpdate in a separate JVM and reads its logs.
 */
package de.cydalin.stammbaum.controller;

import static de.cydalin.stammbaum.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.cydalin.stammbaum.FxTestSupport;
import de.cydalin.stammbaum.StandIn;
import de.cydalin.stammbaum.gui.fx.menu.HelpMenu;
import de.cydalin.stammbaum.gui.fx.pane.stage.AboutWindow;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextArea;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 47, Help › Check for updates against the stand-in update server (stubs/UpdateServerStub.java),
 * and applyUpdate up to the launch of the separate updater program. Packages are signed with a key
 * made for this run; its public half is placed where the program looks for the vendor key (the
 * classpath resource /security/update-signing-key.pub, here in the test classes) and removed again.
 */
class UpdateServiceTest {

    /**
     * The running platform decides which packages count as being for this machine. OTHER is "mac"
     * when running on Linux and "linux" on any other platform.
     */
    private static final String HERE = UpdateVerifier.currentPlatform();
    private static final String OTHER = HERE.equals("linux") ? "mac" : "linux";
    /**
     * These are the contents of every package. The "java" entry is a shell script that writes its
     * arguments to updater-args.txt relative to its working directory; the last test reads that
     * file to see how the updater was launched.
     */
    private static final Map<String, byte[]> FILES = Map.of(
            "runtime/bin/java", "#!/bin/sh\necho \"$@\" > updater-args.txt\n".getBytes(StandardCharsets.UTF_8),
            "updater/updater.jar", "jar".getBytes(StandardCharsets.UTF_8));

    private static StandIn server;
    private static Path packages;
    private static Path trustedKeyFile;
    private static KeyPair vendor;
    @TempDir
    Path dir;

    @BeforeAll
    static void startStandIn() throws Exception {
        // A fresh vendor key is made for each run. The X.509 encoding of its public half is
        // Base64-encoded between PEM header and footer lines.
        vendor = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        Path testClasses = Path.of(UpdateServiceTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // The resource path begins with '/'. It is cut off so that resolve() treats it as relative
        // to the classes folder and not as an absolute path.
        trustedKeyFile = testClasses.resolve(UpdateVerifier.TRUSTED_KEY_RESOURCE.substring(1));
        Files.createDirectories(trustedKeyFile.getParent());
        Files.writeString(trustedKeyFile, "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getEncoder().encodeToString(vendor.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----\n");

        packages = Files.createTempDirectory("update-packages");
        // The server's URL is published through the smartpedigree.updateServer property before the
        // toolkit starts.
        server = StandIn.start("UpdateServerStub.java", packages.toString(), "0");
        System.setProperty("smartpedigree.updateServer", server.url());
        FxTestSupport.startToolkit();
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        // Files.deleteIfExists removes the packages folder only when it is empty. The first test
        // deletes every zip it adds there.
        server.process().destroy();
        Files.deleteIfExists(trustedKeyFile);
        Files.deleteIfExists(packages);
    }

    @Test
    void checkOffersOnlyANewerPackageForThisPlatform() throws Exception {
        String current = AboutWindow.getAppVersion();
        // Three packages are offered: 98.0.0 and 99.0.0 for this platform, and 100.0.0 for the
        // other one. The offer must name 99.0.0, the highest version for this platform; 100.0.0 is
        // ignored.
        pack(packages.resolve("a.zip"), vendor.getPrivate(), HERE, "98.0.0");
        pack(packages.resolve("b.zip"), vendor.getPrivate(), HERE, "99.0.0");
        pack(packages.resolve("c.zip"), vendor.getPrivate(), OTHER, "100.0.0");
        DialogPane offer = checkNow();
        assertEquals(I18n.translate("msg.info.update_available", "99.0.0"), onFx(offer::getHeaderText));
        closeDialog();

        // not newer: the running version itself
        for (String name : List.of("a.zip", "b.zip")) {
            Files.delete(packages.resolve(name));
        }
        // Now only c.zip (for the other platform) and d.zip (with the running version) are
        // present, so the check must report that the program is up to date.
        pack(packages.resolve("d.zip"), vendor.getPrivate(), HERE, current);
        assertEquals(I18n.translate("msg.info.is_latest"), onFx(checkNow()::getContentText));
        closeDialog();

        // no package for this platform: the server answers 404, reported as a failed check
        Files.delete(packages.resolve("d.zip"));
        // With only c.zip left, nothing matches this platform. The server's 404 status shows up in
        // the dialog text.
        assertTrue(textOf(checkNow()).contains("404"));
        closeDialog();
        Files.delete(packages.resolve("c.zip"));
    }

    @Test
    void packagesThatAreNotTrustedNewerOrForThisPlatformAreRefused() throws Exception {
        // The test is skipped when UpdateService reports that the program folder cannot be
        // written.
        assumeTrue(UpdateService.isAppDirWritable(), "the program folder is read-only here");
        KeyPair stranger = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        // Each package fails for one reason: the wrong signer, the other platform, or a version
        // equal to the running one. Each is mapped to the text expected both in the dialog and in
        // the newest security log line.
        Map<Path, String> refusals = Map.of(
                pack(dir.resolve("foreign.zip"), stranger.getPrivate(), HERE, "99.0.0"), I18n.translate("msg.update.verify.signature_invalid"),
                pack(dir.resolve("other.zip"), vendor.getPrivate(), OTHER, "99.0.0"), "Paket für " + OTHER,
                pack(dir.resolve("same.zip"), vendor.getPrivate(), HERE, AboutWindow.getAppVersion()), "ist nicht neuer als");
        for (Map.Entry<Path, String> refusal : refusals.entrySet()) {
            File downloaded = refusal.getKey().toFile();
            // applyUpdate is posted to the FX thread while this thread polls for the dialog it
            // opens.
            Platform.runLater(() -> UpdateService.applyUpdate(downloaded));
            String shown = textOf(waitForDialog());
            closeDialog();
            assertTrue(shown.contains(refusal.getValue()), shown);
            assertFalse(downloaded.exists(), "a refused package is deleted");
            // reduce keeps the second element of every pair, so it yields the log's last line.
            // Only the refusal just made is checked.
            String logged = SecurityLog.readLog().strip().lines().reduce((a, b) -> b).orElse("");
            assertTrue(logged.contains("UPDATE  Update-Paket abgewiesen: ") && logged.contains(refusal.getValue()), logged);
        }
    }

    @Test
    void verifiedPackageStartsTheUpdaterAndTheProgramEnds() throws Exception {
        assumeTrue(UpdateService.isAppDirWritable(), "the program folder is read-only here");
        assumeTrue(!HERE.equals("windows"), "the stand-in updater runtime is a shell script");
        // The zip name carries the version. The data folder gets its own security log, which is
        // read below.
        Path zip = pack(dir.resolve("SMART-Pedigree-99.0.0.zip"), vendor.getPrivate(), HERE, "99.0.0");
        Path data = Files.createDirectories(dir.resolve("data"));
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // The child JVM gets the same classpath and the data folder as a system property. Its
        // stdout and stderr both go to program.log, whose content becomes the failure message if
        // the exit code is not 0.
        Process program = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "-Dsmartpedigree.dataDir=" + data, ApplyUpdate.class.getName(), zip.toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("program.log").toFile()).start();
        // The test fails if the child has not ended within 30 seconds.
        assertTrue(program.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, program.exitValue(), Files.readString(dir.resolve("program.log")));

        // the updater (here a script standing in for runtime/bin/java) was started with the package
        String log = Files.readString(data.resolve(SecurityLog.FILE_NAME));
        assertTrue(log.contains("Update-Paket geprüft (Signatur gültig), Version 99.0.0"), log);
        assertTrue(log.contains("Updater gestartet"), log);
        // The regex keeps the folder before "/updater.jar" in the launch line. For example, "...
        // -jar /tmp/x/updater.jar ..." gives "/tmp/x".
        String launch = Files.readString(dir.resolve("program.log")).lines()
                .filter(l -> l.startsWith("Starte frischen Updater: ")).findFirst().orElseThrow();
        Path tempDir = Path.of(launch.replaceAll(".*-jar (\\S+)/updater\\.jar.*", "$1"));
        Path args = tempDir.resolve("updater-args.txt");
        // The script runs as its own process, so its arguments file may appear only after the
        // program has ended. The test waits up to 5 seconds for it.
        long end = System.currentTimeMillis() + 5_000;
        while (!Files.exists(args) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The expected order is: the jar, --pid with the ended program's pid, --zip with
        // update.zip in the same folder, --target with the application directory, then --token.
        // The token's value is not compared. The line must end with the launcher name.
        String expected = "-jar " + tempDir.resolve("updater.jar") + " --pid " + program.pid() + " --zip "
                + tempDir.resolve("update.zip") + " --target " + UpdateService.getAppDirectory() + " --token ";
        assertTrue(Files.readString(args).startsWith(expected), Files.readString(args));
        assertTrue(Files.readString(args).strip().endsWith("--launcher SMART-Pedigree"));
        // The reverse sort puts children before their parents, so each folder is already empty
        // when it is deleted.
        try (var files = Files.walk(tempDir)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    /** The program side of the last test, run in its own JVM because applyUpdate ends with System.exit. */
    public static class ApplyUpdate {
        public static void main(String[] args) {
            // args[0] is the path of the package to apply.
            UpdateService.applyUpdate(new File(args[0]));
        }
    }

    // ---------------------------------------------------------------------------------------

    /** Help › Check for updates now, as the user fires it; returns the dialog that answers. */
    private static DialogPane checkNow() throws Exception {
        // The menu is built on the FX thread. Its update item is found by the id made of the class
        // name plus "#update" and fired through runLater, so this thread is free to poll.
        HelpMenu menu = onFx(() -> new HelpMenu(null));
        Platform.runLater(() -> menu.getItems().stream()
                .filter(i -> (HelpMenu.class.getName() + "#update").equals(i.getId())).findFirst().orElseThrow().fire());
        return waitForDialog();
    }

    private static DialogPane waitForDialog() throws Exception {
        // The check and its dialog arrive asynchronously, so the test polls every 20 ms for up to
        // 15 seconds.
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            DialogPane pane = onFx(UpdateServiceTest::openDialog);
            if (pane != null) {
                return pane;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no dialog");
    }

    private static DialogPane openDialog() {
        // Returns the first showing window whose scene root is a DialogPane, or null if there is
        // none. It reads the window list, so callers run it on the FX thread.
        return Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene() != null
                        && w.getScene().getRoot() instanceof DialogPane)
                .map(w -> (DialogPane) w.getScene().getRoot()).findFirst().orElse(null);
    }

    private static String textOf(DialogPane pane) throws Exception {
        // The dialog's text can sit in a TextArea set as its content. When it does not, the
        // content text is used instead.
        return onFx(() -> pane.getContent() instanceof TextArea area ? area.getText() : pane.getContentText());
    }

    private static void closeDialog() throws Exception {
        onFx(() -> {
            // The dialog's window is hidden directly. The lambda returns null only because onFx
            // needs a return value.
            openDialog().getScene().getWindow().hide();
            return null;
        });
    }

    /** An update package as UpdateVerifier reads it: files, signed manifest, under one root folder. */
    private Path pack(Path zip, PrivateKey signer, String platform, String version) throws Exception {
        // The file list maps each path to the lowercase hex SHA-256 of its bytes, with no comma
        // before the first entry. The manifest has the form
        // {"platform":…,"version":…,"files":{…}}.
        StringBuilder listed = new StringBuilder();
        for (Map.Entry<String, byte[]> file : FILES.entrySet()) {
            listed.append(listed.isEmpty() ? "" : ",").append('"').append(file.getKey()).append("\":\"")
                    .append(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(file.getValue()))).append('"');
        }
        byte[] manifest = ("{\"platform\":\"" + platform + "\",\"version\":\"" + version + "\",\"files\":{" + listed + "}}")
                .getBytes(StandardCharsets.UTF_8);
        // The signature covers exactly the manifest bytes. It is stored Base64-encoded beside the
        // manifest.
        Signature signature = Signature.getInstance("Ed25519");
        signature.initSign(signer);
        signature.update(manifest);
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (Map.Entry<String, byte[]> file : FILES.entrySet()) {
                // Every entry sits under the same root folder, including the manifest and the
                // signature.
                out.putNextEntry(new ZipEntry("SMART-Pedigree/" + file.getKey()));
                out.write(file.getValue());
            }
            out.putNextEntry(new ZipEntry("SMART-Pedigree/update-manifest.json"));
            out.write(manifest);
            out.putNextEntry(new ZipEntry("SMART-Pedigree/update-manifest.sig"));
            out.write(Base64.getEncoder().encode(signature.sign()));
        }
        return zip;
    }
}
