/*
 * Holds yes, no and unknown answers with codes Y, N and NA and German labels. parse also accepts
 * boolean words, and fromCode reads file codes with a label fallback.
 */
package de.cydalin.stammbaum.data.model.fbrek.risk;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.gui.fx.form.CodedOption;

public enum YesNo implements CodedOption {
    YES("Y", "Ja"),
    NO("N", "Nein"),
    NA("NA", "Unbekannt");

    private final String label;
    private final String code;

    YesNo(String code, String label){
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
    public String getLabel(){
        return label;
    }

    public static YesNo parse(String value) {
        // "true" and "false" in any case map to YES and NO. Otherwise label or code must match
        // exactly, so "Y" and "Ja" succeed while "y" or "ja" throw RuntimeException.
        if (value.equalsIgnoreCase("false")){
            return NO;
        }
        if (value.equalsIgnoreCase("true")){
            return YES;
        }
        for(var val : values()){
            if (val.label.equals(value) || val.getCode().equals(value)){
                return val;
            }
        }
        throw new RuntimeException("Wert kann nicht verarbeitet werden: " +  value);
    }

    /**
     * The constant with the given file code (exact match, surrounding blanks ignored) or, failing
     * that, with the given label in any case (older files write "Ja"/"Nein"); otherwise NA.
     */
    public static YesNo fromCode(String code) {
        // Case matters only for codes here: "ja" and "NEIN" match labels and give YES and NO, but
        // "y" matches neither code nor label and returns NA, as do "true" and null.
        for (YesNo value : values()) {
            if (code != null && value.getCode().equals(code.strip())) {
                return value;
            }
        }
        for (YesNo value : values()) {
            if (code != null && value.getLabel().strip().equalsIgnoreCase(code.strip())) {
                return value;
            }
        }
        return NA;
    }
}
