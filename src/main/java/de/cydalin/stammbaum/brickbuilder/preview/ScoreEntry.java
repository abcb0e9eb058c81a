/*
 * Immutable pair of a module and the points it gave; ScorePreview lists these per section id in
 * its section entries.
 */
package de.cydalin.stammbaum.brickbuilder.preview;

import de.cydalin.stammbaum.brickbuilder.TextModule;

/**
 * The points one module gave to a score section.
 */
public class ScoreEntry {
    private final TextModule module;
    /**
     * A double, so fractional points are kept as given.
     */
    private final double value;

    public ScoreEntry(final TextModule module, final double value) {
        this.module = module;
        this.value = value;
    }

    public TextModule getModule() {
        return module;
    }

    public double getValue() {
        return value;
    }
}
