package de.cydalin.stammbaum.brickbuilder.preview;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The result of a score letter for one person: the points of every section (keyed by section
 * id), the module entries each section's points are made of, and the total.
 */
public class ScorePreview {
    private final Map<String, Double> sectionValues;
    private final Map<String, List<ScoreEntry>> sectionEntries;
    private final double total;

    public ScorePreview(final Map<String, Double> sectionValues,
                        final Map<String, List<ScoreEntry>> sectionEntries, final double total) {
        // These are unmodifiable views, not copies. Later changes to the maps passed in still show
        // here, and the lists inside the entries map stay mutable.
        this.sectionValues = Collections.unmodifiableMap(sectionValues);
        this.sectionEntries = Collections.unmodifiableMap(sectionEntries);
        this.total = total;
    }

    public Map<String, Double> getSectionValues() {
        return sectionValues;
    }

    public Map<String, List<ScoreEntry>> getSectionEntries() {
        return sectionEntries;
    }

    public double getTotal() {
        return total;
    }
}
