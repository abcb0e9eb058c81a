package de.cydalin.stammbaum.controller;

import de.cydalin.stammbaum.gui.fx.pane.stage.AboutWindow;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * URLs der Anwenderdokumentation: {@code <Basis>/<major>.<minor>/} — Patch-Versionen teilen sich
 * dieselbe Doku wie Minor-Versionen.
 */
public final class DocsUrl {

    /** Dokumentations-Basis — dient als Rückfall, wenn die App-Version nicht bestimmt werden konnte. */
    static final String DOCS_BASE_URL = "https://docs.example/docs/";

    /** Erkennt {@code <major>.<minor>} am Anfang der Versionsnummer. */
    private static final Pattern VERSION_PATTERN = Pattern.compile("^(\\d+)\\.(\\d+)");

    private DocsUrl() {
        // Utility-Klasse
    }

    /** Stammdoku der laufenden Version. */
    public static String currentDocsUrl() {
        return buildUrl(AboutWindow.getAppVersion(), "");
    }

    /** Direkt auf eine Doku-Sektion der laufenden Version. */
    public static String docsUrlFor(String slug) {
        return buildUrl(AboutWindow.getAppVersion(), slug);
    }

    static String buildUrl(String version, String slug) {
        // find() is anchored by ^, so "2.7.3-beta" becomes "2.7"; a null version or one that does
        // not match falls back to the base URL.
        Matcher matcher = VERSION_PATTERN.matcher(version == null ? "" : version);
        String base = matcher.find()
                ? DOCS_BASE_URL + matcher.group(1) + "." + matcher.group(2) + "/"
                : DOCS_BASE_URL;
        // slug must not be null. Example: version "2.7.3" with slug "import" gives DOCS_BASE_URL +
        // "2.7/import/".
        return slug.isEmpty() ? base : base + slug + "/";
    }
}
