/*
 * Encodes whether something applies on one side, both sides or not at all, plus NA. parse accepts
 * yes-style answers, and fromCode reads file codes with label and "Ja" fallbacks.
 */
package de.cydalin.stammbaum.data.model.fbrek.risk;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.gui.fx.form.CodedOption;

public enum OneBothNo implements CodedOption {
    ONE_SIDE("O", "eine Seite"),
    BOTH_SIDED("B", "beidseitig"),
    NO("N", "Nein"),
    NA("NA", "Unbekannt");

    private final String label;
    private final String code;

    OneBothNo(String code, String label){
        this.label = label;
        this.code = code;
    }

    @Override
    public String getDisplayName() {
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

    public static OneBothNo parse(String value) {
        // "Ja" and "Y" in any case are taken as BOTH_SIDED; after that, label and code are
        // compared ignoring case, so "o" gives ONE_SIDE and "BEIDSEITIG" gives BOTH_SIDED. Null
        // throws NullPointerException, and other text throws RuntimeException.
        if (value.equalsIgnoreCase("Ja") || value.equalsIgnoreCase("Y")){
            return BOTH_SIDED;
        }
        for (var val : values()){
            if (val.label.equalsIgnoreCase(value) || val.getCode().equalsIgnoreCase(value)){
                return val;
            }
        }
        throw new RuntimeException("Wert kann nicht verarbeitet werden: " + value);
    }

    /**
     * The constant with the given file code (exact match, surrounding blanks ignored) or, failing
     * that, with the given label in any case (older files write "Ja"/"Nein"); otherwise NA.
     */
    public static OneBothNo fromCode(String code) {
        for (OneBothNo value : values()) {
            if (code != null && value.getCode().equals(code.strip())) {
                return value;
            }
        }
        for (OneBothNo value : values()) {
            if (code != null && value.getLabel().strip().equalsIgnoreCase(code.strip())) {
                return value;
            }
        }
        // This "Ja" fallback mirrors parse, but there is no "Y" case: "Y" matches no code or label
        // and returns NA, where parse gives BOTH_SIDED. Codes compare case-sensitively here, so
        // "o" also ends as NA.
        if (code != null && code.strip().equalsIgnoreCase("Ja")) {
            return BOTH_SIDED;
        }
        return NA;
    }
}
