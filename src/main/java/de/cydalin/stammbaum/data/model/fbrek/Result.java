package de.cydalin.stammbaum.data.model.fbrek;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.gui.fx.form.CodedOption;

/**
 * Ergebnis eines Gentests oder eines Rezeptorstatus, mit dem Code des CanRisk-Formats
 * ("0" unbekannt, "N" negativ, "P" positiv).
 */
public enum Result implements CodedOption {
    UNKNOWN("Unbekannt", "0"),
    NEGATIVE("Negativ", "N"),
    POSITIVE("Positiv", "P");

    private final String label;
    private final String code;

    Result(String label, String code) {
        this.label = label;
        this.code = code;
    }

    @Override
    public String getDisplayName() {
        // The display name is translated, while getLabel returns the fixed text given to the
        // constructor.
        return I18n.translateEnumConstant(this);
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

    /** The result with the given code, ignoring case; an unknown or missing code is UNKNOWN. */
    public static Result fromCode(String code) {
        for (Result value : values()) {
            // The null check inside the loop lets a null code fall through to UNKNOWN; strip lets
            // " p " match POSITIVE.
            if (code != null && value.code.equalsIgnoreCase(code.strip())) {
                return value;
            }
        }
        return UNKNOWN;
    }
}
