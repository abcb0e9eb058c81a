/*
 * Sections that place a person relative to the proband and their family.
 */
package de.cydalin.stammbaum.brickbuilder.ui;

public enum Section {
    PROBAND,
    LINEAL_COLLATERAL_DESCENDANT_OR_SIBLING,
    MATERNAL,
    PATERNAL,
    OTHER
}
