/*
 * Lists the categories a to d, each with a letter code and an ACR label, plus NA, and converts
 * stored text back to a constant through a case-insensitive parse and a code-first fromCode
 * lookup.
 */
package de.cydalin.stammbaum.data.model.fbrek.risk;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.gui.fx.form.CodedOption;

public enum BIRADS implements CodedOption {
    A_I("a", "a / ACR 1"),
    B_II("b", "b / ACR 2"),
    C_III("c", "c / ACR 3"),
    D_IV("d", "d / ACR 4"),
    NA("NA", "Unbekannt");

    private final String code;
    private final String label;

    BIRADS(String code, String label){
        this.label = label;
        this.code = code;
    }

    @Override
    public String getDisplayName() {
        // Unlike the label, the display name comes from the I18n translation of the constant.
        return I18n.translateEnumConstant(this);
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getLabel() {
        return label;
    }

    /**
     * Blank text and "N" in any case give NA; otherwise label and code are compared ignoring case,
     * so "B" and "b / acr 2" both give B_II. Null throws NullPointerException, and unmatched text
     * throws RuntimeException.
     */
    public static BIRADS parse(String value) {
        if (value.isBlank() || value.equalsIgnoreCase("N")){
            return NA;
        }

        for (BIRADS val : values()){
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
    public static BIRADS fromCode(String code) {
        // The code comparison here is case-sensitive, so "C" matches neither the code "c" nor the
        // label "c / ACR 3" and ends as NA, while parse would return C_III.
        for (BIRADS value : values()) {
            if (code != null && value.getCode().equals(code.strip())) {
                return value;
            }
        }
        for (BIRADS value : values()) {
            if (code != null && value.getLabel().strip().equalsIgnoreCase(code.strip())) {
                return value;
            }
        }
        return NA;
    }
}
