/*
 * Holds a set of personal risk-factor answers that Jackson maps to and from JSON, using the key
 * strings in HCRCodes, and turns some of them into short codes. Enum fields start as NA and most
 * numbers as 0, so an absent key leaves an unknown marker in place. Accessors named after each
 * field read and write it. ocUse(), bmi() and mhtUse() each combine several fields into one string
 * and return HCRCodes.NA when the inputs do not settle a value.
 */
package de.cydalin.stammbaum.data.model.fbrek.risk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.cydalin.stammbaum.data.model.Alcohol;

import java.util.ArrayList;
import java.util.List;

import static de.cydalin.stammbaum.data.model.fbrek.risk.HCRCodes.*;

/**
 * JSON keys that match no field are skipped instead of failing deserialization, so input carrying
 * more keys than this class knows still loads.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExtraRiskInfo {

    /**
     * Weight and height feed bmi(), which treats 0 as unknown; 0 is also the default when the key
     * is absent.
     */
    @JsonProperty(WEIGHT)
    private double weight;

    @JsonProperty(WEIGHT_20)
    private double weight20;

    @JsonProperty(HEIGHT)
    private double height;

    /**
     * Starts as a fresh Alcohol rather than null, so alcohol() on an instance built without that
     * key still returns an object.
     */
    @JsonProperty(ALCOHOL)
    private Alcohol alcohol = new Alcohol();

    @JsonProperty(MENARCHE)
    private int menarcheAge;

    /**
     * Each enum answer starts as its NA constant; ocUse() and mhtUse() compare these against YES,
     * NO and NA to pick their codes.
     */
    @JsonProperty(OC_USE_EVER)
    private YesNo ocUseEver = YesNo.NA;

    @JsonProperty(OC_YEARS_KAT)
    private OCYears ocYears = OCYears.NA;

    @JsonProperty(OC_CURR2Y)
    private YesNo ocLast2Years = YesNo.NA;

    @JsonProperty(MENOPAUSE)
    private int menopauseYears;

    @JsonProperty(MENO_YN)
    private YesNo menopause = YesNo.NA;

    @JsonProperty(MHT_EVER)
    private YesNo mhtEver = YesNo.NA;

    @JsonProperty(MHT_YEARS)
    private int mhtYears;

    @JsonProperty(MHT_CURR5Y)
    private YesNo mhtLast5Years = YesNo.NA;

    @JsonProperty(MHT_PREP5Y)
    private HET hetTherapy = HET.NA;

    @JsonProperty(ACR_BIRADS)
    private BIRADS birads = BIRADS.NA;

    @JsonProperty(ENDOMETRIOSE)
    private YesNo endo = YesNo.NA;

    @JsonProperty(TUBENLIGATUR)
    private YesNo tl = YesNo.NA;

    @JsonProperty(OVARX)
    private OneBothNo ovarx = OneBothNo.NA;

    @JsonProperty(MAMMAX)
    private OneBothNo mammax = OneBothNo.NA;

    @JsonProperty(PARITY)
    private int parity;

    @JsonProperty(FIRST_LIVE_BIRTH)
    private int firstLiveBirth;

    @JsonProperty(TUBEX)
    private OneBothNo tubex = OneBothNo.NA;

    @JsonProperty(UTERX)
    private YesNo uterx = YesNo.NA;

    /**
     * Defaults to -1, not 0, so a missing answer differs from zero days per week.
     */
    @JsonProperty(SPO_DPW)
    private int spoDaysPerWeek = -1;

    @JsonProperty(SPO_YOU)
    private SportActivity spoYouth = SportActivity.NA;

    @JsonProperty(SMOK_EVER)
    private YesNo smokEver = YesNo.NA;

    @JsonProperty(SMOK_CURR)
    private YesNo smokCurr = YesNo.NA;

    /**
     * Starts empty. studyList(List) stores the caller's list itself and studyList() hands back the
     * same reference, so a change made through either one is seen by the other.
     */
    @JsonProperty(STUDY_LIST)
    private List<String> studyList = new ArrayList<>();

    @JsonProperty(STUDY_YN)
    private YesNo study = YesNo.NA;

    /**
     * The four PRS values default to 0 when their keys are absent, which cannot be told apart from
     * a real score of 0.
     */
    @JsonProperty(PRS_BC_Z)
    private double prsBcZScore;

    @JsonProperty(PRS_OC_Z)
    private double prsOcZScore;

    @JsonProperty(PRS_BC_A)
    private double prsBcAlpha;

    @JsonProperty(PRS_OC_A)
    private double prsOcAlpha;

    @JsonProperty(EURHER)
    private EuroAncestor europeanAncestor = EuroAncestor.NA;

    /**
     * Accessors use the bare field name with no set or get prefix. The setters return void and do
     * no checking, so any value, including null, is stored as given.
     */
    public void weight(double weight) {
        this.weight = weight;
    }

    public void weight20(double weight20) {
        this.weight20 = weight20;
    }

    public void height(double height) {
        this.height = height;
    }

    public void alcohol(Alcohol alcohol) {
        this.alcohol = alcohol;
    }

    public void menarcheAge(int menarcheAge) {
        this.menarcheAge = menarcheAge;
    }

    public void ocUseEver(YesNo ocUseEver) {
        this.ocUseEver = ocUseEver;
    }

    public void ocYears(OCYears ocYears) {
        this.ocYears = ocYears;
    }

    public void ocLast2Years(YesNo ocLast2Years) {
        this.ocLast2Years = ocLast2Years;
    }

    public void menopauseYears(int menopauseYears) {
        this.menopauseYears = menopauseYears;
    }

    public void menopause(YesNo menopause) {
        this.menopause = menopause;
    }

    public void mhtEver(YesNo mhtEver) {
        this.mhtEver = mhtEver;
    }

    public void mhtYears(int mhtYears) {
        this.mhtYears = mhtYears;
    }

    public void mhtLast5Years(YesNo mhtLast5Years) {
        this.mhtLast5Years = mhtLast5Years;
    }

    public void hetTherapy(HET hetTherapy) {
        this.hetTherapy = hetTherapy;
    }

    public void birads(BIRADS birads) {
        this.birads = birads;
    }

    public void endo(YesNo endo) {
        this.endo = endo;
    }

    public void tl(YesNo tl) {
        this.tl = tl;
    }

    public void ovarx(OneBothNo ovarx) {
        this.ovarx = ovarx;
    }

    public void mammax(OneBothNo mammax) {
        this.mammax = mammax;
    }

    public void tubex(OneBothNo tubex) {
        this.tubex = tubex;
    }

    public void uterx(YesNo uterx) {
        this.uterx = uterx;
    }

    public void spoDaysPerWeek(int spoDaysPerWeek) {
        this.spoDaysPerWeek = spoDaysPerWeek;
    }

    public void spoYouth(SportActivity spoYouth) {
        this.spoYouth = spoYouth;
    }

    public void smokEver(YesNo smokEver) {
        this.smokEver = smokEver;
    }

    public void smokCurr(YesNo smokCurr) {
        this.smokCurr = smokCurr;
    }

    public void europeanAncestor(EuroAncestor europeanAncestor) {
        this.europeanAncestor = europeanAncestor;
    }

    public void study(YesNo study) {
        this.study = study;
    }

    public void studyList(List<String> studyList) {
        this.studyList = studyList;
    }

    public void prsBcAlpha(double prsBcAlpha) {
        this.prsBcAlpha = prsBcAlpha;
    }

    public void prsBcZScore(double prsBcZScore) {
        this.prsBcZScore = prsBcZScore;
    }

    public void prsOcAlpha(double prsOcAlpha) {
        this.prsOcAlpha = prsOcAlpha;
    }

    public void prsOcZScore(double prsOcZScore) {
        this.prsOcZScore = prsOcZScore;
    }

    public double weight() {
        return weight;
    }

    public double weight20() {
        return weight20;
    }

    public double height() {
        return height;
    }

    public int menarcheAge() {
        return menarcheAge;
    }

    public YesNo ocUseEver() {
        return ocUseEver;
    }

    public OCYears ocYears() {
        return ocYears;
    }

    public YesNo ocLast2Years() {
        return ocLast2Years;
    }

    public int menopauseYears() {
        return menopauseYears;
    }

    public YesNo menopause() {
        return menopause;
    }

    public YesNo mhtEver() {
        return mhtEver;
    }

    public int mhtYears() {
        return mhtYears;
    }

    public YesNo mhtLast5Years() {
        return mhtLast5Years;
    }

    public HET hetTherapy() {
        return hetTherapy;
    }

    public BIRADS birads() {
        return birads;
    }

    public YesNo endo() {
        return endo;
    }

    public YesNo tl() {
        return tl;
    }

    public OneBothNo ovarx() {
        return ovarx;
    }

    public OneBothNo mammax() {
        return mammax;
    }

    public OneBothNo tubex() {
        return tubex;
    }

    public YesNo uterx() {
        return uterx;
    }

    public int spoDaysPerWeek() {
        return spoDaysPerWeek;
    }

    public SportActivity spoYouth() {
        return spoYouth;
    }

    public YesNo smokEver() {
        return smokEver;
    }

    public YesNo smokCurr() {
        return smokCurr;
    }

    public YesNo study() {
        return study;
    }

    public EuroAncestor europeanAncestor() {
        return europeanAncestor;
    }

    public double prsBcZScore() {
        return prsBcZScore;
    }

    public double prsOcZScore() {
        return prsOcZScore;
    }

    public double prsBcAlpha() {
        return prsBcAlpha;
    }

    public double prsOcAlpha() {
        return prsOcAlpha;
    }

    public List<String> studyList() {
        return studyList;
    }

    public int parity() {
        return parity;
    }

    public int firstLiveBirth() {
        return firstLiveBirth;
    }

    public Alcohol alcohol() {
        return alcohol;
    }

    /**
     * Encodes the OC answers as "N" for never, "C" when ocLast2Years is YES and "F" otherwise, the
     * last two with an optional years suffix. An ocUseEver of NA gives HCRCodes.NA, and the other
     * two fields are then ignored.
     */
    public String ocUse() {
        if (YesNo.NO.equals(ocUseEver)) return "N";
        if (YesNo.YES.equals(ocUseEver)) {
            // The suffix is ":" plus ocYears.getCode(), left off when the category is NA, so a
            // former user with unknown years gives plain "F".
            String yearsText = ocYears.equals(OCYears.NA) ? "" : ":" + ocYears.getCode();

            // Only an explicit YES makes the use current; a NO or an NA in ocLast2Years both lead
            // to "F".
            if (YesNo.YES.equals(ocLast2Years)) return "C" + yearsText; // current
            return "F" + yearsText; // former
        }
        return HCRCodes.NA;
    }

    /**
     * Height is divided by 100, so it is taken in centimetres, with weight in kilograms. A 0 in
     * either gives HCRCodes.NA instead of a division by zero.
     */
    public String bmi() {
        if (weight == 0d || height == 0d) return HCRCodes.NA;
        // Example: weight 70 and height 175 give 70 / 1.75² = 22.857..., times 100 is 2285.71,
        // Math.round gives 2286, and dividing by 100 yields "22.86".
        double bmi = weight / Math.pow(height / 100d, 2);
        // The double becomes text through string concatenation, so a whole value prints with a
        // trailing ".0", such as "25.0", and a value like 22.9 stays "22.9" rather than "22.90".
        return "" + Math.round(bmi * 100d) / 100d;
    }

    /**
     * This encodes MHT use as "N" for never, "E" or "C" by preparation, "F" when there was no use
     * in the last 5 years, or NA otherwise.
     */
    public String mhtUse() {
        // Only mhtEver, mhtLast5Years and hetTherapy decide the code; mhtYears and menopause are
        // not read here.
        if (YesNo.NO.equals(mhtEver)) return "N";
        if (YesNo.YES.equals(mhtEver)) {
            // "F" is returned when MHT was not used in the last 5 years (former use).
            if (YesNo.NO.equals(mhtLast5Years)) return "F";
            // Otherwise a known preparation gives current use: OESTROGEN maps to "E" and every
            // other non-NA value maps to "C"; any other case falls through to NA.
            if (!hetTherapy.equals(HET.NA)) return hetTherapy.equals(HET.OESTROGEN) ? "E" : "C";
        }
        return HCRCodes.NA;
    }
}
