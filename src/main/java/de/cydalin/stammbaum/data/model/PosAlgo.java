package de.cydalin.stammbaum.data.model;

import de.cydalin.stammbaum.controller.I18n;

/**
 * Anordnungsverfahren des Stammbaums: Partner vor Geschwistern, Kinder (Geschwistergruppen)
 * zuerst, oder frei (manuell verschobene Positionen bleiben, nichts wird neu sortiert).
 */
public enum PosAlgo {
    PARTNER_FIRST,
    CHILDREN_FIRST,
    FREESTYLE;

    /** The next procedure in declaration order, wrapping around after the last. */
    public PosAlgo next() {
        PosAlgo[] all = values();
        // Modulo wraps after the last constant: FREESTYLE (ordinal 2) gives (2 + 1) % 3 = 0, which
        // is PARTNER_FIRST.
        return all[(ordinal() + 1) % all.length];
    }

    public String getLabel() {
        return I18n.translateEnumConstant(this);
    }

    @Override
    public String toString() {
        return getLabel();
    }
}
