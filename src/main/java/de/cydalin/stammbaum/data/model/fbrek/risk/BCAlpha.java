/*
 * Enumerates selectable BC alpha values, each pairing a decimal code with a study label, plus NA
 * for unknown; parse maps stored text back to a constant.
 */
package de.cydalin.stammbaum.data.model.fbrek.risk;

import de.cydalin.stammbaum.gui.fx.form.CodedOption;

public enum BCAlpha implements CodedOption {
    BCAC77("0.396", "BCAC 77"),
    BCAC307EUROPEAN("0.497", "BCAC 307 European"),
    BCAC309EUROPEAN("0.499", "BCAC 309 European"),
    BCAC313("0.501", "BCAC 313"),
    BCAC3820("0.516", "BCAC 3820"),
    BRIDGES306("0.498", "BRIDGES 306"),
    EGLH_CEN301("0.496", "EGLH-CEN 301"),
    EGLH_CEN303("0.497", "EGLH-CEN 303"),
    MAINZ309("0.499", "MAINZ 309"),
    PERSPECTIVE295("0.492", "PERSPECTIVE 295"),
    PRISMA268("0.451", "PRISMA 268"),
    STRATEGIC171("0.402", "STRATEGIC 171"),
    WISDOM75("0.36", "WISDOM 75"),
    WISDOM128("0.452", "WISDOM 128"),
    NA("NA", "Unbekannt");

    private final String code;
    private final String label;

    BCAlpha(String code, String label){
        this.label = label;
        this.code = code;
    }

    /**
     * The display name is the raw label, not a translated text.
     */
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
     * "N" or "0.0" gives NA. Otherwise it accepts the constant name in any case, the exact label
     * or the exact code. Several constants share a code, so the first declared wins: "0.497"
     * returns BCAC307EUROPEAN, never EGLH_CEN303, and "0.499" returns BCAC309EUROPEAN, never
     * MAINZ309. Null throws NullPointerException at the first equals, and unmatched text throws
     * RuntimeException.
     */
    public static BCAlpha parse(String value){
        if (value.equals("N") || value.equals("0.0")){
            return NA;
        }
        for (BCAlpha val : BCAlpha.values()){
            if (val.name().equalsIgnoreCase(value) || val.label.equals(value) || val.getCode().equals(value)){
                return val;
            }
        }
        throw new RuntimeException("Wert kann nicht verarbeitet werden: " +  value);
    }
}
