package de.cydalin.stammbaum.data.model;

import de.cydalin.stammbaum.controller.I18n;

/**
 * Familienplanung: offen, ohne Kinderwunsch, ungewollt kinderlos (Ursache unbekannt) oder ein
 * frei beschrifteter Status. Die Reihenfolge zählt: bei zwei Partnern wird die Beschriftung des
 * höheren Status gezeigt.
 */
public enum ProgenyStatus {
    /**
     * Declaration order is the ranking between partners, so reordering constants changes which
     * label is shown.
     */
    OPEN,
    NO_WISH,
    UNKNOWN_CAUSE,
    CUSTOM;

    public String getLabel() {
        return I18n.translateEnumConstant(this);
    }
}
