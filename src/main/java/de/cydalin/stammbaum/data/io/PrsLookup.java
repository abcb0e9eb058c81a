package de.cydalin.stammbaum.data.io;

import java.util.List;
import java.util.Optional;

/**
 * Fragt, welche PRS-Studie gemeint ist, wenn ein importierter Alpha-Wert keiner Studie oder
 * mehreren zugleich entspricht (siehe {@link RiskImporter#setChooser(PrsLookup)}).
 */
@FunctionalInterface
public interface PrsLookup {

    /**
     * @return der Schlüssel ({@link ChoiceOption#getKey()}) der gewählten Studie, leer wenn der
     *         Wert verworfen wird
     */
    Optional<String> choose(ChoiceRequest request);

    /** Eine wählbare Studie: Enum-Name als Schlüssel, Anzeigename und ihr Alpha-Wert. */
    final class ChoiceOption {
        private final String key;
        private final String name;
        private final String alpha;

        /**
         * No checks: key, name and alpha are stored as given, null included.
         */
        public ChoiceOption(String key, String name, String alpha) {
            this.key = key;
            this.name = name;
            this.alpha = alpha;
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        public String getAlpha() {
            return alpha;
        }

        @Override
        public String toString() {
            // The display text is the name followed by the alpha value in brackets.
            return name + " (" + alpha + ")";
        }
    }

    /**
     * Die offene Frage: Brust- oder Eierstockkrebs-PRS, der Alpha-Text aus der Datei, der
     * z-Score, alle Studien und die mehrdeutigen Treffer (leer, wenn keine Studie passt).
     */
    final class ChoiceRequest {
        private final boolean bc;
        private final String label;
        private final String zScore;
        private final List<ChoiceOption> allOptions;
        private final List<ChoiceOption> matches;

        /**
         * An empty matches list means no study fits the alpha value; more than one entry means it
         * is ambiguous.
         */
        public ChoiceRequest(boolean bc, String label, String zScore,
                             List<ChoiceOption> allOptions, List<ChoiceOption> matches) {
            this.bc = bc;
            this.label = label;
            this.zScore = zScore;
            // List.copyOf takes an unmodifiable snapshot: later changes to the caller's lists
            // don't show, and a null list or null element throws NullPointerException.
            this.allOptions = List.copyOf(allOptions);
            this.matches = List.copyOf(matches);
        }

        public boolean isBc() {
            return bc;
        }

        public String getLabel() {
            return label;
        }

        public String getZScore() {
            return zScore;
        }

        public List<ChoiceOption> getAllOptions() {
            // Both getters return the unmodifiable copies, so changing them throws
            // UnsupportedOperationException.
            return allOptions;
        }

        public List<ChoiceOption> getMatches() {
            return matches;
        }
    }
}
