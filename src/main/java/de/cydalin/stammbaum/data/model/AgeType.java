package de.cydalin.stammbaum.data.model;

import de.cydalin.stammbaum.controller.I18n;

/**
 * Einheit einer Altersangabe. Jahr ist der Normalfall, Monat wird für Kleinkinder verwendet.
 */
public enum AgeType {
    Jahr,
    Monat;

    public String getLabel() {
        return I18n.translateEnumConstant(this);
    }

    /** Short unit appended to an age, e.g. "J" or "M". */
    public String getAbbreviation() {
        // The key is built from the lower-case constant name, e.g.
        // "enum.agetype.monat.abbreviation"; renaming a constant needs a new key.
        return I18n.translate("enum.agetype." + name().toLowerCase() + ".abbreviation");
    }
}
