package de.cydalin.stammbaum.controller.license;

import de.cydalin.stammbaum.controller.SecurityLog;
import de.cydalin.stammbaum.data.io.AppStorage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * Speicherort und Rechte der {@code license.dat}.
 *
 * <p>Bevorzugter Ort ist der geräteweite Lizenz-Ordner (Windows
 * {@code %ProgramData%\SMART-Pedigree}, macOS {@code /Users/Shared/SMART-Pedigree}),
 * angelegt mit Schreibrechten für alle Benutzer. Ist der Ordner nicht nutzbar,
 * unter Linux oder in Server-Umgebungen liegt die Datei im Benutzerordner
 * ({@link AppStorage#getDataDirectory()}).
 */
final class LicenseFileStore {

    private static final String appFolderName = "SMART-Pedigree";
    static final String licenseFileName = "license.dat";

    /** SID S-1-5-32-Users – sprachunabhängig, deckt „alle Benutzer dieses Geräts“ ab. */
    private static final String usersGroupSid = "*S-1-5-32-545";

    private final Path dataDir;
    private final Path sharedDir;
    private final Predicate<Path> fileFilter;

    /**
     * sharedDir may be null, which means there is no device-wide location. fileFilter decides
     * whether an existing file is usable at all.
     */
    LicenseFileStore(final Path dataDir, final Path sharedDir, final Predicate<Path> fileFilter) {
        this.dataDir = dataDir;
        this.sharedDir = sharedDir;
        this.fileFilter = fileFilter;
    }

    static LicenseFileStore createWithFilter(final Predicate<Path> fileFilter) {
        return new LicenseFileStore(AppStorage.getDataDirectory(), findSharedDir().orElse(null), fileFilter);
    }

    /**
     * Geräteweiter Ablageort für dieses System, sofern unter Windows oder macOS verfügbar.
     *
     * @return {@link Optional} {@link Path} des Ablageorts für jedes mögliche System
     */
    static Optional<Path> findSharedDir() {
        final String os = System.getProperty("os.name").toLowerCase();

        // Server environments always use the per-user folder, whatever the operating system.
        if (HardwareId.isServerEnvironment()) {
            return Optional.empty();
        }

        if (os.contains("windows")) {
            final String programData = System.getenv("ProgramData");
            // A missing or blank ProgramData yields no shared location rather than a relative
            // path.
            if (programData == null || programData.isBlank()) {
                return Optional.empty();
            }
            return Optional.of(Paths.get(programData, appFolderName));
        }
        if (os.contains("mac")) {
            return Optional.of(Paths.get("/Users/Shared", appFolderName));
        }
        // Linux and every other system always use the per-user folder.
        return Optional.empty();
    }

    Path getLicensePath() {
        return dataDir.resolve(licenseFileName);
    }

    /**
     * Datei-Ablageort der Geräte-Lizenz für das System.
     *
     * @return {@link Optional} {@link Path} des Ablageorts für jedes mögliche System
     */
    Optional<Path> getSharedLicensePath() {
        return Optional.ofNullable(sharedDir).map(d -> d.resolve(licenseFileName));
    }

    /**
     * Findet die zu verwendende Lizenzdatei: die Benutzer-Datei, außer es gibt eine
     * passende Geräte-Datei und die Benutzer-Datei erfüllt sowohl den Dateifilter
     * als auch {@code allowLocal}.
     *
     * @param allowLocal zusätzliche Bedingung an die Benutzer-Datei, unter der die Geräte-Datei Vorrang hat
     * @return Dateiname, sofern vorhanden, sonst leer
     */
    Optional<Path> findLicenseFile(final Predicate<Path> allowLocal) {
        final Path localFile = getLicensePath();
        final Optional<Path> sharedFile = getSharedLicensePath()
                .filter(Files::isRegularFile)
                .filter(fileFilter);

        if (Files.exists(localFile)) {
            // The shared file wins only if it exists and passes the filter, and the local file
            // passes both the filter and allowLocal. Example: local file present but rejected by
            // the filter gives the local file back, even with a usable shared file.
            if (sharedFile.isPresent() && fileFilter.test(localFile) && allowLocal.test(localFile)) {
                return sharedFile;
            }
            return Optional.of(localFile);
        }
        // Without a local file, the result is the shared file if it qualifies, otherwise empty.
        return sharedFile;
    }

    /**
     * Schreibt die Lizenzdatei; gelingt das Schreiben in den Geräteordner, wird
     * die Benutzer-Datei entfernt.
     *
     * @param data         Dateiinhalt
     * @param writeGlobal  bei {@code true} bevorzugt in den Geräteordner, sonst in den Benutzerordner
     * @throws IOException Lesen/Schreibfehler
     */
    void save(final byte[] data, final boolean writeGlobal) throws IOException {
        // The probe runs first and may create the folder. The per-user copy is deleted only after
        // the shared write and the permission grant succeeded, so a failure never leaves both
        // missing.
        if (writeGlobal && sharedDir != null && isSharedDirWritable()) {
            try {
                final Path shared = sharedDir.resolve(licenseFileName);
                Files.write(shared, data);
                grantAccess(shared);
                // A leftover per-user file would otherwise be picked first by findLicenseFile.
                Files.deleteIfExists(getLicensePath());
                return;
            } catch (IOException writeEx) {
                // A failed shared write falls through to the per-user write, so save still stores
                // the license.
                SecurityLog.log(SecurityLog.Area.LICENSE,
                        "Gerätedatei nicht beschreibbar, Lizenz nur für diesen Benutzer gespeichert: "
                        + writeEx.getMessage());
            }
        }
        // The first save can happen before the user data folder exists.
        Files.createDirectories(dataDir);
        Files.write(getLicensePath(), data);
    }

    /**
     * Schreibt eine Datei und gewährt außerhalb der Benutzer-Lizenzdatei allen Benutzern Zugriff.
     *
     * @param target Dateiziel
     * @param data   Dateiinhalt
     * @throws IOException Lesen/Schreibfehler
     */
    void writeFile(final Path target, final byte[] data) throws IOException {
        Files.write(target, data);
        // The per-user license file keeps its default rights. Every other target is opened to all
        // users.
        if (!target.equals(getLicensePath())) {
            grantAccess(target);
        }
    }

    void deleteFile(final Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            SecurityLog.log(SecurityLog.Area.LICENSE, "Lizenzdatei nicht löschbar: " + e.getMessage());
        }
    }

    private boolean isSharedDirWritable() {
        try {
            // Rights are granted only to a folder created here. An existing folder keeps its
            // rights.
            if (!Files.isDirectory(sharedDir)) {
                Files.createDirectories(sharedDir);
                try {
                    grantAccess(sharedDir);  // nie ein „gesperrter“ Ordner zurücklassen
                } catch (IOException aclEx) {
                    Files.deleteIfExists(sharedDir);  // nur wenn von hier angelegt
                    throw aclEx;
                }
            }
            // A real create and delete shows the effective write right, including Windows ACLs.
            final Path probe = Files.createTempFile(sharedDir, "probe", ".tmp");
            Files.delete(probe);
            return true;
        } catch (IOException | RuntimeException ex) {
            SecurityLog.log(SecurityLog.Area.LICENSE, "Geräteordner nicht nutzbar, Lizenz nur für diesen Benutzer: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Gewährt allen Benutzern des Geräts Schreibzugriff (Unix: rwx für Ordner,
     * rw für Dateien; Windows: ACL-Modify-Eintrag mit Vererbung, nur für Ordner).
     *
     * @param target Speicherort der Geräte-Lizenz
     * @throws IOException wenn die Rechte nicht gesetzt werden können
     */
    static void grantAccess(final Path target) throws IOException {
        if (System.getProperty("os.name").toLowerCase().contains("windows")) {
            // (OI)(CI) makes files created in the folder inherit the grant, so Windows handles
            // only directories here.
            if (!Files.isDirectory(target)) {
                return;
            }
            // Änderungsrecht allen lokalen Benutzern zuweisen
            final Process process = new ProcessBuilder("icacls", target.toString(),
                    "/grant", usersGroupSid + ":(OI)(CI)M")
                    .redirectErrorStream(true)
                    .start();
            try {
                // Konsolenausgabe lesen, damit der Prozess nicht blockiert
                process.getInputStream().readAllBytes();
                // A 10-second timeout or a nonzero exit both count as failure. exitValue is read
                // only after the process has ended.
                if (!process.waitFor(10, TimeUnit.SECONDS) || process.exitValue() != 0) {
                    throw new IOException("icacls fehlgeschlagen");
                }
            } catch (InterruptedException ex) {
                // The interrupt flag is restored before it is reported as an IOException.
                Thread.currentThread().interrupt();
                throw new IOException(ex);
            }
        } else {
            // Set explicitly because rights given at creation are narrowed by the umask.
            // Directories also need x so they can be entered.
            Files.setPosixFilePermissions(target, PosixFilePermissions.fromString(
                    Files.isDirectory(target) ? "rwxrwxrwx" : "rw-rw-rw-"));
        }
    }
}
