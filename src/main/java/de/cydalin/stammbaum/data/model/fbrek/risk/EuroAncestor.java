/*
 * Encodes whether ancestry is European, using codes 0, 1 and 9 with German labels. parse reads
 * stored text and fromCode reads file codes. Unmatched input fails in parse but becomes NA in
 * fromCode.
 */
package de.cydalin.stammbaum.data.model.fbrek.risk;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.gui.fx.form.CodedOption;

public enum EuroAncestor implements CodedOption {
    NO_OR_PARTLY("0", "Nein oder Teilweise"),
    YES("1", "Ja"),
    NA("9", "Unbekannt");

    private final String label;
    private final String code;

    EuroAncestor(String code, String label){
            this.code = code;
            this.label = label;
    }

    @Override
    public String getDisplayName() {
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
     * "nein" in any case maps to NO_OR_PARTLY and "NA" in any case to NA, before the exact label
     * or code match; "9" reaches NA through its code. Null throws NullPointerException, and any
     * other text throws RuntimeException.
     */
    public static EuroAncestor parse(String value) {
        if (value.equalsIgnoreCase("nein") ) {
            return NO_OR_PARTLY;
        }
        if (value.equalsIgnoreCase("NA")){
            return NA;
        }
        for (EuroAncestor val : values()){
            if (val.label.equals(value) || val.getCode().equals(value)){
                return val;
            }
        }
        throw new RuntimeException("Wert kann nicht verarbeitet werden: " + value);
    }

    /**
     * The constant with the given file code (exact match, surrounding blanks ignored) or, failing
     * that, with the given label in any case (older files write "Ja"/"Nein"); otherwise NA.
     */
    public static EuroAncestor fromCode(String code) {
        // Only a full label matches in the second pass, so "Ja" gives YES, but "Nein" matches
        // neither a code nor the label "Nein oder Teilweise" and returns NA, unlike parse.
        for (EuroAncestor value : values()) {
            if (code != null && value.getCode().equals(code.strip())) {
                return value;
            }
        }
        for (EuroAncestor value : values()) {
            if (code != null && value.getLabel().strip().equalsIgnoreCase(code.strip())) {
                return value;
            }
        }
        return NA;
    }
}
