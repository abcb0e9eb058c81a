/*
 * Collects the string constants that ExtraRiskInfo imports statically as its JSON property names,
 * plus the NA marker that its encoding methods return. Changing a constant's value changes the key
 * that the matching field is read from and written to, so the value must match the JSON the
 * program exchanges.
 */
package de.cydalin.stammbaum.data.model.fbrek.risk;

public class HCRCodes {

    /**
     * Returned by ocUse(), bmi() and mhtUse() whenever their inputs give no code.
     */
    public static final String NA = "NA";
    public static final String NA_LABEL = "Unbekannt";
    public static final String NAME = "CR_NAME";

    /**
     * Key values are matched case-sensitively and differ in style, such as "Weight" beside
     * "SMOK_ever", so each must be kept exactly as written.
     */
    public static final String WEIGHT = "Weight";
    public static final String WEIGHT_20 = "Weight_20";

    public static final String HEIGHT = "Height";

    public static final String ALCOHOL = "Alcohol";

    public static final String OC_USE = "OC_use";

    public static final String OC_USE_EVER = "OC_use_ever";

    public static final String OC_YEARS_KAT = "OC_years_kat";

    public static final String OC_CURR2Y = "OC_use_curr2y";

    public static final String TUBENLIGATUR = "TL";

    public static final String ENDOMETRIOSE = "Endo";

    public static final String OVARX = "OVARX";

    public static final String MAMMAX = "MAMMAX";

    public static final String ACR_BIRADS = "BIRADS";

    public static final String ACR_BIRADS_YES_NO = "BIRADS_YES_NO";

    public static final String MENARCHE = "Menarche";

    public static final String MENOPAUSE = "Menopause";

    public static final String MENO_YN = "Meno_YN";

    public static final String MHT_USE = "MHT_use";

    public static final String MHT_EVER = "MHT_ever";

    public static final String MHT_YEARS = "MHT_years";

    public static final String MHT_CURR5Y = "MHT_curr5y";

    public static final String MHT_PREP5Y = "MHT_PREP5y";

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

    /**
     * These four keys bind to the PRS alpha and z-score double fields of ExtraRiskInfo.
     */
    public static final String PRS_BC_A = "PRS_BC_alpha";
    public static final String PRS_OC_A = "PRS_OC_alpha";
    public static final String PRS_BC_Z = "PRS_BC_zScore";
    public static final String PRS_OC_Z = "PRS_OC_zScore";

    public static final String EURHER = "EURHER";

}
