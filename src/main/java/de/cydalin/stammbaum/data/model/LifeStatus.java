package de.cydalin.stammbaum.data.model;

import de.cydalin.stammbaum.controller.I18n;

/**
 * Lebensstatus eines Eintrags im Stammbaum: geborene Person, Fehlgeburt/Abbruch oder
 * bestehende Schwangerschaft.
 */
public enum LifeStatus {
    /**
     * ABORTED covers both cases; Medical.isIntentional() tells them apart.
     */
    BORN,
    ABORTED,
    PREGNANCY;

    public String getLabel() {
        return I18n.translateEnumConstant(this);
    }
}
