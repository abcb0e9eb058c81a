/*
 * Enumerates selectable OC alpha values, each pairing a decimal code with a study label, plus NA;
 * parse maps stored text back to a constant.
 */
package de.cydalin.stammbaum.data.model.fbrek.risk;

import de.cydalin.stammbaum.gui.fx.form.CodedOption;

public enum OCAlpha implements CodedOption {
    OC_EGLH_CEN34("0.219", "EGLH-CEN 34"),
    OCAC36EUROPEAN("0.223", "OCAC 36 European"),
    OCAC36UNKNOWN("0.223", "OCAC 36 Unknown ancestry"),
    NA("NA", "Unbekannt");

    private final String code;
    private final String label;

    OCAlpha(String code, String label){
        this.label = label;
        this.code = code;
    }

    @Override
    public String getDisplayName() {
        return label;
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
     * "N" and "0.0" give NA, then name in any case, exact label or exact code are tried.
     * OCAC36EUROPEAN and OCAC36UNKNOWN share code 0.223, so "0.223" always returns OCAC36EUROPEAN;
     * the latter is reached only by name or label.
     */
    public static OCAlpha parse(String value){
        if (value.equals("N") || value.equals("0.0")){
            return NA;
        }
        for (OCAlpha val : OCAlpha.values()){
            if (val.name().equalsIgnoreCase(value) || val.label.equals(value) || val.getCode().equals(value)){
                return val;
            }
        }
        throw new RuntimeException("Wert kann nicht verarbeitet werden: " +  value);
    }
}
