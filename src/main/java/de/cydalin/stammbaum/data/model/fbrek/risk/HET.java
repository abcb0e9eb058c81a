/*
 * Lists hormone replacement therapy kinds with numeric codes and German labels, plus NA. parse and
 * fromCode convert stored text back to a constant; parse throws on unknown input, while fromCode
 * falls back to NA.
 */
package de.cydalin.stammbaum.data.model.fbrek.risk;

import com.fasterxml.jackson.annotation.JsonAlias;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.gui.fx.form.CodedOption;

public enum HET implements CodedOption {
    OESTROGEN("1", "alleinige Östrogentherapie"),
    KOMBI("2", "Kombinierte Therapie aus Östrogen und Gestagenen"),
    OTHER("3", "andere Hormonersatztherapie"),
    /**
     * JsonAlias lets Jackson also accept the name UNKOWN as NA when deserializing.
     */
    @JsonAlias({"UNKOWN"})
    NA("NA", "Unbekannt");

    private final String code;
    private final String label;

    HET(String code, String label){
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

    public static HET parse(String value){
        // The value 9 is rewritten to "NA" first, so "9" and "NA" both match the NA constant by
        // its code. The comparison is otherwise exact and case-sensitive, and unmatched text
        // throws RuntimeException.
        String translated = value.equals("9") ? "NA" : value;
        for (var val : HET.values()){
            if (val.label.equals(translated) || val.getCode().equals(translated)){
                return val;
            }
        }
        throw new RuntimeException("Wert kann nicht verarbeitet werden: " +  value);
    }

    /**
     * The constant with the given file code (exact match, surrounding blanks ignored) or, failing
     * that, with the given label in any case (older files write "Ja"/"Nein"); otherwise NA.
     */
    public static HET fromCode(String code) {
        // There is no 9 rewrite here: "9" matches no code or label and still returns NA through
        // the fallback. "2" gives KOMBI, and "Andere Hormonersatztherapie" matches the label of
        // OTHER ignoring case.
        for (HET value : values()) {
            if (code != null && value.getCode().equals(code.strip())) {
                return value;
            }
        }
        for (HET value : values()) {
            if (code != null && value.getLabel().strip().equalsIgnoreCase(code.strip())) {
                return value;
            }
        }
        return NA;
    }
}
