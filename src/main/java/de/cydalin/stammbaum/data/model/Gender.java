package de.cydalin.stammbaum.data.model;

import de.cydalin.stammbaum.controller.I18n;

import java.util.Locale;

/**
 * Geschlecht einer Person. Der Code ist der im CanRisk-/HerediCaRe-Format
 * verwendete Buchstabe.
 */
public enum Gender {
    MALE("M"),
    FEMALE("F"),
    DIVERSE("D");

    private final String code;

    Gender(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public String getLabel() {
        return I18n.translateEnumConstant(this);
    }

    /** Male and female swap; diverse stays diverse. */
    public Gender opposite() {
        return switch (this) {
            case MALE -> FEMALE;
            case FEMALE -> MALE;
            case DIVERSE -> DIVERSE;
        };
    }

    /**
     * Reads a file code ("M", "F", "D"); anything else, e.g. "U" or "0", is DIVERSE.
     */
    public static Gender fromCode(String code) {
        if (code != null) {
            for (Gender gender : values()) {
                // Matching is case-insensitive after stripping, so " f" reads FEMALE.
                if (gender.code.equalsIgnoreCase(code.strip())) {
                    return gender;
                }
            }
        }
        // A null code also ends here as DIVERSE.
        return DIVERSE;
    }

    /**
     * Reads free text as entered in forms: a code, the translated label, the constant name or
     * a word starting with m (male), f/w (female); anything else is DIVERSE.
     */
    public static Gender parse(String text) {
        // The blank check guards charAt(0) below, which would throw on an empty string.
        if (text == null || text.isBlank()) {
            return DIVERSE;
        }
        String value = text.strip();
        for (Gender gender : values()) {
            // Label matching uses the current UI language, so a label in another language falls
            // through to the first-letter rule.
            if (gender.code.equalsIgnoreCase(value) || gender.name().equalsIgnoreCase(value)
                    || gender.getLabel().equalsIgnoreCase(value)) {
                return gender;
            }
        }
        // Locale.ROOT keeps lower-casing independent of the default locale. Only the first letter
        // decides: "Mann" gives MALE, "weiblich" gives FEMALE, "divers" gives DIVERSE.
        return switch (value.toLowerCase(Locale.ROOT).charAt(0)) {
            case 'm' -> MALE;
            case 'f', 'w' -> FEMALE;
            default -> DIVERSE;
        };
    }
}
