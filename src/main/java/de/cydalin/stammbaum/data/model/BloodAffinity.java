package de.cydalin.stammbaum.data.model;

/**
 * Blutsverwandtschaft einer Person zur Indexperson: über die väterliche oder die mütterliche
 * Linie, oder keine Zuordnung.
 */
public enum BloodAffinity {
    /**
     * NONE means no assignment to either line.
     */
    NONE,
    PATERNAL,
    MATERNAL
}
