/*
 * Rates sport activity as more, equally or less active, using numeric codes and German labels,
 * plus NA. parse matches exactly, while fromCode reads file codes leniently.
 */
package de.cydalin.stammbaum.data.model.fbrek.risk;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.gui.fx.form.CodedOption;

public enum SportActivity implements CodedOption {
    MORE("1", "sehr aktiv"),
    EQUALLY("2", "durchschnittlich aktiv"),
    LESS("3", "weniger aktiv"),
    NA("NA", "Unbekannt");

    private final String label;
    private final String code;

    SportActivity(String code, String label){
        this.code = code;
        this.label = label;
    }

    @Override
    public String getDisplayName(){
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
     * Only an exact label or code matches, with no NA alias and no case folding: "2" gives
     * EQUALLY, "Sehr aktiv" or " 1" throws RuntimeException, and null throws NullPointerException.
     */
    public static SportActivity parse(String value) {
        for (var val : SportActivity.values()){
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
    public static SportActivity fromCode(String code) {
        // Surrounding blanks are stripped and labels compared ignoring case, so " 1 " and "Sehr
        // Aktiv" both give MORE, while "9" falls through to NA.
        for (SportActivity value : values()) {
            if (code != null && value.getCode().equals(code.strip())) {
                return value;
            }
        }
        for (SportActivity value : values()) {
            if (code != null && value.getLabel().strip().equalsIgnoreCase(code.strip())) {
                return value;
            }
        }
        return NA;
    }
}
