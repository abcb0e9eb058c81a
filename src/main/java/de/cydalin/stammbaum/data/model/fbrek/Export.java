/*
 * Export targets a diagnosis can name; NONE marks one exported nowhere.
 */
package de.cydalin.stammbaum.data.model.fbrek;

public enum Export {
    NONE, CANRISK, HEREDICARE
}
