/*
 * Holds one person's risk-factor answers as a Jackson-bound bean. Each field maps to a fixed JSON
 * key, enum answers start at their NA constant, and most numbers start at zero. The class-level
 * NON_DEFAULT setting leaves properties still at those starting values out of written output, and
 * unknown input keys are ignored. Paired encode and decode methods turn the OC and MHT answers
 * into short code strings and back. BMI helpers compute BMI from weight and height or recover
 * either one from a BMI. Private annotated getters render the study list, PRS alphas and z-scores
 * as text, or null when empty.
 */
package de.cydalin.stammbaum.data.model.fbrek.risk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import de.cydalin.stammbaum.brickbuilder.LexiconDoc;
import de.cydalin.stammbaum.data.model.Alcohol;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static de.cydalin.stammbaum.data.model.fbrek.risk.RiskKeys.NA;

/**
 * This class represents the data from the CANRISK sheet.
 */
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RiskProfile {


    public void setWeight(double weight) {
        this.weight = weight;
    }

    public void setWeight20(double weight20) {
        this.weight20 = weight20;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public void setAlcohol(Alcohol alcohol) {
        this.alcohol = alcohol;
    }

    public void setMenarcheAge(int menarcheAge) {
        this.menarcheAge = menarcheAge;
    }

    public void setOcUseEver(YesNo ocUseEver) {
        this.ocUseEver = ocUseEver;
    }

    public void setOcYears(OCYears ocYears) {
        this.ocYears = ocYears;
    }

    public void setOcLast2Years(YesNo ocLast2Years) {
        this.ocLast2Years = ocLast2Years;
    }

    public void setMenopauseYears(int menopauseYears) {
        this.menopauseYears = menopauseYears;
    }

    public void setMenopause(YesNo menopause) {
        this.menopause = menopause;
    }

    public void setMhtEver(YesNo mhtEver) {
        this.mhtEver = mhtEver;
    }

    public void setMhtYears(double mhtYears) {
        this.mhtYears = mhtYears;
    }

    public void setMhtLast5Years(YesNo mhtLast5Years) {
        this.mhtLast5Years = mhtLast5Years;
    }

    public void setHetTherapy(HET hetTherapy) {
        this.hetTherapy = hetTherapy;
    }

    public String getMhtPreparation() {
        return mhtPreparation;
    }

    /**
     * Null becomes the empty string and any other input is stripped of surrounding whitespace, so
     * "  X " is stored as "X". The field's NON_EMPTY rule then omits an empty preparation when
     * writing.
     */
    public void setMhtPreparation(String mhtPreparation) {
        this.mhtPreparation = mhtPreparation == null ? "" : mhtPreparation.strip();
    }

    public void setBirads(BIRADS birads) {
        this.birads = birads;
    }

    public void setEndo(YesNo endo) {
        this.endo = endo;
    }

    public void setMammax(OneBothNo mammax) {
        this.mammax = mammax;
    }

    public void setTl(YesNo tl) {
        this.tl = tl;
    }

    public void setOvarx(OneBothNo ovarx) {
        this.ovarx = ovarx;
    }

    public void setTubex(OneBothNo tubex) {
        this.tubex = tubex;
    }

    public void setUterx(YesNo uterx) {
        this.uterx = uterx;
    }

    public void setSpoDaysPerWeek(int spoDaysPerWeek) {
        this.spoDaysPerWeek = spoDaysPerWeek;
    }

    public void setSpoYouth(SportActivity spoYouth) {
        this.spoYouth = spoYouth;
    }

    public void setSmokEver(YesNo smokEver) {
        this.smokEver = smokEver;
    }

    public void setSmokCurr(YesNo smokCurr) {
        this.smokCurr = smokCurr;
    }

    public void setEuropeanAncestor(EuroAncestor europeanAncestor) {
        this.europeanAncestor = europeanAncestor;
    }

    public void setStudy(YesNo study) {
        this.study = study;
    }

    public void setStudyList(List<String> studyList) {
        this.studyList = studyList;
    }

    /**
     * Reads the numeric PRS_BC_alpha key by concatenating the double into text and passing it to
     * BCAlpha.parse. For example, 0.5 arrives as "0.5", and a whole number such as 1 arrives as
     * "1.0". The enum setter below writes the same field under the key PRS_BC_alpha_Enum.
     */
    @JsonSetter("PRS_BC_alpha")
    public void setPrsBcAlphaNumber(double alpha) {
        this.prsBcAlpha = BCAlpha.parse("" + alpha);
    }

    public void setPrsBcAlpha(BCAlpha prsBcAlpha) {
        this.prsBcAlpha = prsBcAlpha;
    }

    public void setPrsBcZScore(double prsBcZScore) {
        this.prsBcZScore = prsBcZScore;
    }

    /**
     * Same text conversion as setPrsBcAlphaNumber, feeding OCAlpha.parse from the numeric
     * PRS_OC_alpha key.
     */
    @JsonSetter("PRS_OC_alpha")
    public void setPrsOcAlphaNumber(double alpha) {
        this.prsOcAlpha = OCAlpha.parse("" + alpha);
    }

    public void setPrsOcAlpha(OCAlpha prsOcAlpha) {
        this.prsOcAlpha = prsOcAlpha;
    }

    public void setPrsOcZScore(double prsOcZScore) {
        this.prsOcZScore = prsOcZScore;
    }

    /**
     * Weight and height are plain doubles where 0 means not entered. computeBmi gives no BMI when
     * either is 0 and divides height by 100 before squaring.
     */
    @JsonProperty(value = "Weight")
    @LexiconDoc(key = "label.bio.weight", synonyms = {"report.category.canrisk", "report.category.risk", "report.category.bio"})
    private double weight;
    @JsonProperty(value = "Weight_20")
    @LexiconDoc(key = "label.bio.weight_20", synonyms = {"report.category.canrisk", "report.category.risk", "report.category.bio"})
    private double weight20;
    @JsonProperty(value = "Height")
    @LexiconDoc(key = "label.bio.height", synonyms = {"report.category.canrisk", "report.category.risk", "report.category.bio"})
    private double height;
    /**
     * Starts as a fresh Alcohol object rather than null, so getAlcohol returns an object until
     * setAlcohol stores something else.
     */
    @JsonProperty(value = "Alcohol")
    private Alcohol alcohol = new Alcohol();
    @JsonProperty(value = "Menarche")
    @LexiconDoc(key = "label.repro.age_menarche", synonyms = {"report.category.canrisk", "report.category.risk", "report.category.repro"})
    private int menarcheAge;
    /**
     * Enum answers default to NA, which the summary getters read as unanswered and NON_DEFAULT
     * omits when writing.
     */
    @JsonProperty(value = "OC_use_ever")
    @LexiconDoc(key = "label.repro.pill_ever", synonyms = {"report.category.canrisk", "report.category.risk", "report.category.repro"})
    private YesNo ocUseEver = YesNo.NA;
    @JsonProperty(value = "OC_years_kat")
    @LexiconDoc(key = "enum.ocyears", synonyms = {"report.category.canrisk", "report.category.risk", "report.category.repro"})
    private OCYears ocYears = OCYears.NA;
    @JsonProperty(value = "OC_use_curr2y")
    @LexiconDoc(key = "label.repro.pill_recent", synonyms = {"report.category.canrisk", "report.category.risk", "report.category.repro"})
    private YesNo ocLast2Years = YesNo.NA;
    @JsonProperty(value = "Menopause")
    @LexiconDoc(key = "label.repro.age_menopause", synonyms = {"report.category.canrisk", "report.category.risk", "report.category.repro"})
    private int menopauseYears;
    @JsonProperty(value = "Meno_YN")
    @LexiconDoc(key = "label.repro.menopause", synonyms = {"report.category.canrisk", "report.category.risk", "report.category.repro"})
    private YesNo menopause = YesNo.NA;
    @JsonProperty(value = "MHT_ever")
    @LexiconDoc(key = "label.med.hrt_ever", synonyms = {"report.category.canrisk", "report.category.risk", "report.category.med"})
    private YesNo mhtEver = YesNo.NA;
    @JsonProperty(value = "MHT_years")
    @LexiconDoc(key = "label.med.hrt_years", synonyms = {"report.category.canrisk", "report.category.risk", "report.category.med"})
    private double mhtYears;
    @JsonProperty(value = "MHT_curr5y")
    @LexiconDoc(key = "label.med.hrt_recent", synonyms = {"report.category.canrisk", "report.category.risk", "report.category.med"})
    private YesNo mhtLast5Years = YesNo.NA;
    /**
     * getHrtSummary distinguishes only OESTROGEN from every other value of this field, NA
     * included.
     */
    @JsonProperty(value = "MHT_PREP5y")
    @LexiconDoc(key = "enum.het", synonyms = {"report.category.canrisk", "report.category.risk", "report.category.med"})
    private HET hetTherapy = HET.NA;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonProperty(value = "HET_PREP")
    @LexiconDoc(key = "label.med.hrt_preparation", synonyms = {"report.category.canrisk", "report.category.risk", "report.category.med"})
    private String mhtPreparation = "";
    @JsonProperty(value = "BIRADS")
    @LexiconDoc(key = "enum.birads", synonyms = {"report.category.canrisk", "report.category.risk", "report.category.med"})
    private BIRADS birads = BIRADS.NA;

    @JsonProperty(value = "Endo")
    @LexiconDoc(key = "label.repro.endometriosis", synonyms = {"report.category.canrisk", "report.category.risk", "report.category.repro"})
    private YesNo endo = YesNo.NA;
    @JsonProperty(value = "TL")
    @LexiconDoc(key = "label.repro.tubal_ligation", synonyms = {"report.category.canrisk", "report.category.risk", "report.category.repro"})
    private YesNo tl = YesNo.NA;
    @JsonProperty(value = "OVARX")
    @LexiconDoc(key = "label.op.oophorectomy", synonyms = {"report.category.canrisk", "report.category.risk", "report.category.op"})
    private OneBothNo ovarx = OneBothNo.NA;
    @JsonProperty(value = "MAMMAX")
    @LexiconDoc(key = "label.op.mastectomy", synonyms = {"report.category.canrisk", "report.category.risk", "report.category.op"})
    private OneBothNo mammax = OneBothNo.NA;
    @JsonProperty(value = "PARITY")
    private int parity;
    @JsonProperty(value = "FIRST_LIVE_BIRTH")
    private int firstLiveBirth;
    @JsonProperty(value = "TUBEX")
    @LexiconDoc(key = "label.op.salpingectomy", synonyms = {"report.category.canrisk", "report.category.risk", "report.category.op"})
    private OneBothNo tubex = OneBothNo.NA;
    @JsonProperty(value = "UTERX")
    @LexiconDoc(key = "label.op.hysterectomy", synonyms = {"report.category.canrisk", "report.category.risk", "report.category.op"})
    private YesNo uterx = YesNo.NA;
    /**
     * Defaults to -1 rather than 0, so zero sports days per week stays a real answer distinct from
     * not entered. Because -1 is the starting value, NON_DEFAULT omits it when writing.
     */
    @JsonProperty(value = "SPO_DPW")
    @LexiconDoc(key = "label.lifestyle.sports_per_week", synonyms = {"report.category.canrisk", "report.category.risk", "report.category.lifestyle"})
    private int spoDaysPerWeek = -1;
    @JsonProperty(value = "SPO_YOU")
    @LexiconDoc(key = "label.lifestyle.sports_youth", synonyms = {"report.category.canrisk", "report.category.risk", "report.category.lifestyle"})
    private SportActivity spoYouth = SportActivity.NA;
    @JsonProperty(value = "SMOK_ever")
    @LexiconDoc(key = "label.lifestyle.smoking_ever", synonyms = {"report.category.canrisk", "report.category.risk", "report.category.lifestyle"})
    private YesNo smokEver = YesNo.NA;
    @JsonProperty(value = "SMOK_curr")
    @LexiconDoc(key = "label.lifestyle.smoking_current", synonyms = {"report.category.canrisk", "report.category.risk", "report.category.lifestyle"})
    private YesNo smokCurr = YesNo.NA;
    @JsonProperty(value = "STUDY_LIST")
    private List<String> studyList = new ArrayList<>();
    @JsonProperty(value = "STUDY_YN")
    @LexiconDoc(key = "label.lifestyle.study_participation", synonyms = {"report.category.canrisk", "report.category.risk", "report.category.lifestyle"})
    private YesNo study = YesNo.NA;
    /**
     * A z-score of 0 counts as absent only while the matching alpha is still NA; see
     * getPrsBcZScoreValue.
     */
    @JsonProperty(value = "PRS_BC_zScore")
    private double prsBcZScore;
    @JsonProperty(value = "PRS_OC_zScore")
    private double prsOcZScore;
    @JsonProperty(value = "PRS_BC_alpha_Enum")
    private BCAlpha prsBcAlpha = BCAlpha.NA;
    @JsonProperty(value = "PRS_OC_alpha_Enum")
    private OCAlpha prsOcAlpha = OCAlpha.NA;

    @JsonProperty(value = "EURHER")
    @LexiconDoc(key = "label.lifestyle.european_ancestry", synonyms = {"report.category.canrisk", "report.category.risk", "report.category.lifestyle"})
    private EuroAncestor europeanAncestor = EuroAncestor.NA;

    public double getWeight() {
        return weight;
    }

    public double getWeight20() {
        return weight20;
    }

    public double getHeight() {
        return height;
    }

    public int getMenarcheAge() {
        return menarcheAge;
    }

    public YesNo getOcUseEver() {
        return ocUseEver;
    }

    public OCYears getOcYears() {
        return ocYears;
    }

    public YesNo getOcLast2Years() {
        return ocLast2Years;
    }

    public int getMenopauseYears() {
        return menopauseYears;
    }

    public YesNo getMenopause() {
        return menopause;
    }

    public YesNo getMhtEver() {
        return mhtEver;
    }

    public double getMhtYears() {
        return mhtYears;
    }

    public YesNo getMhtLast5Years() {
        return mhtLast5Years;
    }

    public HET getHetTherapy() {
        return hetTherapy;
    }

    public BIRADS getBirads() {
        return birads;
    }

    public YesNo getEndo() {
        return endo;
    }

    public YesNo getTl() {
        return tl;
    }

    public OneBothNo getOvarx() {
        return ovarx;
    }

    public OneBothNo getMammax() {
        return mammax;
    }

    public OneBothNo getTubex() {
        return tubex;
    }

    public YesNo getUterx() {
        return uterx;
    }

    public int getSpoDaysPerWeek() {
        return spoDaysPerWeek;
    }

    public SportActivity getSpoYouth() {
        return spoYouth;
    }

    public YesNo getSmokEver() {
        return smokEver;
    }

    public YesNo getSmokCurr() {
        return smokCurr;
    }

    public YesNo getStudy() {
        return study;
    }

    public EuroAncestor getEuropeanAncestor() {
        return europeanAncestor;
    }

    public double getPrsBcZScore() {
        return prsBcZScore;
    }

    public double getPrsOcZScore() {
        return prsOcZScore;
    }

    public BCAlpha getPrsBcAlpha() {
        return prsBcAlpha;
    }

    public OCAlpha getPrsOcAlpha() {
        return prsOcAlpha;
    }

    public List<String> getStudyList() {
        return studyList;
    }

    public int getParity() {
        return parity;
    }

    public int getFirstLiveBirth() {
        return firstLiveBirth;
    }

    public Alcohol getAlcohol() {
        return alcohol;
    }

    /**
     * Encodes the OC answers as one string. Never used gives "N". Used gives "C" when the two-year
     * answer is YES, and "F" when it is NO or NA. Either letter is followed by ":" and the OCYears
     * code unless ocYears is NA. An NA ever-answer gives NA. Example: ever YES, last two years NO,
     * ocYears NA gives "F".
     */
    public String getOcUseSummary() {
        if (YesNo.NO.equals(this.ocUseEver)) {
            return "N";
        } else if (YesNo.YES.equals(this.ocUseEver)) {
            String usageLength = this.ocYears.equals(OCYears.NA) ? "" : ":" + this.ocYears.getCode();
            if (YesNo.YES.equals(this.ocLast2Years)) {
                return "C" + usageLength;
            } else {
                return "F" + usageLength;
            }
        }
        return NA;
    }

    /**
     * Decodes strings in the getOcUseSummary form. Null and NA change nothing, and "N" sets only
     * ocUseEver, leaving the other OC fields as they were. A leading C or F sets ever to YES and
     * the two-year answer to YES or NO. Any text after the first colon then sets ocYears, even
     * when the string began with neither letter.
     */
    public void setOcUseSummary(String ocUseSummary) {
        if (ocUseSummary == null) {
            return;
        }
        if (ocUseSummary.equals("N")) {
            this.setOcUseEver(YesNo.NO);
            return;
        }
        if (ocUseSummary.equals(NA)) {
            return;
        }
        if (ocUseSummary.startsWith("C")) {
            this.setOcUseEver(YesNo.YES);
            this.setOcLast2Years(YesNo.YES);
        }
        if (ocUseSummary.startsWith("F")) {
            this.setOcUseEver(YesNo.YES);
            this.setOcLast2Years(YesNo.NO);
        }
        // Limit 2 keeps any further colons inside the second part, and a blank second part such as
        // in "C:" leaves ocYears unchanged. The part is first read as a number and floored, so
        // "F:4.7" sets OCYears.fromYearCount(4). Text that Double.parseDouble rejects falls back
        // to OCYears.parse.
        String[] parts = ocUseSummary.split(":", 2);
        if (parts.length >= 2) {
            if (parts[1].isBlank()) {
                return;
            }
            try {
                int years = (int) Math.floor(Double.parseDouble(parts[1].trim()));
                this.setOcYears(OCYears.fromYearCount(years));
            } catch (NumberFormatException ex1) {
                this.setOcYears(OCYears.parse(parts[1].trim()));
            }
        }
    }

    /**
     * Gives the BMI in Double's text form, for example "22.86", or NA when weight or height is 0.
     */
    public String getBmiText() {
        Double bmi = getBmi();
        if (bmi != null) {
            return "" + bmi;
        }
        return NA;
    }

    /**
     * Computed from the current weight and height on every call, so later changes to either field
     * are reflected.
     */
    @LexiconDoc(key = "label.bio.bmi", help = "report.field.bmi.description", synonyms = {"report.category.canrisk", "report.category.risk", "report.category.bio"})
    private Double getBmi() {
        return computeBmi(weight, height);
    }

    /**
     * Divides weight by the square of height/100, then rounds to two decimals by scaling by 100,
     * applying Math.round and dividing back. Example: weight 70 and height 175 give 70 / 3.0625 =
     * 22.857..., which scales to 2285.71, rounds to 2286 and returns 22.86. Returns null only when
     * an input is exactly 0.
     */
    public static Double computeBmi(double weight, double height) {
        if (weight != 0 && height != 0) {
            return Math.round((weight / Math.pow(height / 100.0, 2)) * 100D) / 100D;
        } else {
            return null;
        }
    }

    /**
     * Inverts computeBmi as weight = BMI × (height/100)². A null or NA argument leaves weight
     * unchanged, and other text goes straight to Double.parseDouble, so non-numeric input throws
     * NumberFormatException to the caller. Example: "22.86" and "175" give 22.86 × 3.0625 =
     * 70.00875, stored unrounded.
     */
    public void setWeightFromBmi(String bmi, String measuredHeight) {
        if (bmi == null || bmi.equals(NA) || measuredHeight == null || measuredHeight.equals(NA)) {
            return;
        }
        double height = Double.parseDouble(measuredHeight);
        double weight = Double.parseDouble(bmi) * Math.pow(height / 100, 2);
        this.setWeight(weight);
    }

    /**
     * Solves the same formula for height as sqrt(weight / BMI) × 100, with null, NA and unparsable
     * input behaving as in setWeightFromBmi. A BMI of zero or below skips the division and leaves
     * height as it was. Example: weight "70" and BMI "22.86" give sqrt(3.0621) × 100 ≈ 174.99.
     */
    public void setHeightFromBmi(String bmi, String measuredWeight) {
        if (bmi == null || bmi.equals(NA) || measuredWeight == null || measuredWeight.equals(NA)) {
            return;
        }
        double bmiVal = Double.parseDouble(bmi);
        double weight = Double.parseDouble(measuredWeight);
        if (bmiVal > 0) {
            double height = Math.sqrt(weight / bmiVal) * 100;
            this.setHeight(height);
        }
    }

    /**
     * Encodes the MHT answers. Never gives "N". Ever YES gives "F" when the five-year answer is NO
     * and NA when it is NA; otherwise "E" for OESTROGEN and "C" for any other HET value, HET.NA
     * included. An NA ever-answer gives NA.
     */
    public String getHrtSummary() {
        if (YesNo.NO.equals(this.mhtEver)) {
            return "N";
        } else if (YesNo.YES.equals(this.mhtEver)) {
            if (YesNo.NO.equals(this.mhtLast5Years)) {
                return "F";
            } else if (YesNo.NA.equals(this.mhtLast5Years)) {
                return NA;
            } else {
                return this.hetTherapy.equals(HET.OESTROGEN) ? "E" : "C";
            }
        }
        return NA;
    }

    /**
     * Reverses getHrtSummary for "N", "F", "E" and "C"; any other string, NA included, matches no
     * case and changes nothing. "N" and "F" leave the fields they do not name untouched. "C"
     * always stores HET.OTHER, so any HET value encoded as "C" reads back as OTHER.
     */
    public void setHrtSummary(String hrtSummary) {
        if (hrtSummary == null) {
            return;
        }
        switch (hrtSummary) {
            case "N" -> this.setMhtEver(YesNo.NO);
            case "F" -> {
                this.setMhtEver(YesNo.YES);
                this.setMhtLast5Years(YesNo.NO);
            }
            case "E" -> {
                this.setMhtEver(YesNo.YES);
                this.setMhtLast5Years(YesNo.YES);
                this.setHetTherapy(HET.OESTROGEN);
            }
            case "C" -> {
                this.setMhtEver(YesNo.YES);
                this.setMhtLast5Years(YesNo.YES);
                this.setHetTherapy(HET.OTHER);
            }
        }

    }

    /**
     * Drops null and blank entries, strips the rest and joins them with ", ", so [" A ", null, "",
     * "B"] gives "A, B". Returns null rather than an empty string when nothing remains.
     */
    @LexiconDoc(key = "label.risk.studies", help = "report.risk.studies.description", synonyms = {"report.category.canrisk", "report.category.risk", "report.category.lifestyle"})
    private String getStudyListText() {
        String studies = studyList.stream().filter(s -> s != null && !s.isBlank()).map(String::strip).collect(Collectors.joining(", "));
        return studies.isEmpty() ? null : studies;
    }

    /**
     * An NA alpha yields null instead of a display name, so an absent value renders as nothing.
     */
    @LexiconDoc(key = "label.med.prs_bc_alpha", help = "report.risk.prs_alpha.description", synonyms = {"report.category.canrisk", "report.category.risk", "report.category.med"})
    private String getPrsBcAlphaText() {
        return prsBcAlpha == BCAlpha.NA ? null : prsBcAlpha.getDisplayName();
    }

    /**
     * Returns null only when the z-score is 0 and the alpha is NA. A 0 z-score next to a known
     * alpha is kept as 0.0, because 0 alone cannot be told apart from the unset default.
     */
    @LexiconDoc(key = "label.med.prs_bc_zscore", help = "report.risk.prs_z.description", synonyms = {"report.category.canrisk", "report.category.risk", "report.category.med"})
    private Double getPrsBcZScoreValue() {
        return prsBcZScore == 0 && prsBcAlpha == BCAlpha.NA ? null : prsBcZScore;
    }

    @LexiconDoc(key = "label.med.prs_oc_alpha", help = "report.risk.prs_alpha.description", synonyms = {"report.category.canrisk", "report.category.risk", "report.category.med"})
    private String getPrsOcAlphaText() {
        return prsOcAlpha == OCAlpha.NA ? null : prsOcAlpha.getDisplayName();
    }

    /**
     * Same rule as getPrsBcZScoreValue, applied to the OC z-score and alpha.
     */
    @LexiconDoc(key = "label.med.prs_oc_zscore", help = "report.risk.prs_z.description", synonyms = {"report.category.canrisk", "report.category.risk", "report.category.med"})
    private Double getPrsOcZScoreValue() {
        return prsOcZScore == 0 && prsOcAlpha == OCAlpha.NA ? null : prsOcZScore;
    }
}
