package de.cydalin.stammbaum.data.io.web;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

/**
 * Dateiendungen (klein, ohne Punkt), die der Web-Fragebogen-Import liest: JSON-Exporte, PDFs und
 * Bilder mit QR-Codes.
 */
public final class WebFileTypes {

    /** Alle Endungen, die an den Web-Import gehen. */
    public static final List<String> WEB_EXTENSIONS = List.of("json", "pdf", "png", "jpg", "jpeg", "tif", "tiff");

    private WebFileTypes() {
    }

    /** Die Endung der Datei, klein geschrieben und ohne Punkt; leer, wenn sie keine hat. */
    static String extensionOf(final Path path) {
        final String name = path.getFileName().toString();
        final int dot = name.lastIndexOf('.');
        // No dot gives "". Only the part after the last dot counts, so "a.tar.gz" gives "gz".
        // Locale.ROOT keeps "TIFF" mapping to "tiff" under any default locale.
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
