/*
 * Holds the program's release notes as one fixed list built once when the class loads. Each
 * release carries a version, a date that may be null and its changes, and each change carries a
 * type code, a title, a text and an optional link. Readers get the list through releases() and
 * walk the releases, then their changes; nothing here can add or remove entries while the program
 * runs.
 */
package de.cydalin.stammbaum.gui.fx;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

/**
 * Die Neuerungen dieses Programms, neueste Version zuerst; {@link ChangelogPane} zeigt sie an.
 * Der Typ einer Änderung ist eines der Kürzel NEU, ÄNDERUNG, FIX, UPDATE oder WICHTIG.
 */
public final class Changelog {

    /**
     * List.of makes the list unmodifiable and rejects null elements. The element order is the
     * display order, so a new release goes at the front. The one release here has a null date, and
     * every change has a null link.
     */
    private static final List<Release> RELEASES = List.of(
            new Release("1.0.0", null, List.of(
                    new Change("NEU", "Web-Fragebogen einlesen",
                            "Ausgefüllte Web-Fragebögen (PDF, JSON oder QR-Code-Bilder) werden über "
                                    + "Bericht/Fragebogen › Web-Fragebogen laden als Stammbaum geöffnet.", null),
                    new Change("NEU", "Vorlagen für Fragebögen",
                            "Bericht/Fragebogen › Vorlagendatei erstellen schreibt einen ausfüllbaren "
                                    + "PDF-Fragebogen aus den gewählten Abschnitten.", null),
                    new Change("NEU", "FBREK-Kriterien und CanRisk-Risikofaktoren",
                            "Rechtsklick › FBREK-Kriterien (Taste F) prüft die Einschlusskriterien; "
                                    + "Taste H öffnet die Risikofaktoren.", null),
                    new Change("NEU", "Dokumentation exportieren",
                            "Datei › Export › Dokumentation schreibt die gewählten Teile als .doc mit "
                                    + "Bildern oder als reinen Text.", null),
                    new Change("WICHTIG", "Sicherheitsprotokoll",
                            "Lizenz-, Update- und Importereignisse werden protokolliert "
                                    + "(Hilfe › Sicherheitsprotokoll).", null)))
    );

    /**
     * No instances; everything is reached through releases().
     */
    private Changelog() {
    }

    /** Alle Versionen, neueste zuerst. */
    public static List<Release> releases() {
        // Returns the shared list itself; a caller that tries to add or remove gets
        // UnsupportedOperationException from the unmodifiable list.
        return RELEASES;
    }

    /** Eine Version mit Datum (kann fehlen) und ihren Änderungen. */
    public static final class Release {
        private final String version;
        private final LocalDate date;
        private final List<Change> changes;

        /**
         * Package-private, so entries are only created in this package; the changes list is kept
         * as passed, not copied.
         */
        Release(String version, LocalDate date, List<Change> changes) {
            this.version = version;
            this.date = date;
            this.changes = changes;
        }

        public String getVersion() {
            return version;
        }

        /**
         * Null when the release has no date, as for 1.0.0, so callers must check before formatting
         * it.
         */
        public LocalDate getDate() {
            return date;
        }

        public List<Change> getChanges() {
            return changes;
        }
    }

    /** Eine Änderung: Typ-Kürzel, Titel, Beschreibung und ein optionaler Link. */
    public static final class Change {
        private final String type;
        private final String title;
        private final String text;
        private final Link link;

        /**
         * The link may be null; getLink wraps it.
         */
        Change(String type, String title, String text, Link link) {
            this.type = type;
            this.title = title;
            this.text = text;
            this.link = link;
        }

        public String getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }

        public String getText() {
            return text;
        }

        /**
         * Optional.ofNullable turns a missing link into an empty Optional, so callers never
         * receive null here.
         */
        public Optional<Link> getLink() {
            return Optional.ofNullable(link);
        }
    }

    /** Ein Link unter einer Änderung. */
    public static final class Link {
        private final String label;
        private final String url;

        Link(String label, String url) {
            this.label = label;
            this.url = url;
        }

        public String getLabel() {
            return label;
        }

        public String getUrl() {
            return url;
        }
    }
}
