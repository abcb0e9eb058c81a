package de.cydalin.stammbaum.data.io;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Der eine Datenordner des Programms: Einstellungen, Verlauf, Autosaves, Lizenz, Schlüssel,
 * Textbaustein-Regeln und Sicherheitsprotokoll liegen darin.
 *
 * <p>Ohne Vorgabe liegt er im üblichen Ort des Betriebssystems für Anwendungsdaten
 * ({@code %APPDATA%} unter Windows, {@code ~/Library/Application Support} unter macOS,
 * {@code $XDG_DATA_HOME} bzw. {@code ~/.local/share} sonst). Die Systemeigenschaft
 * {@value #DATA_DIR_PROPERTY} setzt einen anderen Ordner, etwa für Tests oder eine portable
 * Installation; sie wird bei jedem Aufruf gelesen.
 */
public final class AppStorage {

    /** Systemeigenschaft, die den Datenordner vorgibt. */
    public static final String DATA_DIR_PROPERTY = "smartpedigree.dataDir";

    static final String APP_FOLDER_NAME = "SMART-Pedigree";

    private AppStorage() {
    }

    /**
     * Der Datenordner; er wird angelegt, falls er fehlt.
     *
     * @throws UncheckedIOException wenn der Ordner nicht angelegt werden kann
     */
    public static Path getDataDirectory() {
        final String override = System.getProperty(DATA_DIR_PROPERTY);
        // A blank value counts as unset and falls back to the default location.
        final Path dir = override != null && !override.isBlank()
                ? Path.of(override)
                : defaultDirectory(System.getProperty("os.name", ""), System.getProperty("user.home", "."));
        try {
            // Does nothing if the folder exists and creates missing parents; fails if the path is
            // an existing file.
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dir;
    }

    /**
     * Takes the OS name and home as arguments so each branch can be checked on any system; the
     * environment variables are still read from the process.
     */
    static Path defaultDirectory(final String osName, final String home) {
        final String os = osName.toLowerCase();
        // Windows is tested before macOS; every other name, unknown ones included, takes the XDG
        // branch.
        if (os.contains("win")) {
            final String appData = System.getenv("APPDATA");
            return appData != null && !appData.isBlank()
                    ? Path.of(appData, APP_FOLDER_NAME)
                    : Path.of(home, "AppData", "Roaming", APP_FOLDER_NAME);
        }
        if (os.contains("mac")) {
            return Path.of(home, "Library", "Application Support", APP_FOLDER_NAME);
        }
        final String xdgDataHome = System.getenv("XDG_DATA_HOME");
        return xdgDataHome != null && !xdgDataHome.isBlank()
                ? Path.of(xdgDataHome, APP_FOLDER_NAME)
                : Path.of(home, ".local", "share", APP_FOLDER_NAME);
    }
}
