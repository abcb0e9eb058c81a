/*
 * Holds string constants for the keys of a risk data set, most spelled exactly like the JSON
 * property names RiskProfile binds, plus three marker values. RiskProfile imports NA as the text
 * its summary and BMI getters return when no value can be formed. Its parsers treat NA as "nothing
 * to set".
 */
package de.cydalin.stammbaum.data.model.fbrek.risk;

public class RiskKeys {
    /**
     * Incoming summary and BMI strings are compared with equals against this value, so only the
     * exact upper-case text counts as absent.
     */
    public static final String NA = "NA";
    /**
     * A marker kept apart from NA; the two are different strings and compare unequal.
     */
    public static final String UNKNOWN = "Unbekannt";
    /**
     * Empty text, distinct from both markers above.
     */
    public static final String EMPTY = "";
    public static final String CR_NAME = "CR_NAME";
    public static final String WEIGHT = "Weight";
    public static final String WEIGHT_20 = "Weight_20";
    public static final String HEIGHT = "Height";
    public static final String ALCOHOL = "Alcohol";
    public static final String OC_USE = "OC_use";
    public static final String OC_USE_EVER = "OC_use_ever";
    public static final String OC_YEARS_KAT = "OC_years_kat";
    public static final String OC_USE_CURR2Y = "OC_use_curr2y";
    public static final String TL = "TL";
    public static final String ENDO = "Endo";
    public static final String OVARX = "OVARX";
    public static final String MAMMAX = "MAMMAX";
    public static final String BIRADS = "BIRADS";
    public static final String BIRADS_YES_NO = "BIRADS_YES_NO";
    public static final String MENARCHE = "Menarche";
    public static final String MENOPAUSE = "Menopause";
    public static final String MENO_YN = "Meno_YN";
    public static final String MHT_USE = "MHT_use";
    public static final String MHT_EVER = "MHT_ever";
    public static final String MHT_YEARS = "MHT_years";
    public static final String MHT_CURR5Y = "MHT_curr5y";
    public static final String MHT_PREP5Y = "MHT_PREP5y";
    public static final String HET_PREP = "HET_PREP";
    public static final String BMI = "BMI";
    public static final String PARITY = "PARITY";
    public static final String FIRST_LIVE_BIRTH = "FIRST_LIVE_BIRTH";
    public static final String TUBEX = "TUBEX";
    public static final String UTERX = "UTERX";
    public static final String SPO_DPW = "SPO_DPW";
    public static final String SPO_YOU = "SPO_YOU";
    public static final String SMOK_EVER = "SMOK_ever";
    public static final String SMOK_CURR = "SMOK_curr";
    public static final String STUDY_YN = "STUDY_YN";
    public static final String STUDY_LIST = "STUDY_LIST";
    public static final String PRS_BC_ALPHA = "PRS_BC_alpha";
    public static final String PRS_OC_ALPHA = "PRS_OC_alpha";
    public static final String PRS_BC_ZSCORE = "PRS_BC_zScore";
    public static final String PRS_OC_ZSCORE = "PRS_OC_zScore";
    public static final String EURHER = "EURHER";
}
