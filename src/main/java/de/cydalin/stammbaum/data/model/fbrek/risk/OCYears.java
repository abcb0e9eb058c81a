/*
 * Groups a duration in years into five bands plus NA. Each band is stored under a representative
 * year number as its code. fromYearCount bins an integer count, while parse and fromCode map
 * stored text back to a constant.
 */
package de.cydalin.stammbaum.data.model.fbrek.risk;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.gui.fx.form.CodedOption;

public enum OCYears implements CodedOption {
    UNTIL_1("0", "< 1 Jahr"),
    FROM_1_TO_4("2", "1 bis 4 Jahre"),
    FROM_5_TO_9("7", "5 bis 9 Jahre"),
    /**
     * The label carries a trailing blank, which matters for the exact comparison in parse.
     */
    FROM_10_TO_14("12", "10 bis 14 Jahre "),
    REST("15", "15 Jahre und länger"),
    NA("NA", "Unbekannt");

    private final String code;
    private final String label;

    OCYears(String code, String label){
        this.code = code;
        this.label = label;
    }

    @Override
    public String getDisplayName() {
        return I18n.translateEnumConstant(this);
    }

    /**
     * The switch covers 0 through 14 explicitly and sends every other value, including negative
     * counts and 15 or more, to REST: 3 gives FROM_1_TO_4, 12 gives FROM_10_TO_14 and 20 gives
     * REST.
     */
    public static OCYears fromYearCount(int years){
        try {
            return switch (years) {
                case 0 -> UNTIL_1;
                case 1, 2, 3, 4 -> FROM_1_TO_4;
                case 5, 6, 7, 8, 9 -> FROM_5_TO_9;
                case 10, 11, 12, 13, 14 -> FROM_10_TO_14;
                default -> REST;
            };
        } catch(NumberFormatException nfe){
            return NA;
        }
    }

    /**
     * Matching is exact, so the label of FROM_10_TO_14 must include its trailing blank; "10 bis 14
     * Jahre" without it throws RuntimeException.
     */
    public static OCYears parse(String value){
        for (var val : OCYears.values()){
            if (val.label.equals(value) || val.getCode().equals(value)){
                return val;
            }
        }
        throw new RuntimeException("Wert kann nicht verarbeitet werden: " +  value);
    }

    @Override
    public String getCode() {
        return this.code;
    }

    @Override
    public String getLabel() {
        return this.label;
    }

    /**
     * The constant with the given file code (exact match, surrounding blanks ignored) or, failing
     * that, with the given label in any case (older files write "Ja"/"Nein"); otherwise NA.
     */
    public static OCYears fromCode(String code) {
        // The label pass strips the stored label, so "10 bis 14 jahre" matches FROM_10_TO_14 here
        // although parse rejects it; "7" matches FROM_5_TO_9 by code, and unknown text gives NA.
        for (OCYears value : values()) {
            if (code != null && value.getCode().equals(code.strip())) {
                return value;
            }
        }
        for (OCYears value : values()) {
            if (code != null && value.getLabel().strip().equalsIgnoreCase(code.strip())) {
                return value;
            }
        }
        return NA;
    }
}
