package de.cydalin.stammbaum.data.model;

import de.cydalin.stammbaum.controller.I18n;

/**
 * Horizontaler Abstand zwischen Personen, als Vielfaches der Grundeinheit des Layouts.
 */
public enum DeltaX {
    /**
     * Factors rise by 2 from SMALL to LARGE.
     */
    SMALL(10),
    MEDIUM(12),
    LARGE(14);

    private final double factor;

    DeltaX(double factor) {
        this.factor = factor;
    }

    public double getFactor() {
        return factor;
    }

    @Override
    public String toString() {
        // toString() returns translated text, so use name() wherever the constant name itself is
        // needed.
        return I18n.translateEnumConstant(this);
    }
}
