/*
 * Holds a child's medical history: pregnancy, birth, neonatal findings, development, schooling,
 * behaviour and dated physical examinations, stored as Jackson-mapped fields with preset initial
 * values. isDefault serialises the record and a freshly built one, prunes null and blank text from
 * both trees, and compares them, so the initial values act as the baseline for an empty record.
 * Percentile and age values are derived on demand. They use the gender and birth date handed in
 * through setGenderAndBirthDate, which must run before any of those methods. Birth percentiles
 * come from PercentileService.getBirthService, and examination percentiles from
 * getReferenceService. The set and map fields also feed small list and lookup helpers that return
 * null when nothing is recorded.
 */
package de.cydalin.stammbaum.data.model.child;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.cydalin.stammbaum.brickbuilder.LexiconDoc;
import de.cydalin.stammbaum.controller.DateFormats;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.percentile.PercentileResult;
import de.cydalin.stammbaum.controller.percentile.PercentileService;
import de.cydalin.stammbaum.data.io.FamilyTreeFile;
import de.cydalin.stammbaum.data.model.Gender;
import de.cydalin.stammbaum.data.model.fbrek.risk.YesNo;

import java.time.LocalDate;
import java.time.Period;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Unknown JSON keys are skipped when reading. NON_DEFAULT makes Jackson leave out values equal to
 * those of a freshly constructed instance when writing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public class ChildMedicalHistory {

    /**
     * Starts at NA rather than NO. The initial value of every field here is part of the baseline
     * isDefault compares against, so changing one changes which records count as empty.
     */
    @JsonProperty
    @LexiconDoc(key = "label.family.consanguinity_alt", synonyms = {"label.dev.title", "label.view.tab_pregnancy"})
    private YesNo consanguine = YesNo.NA;
    @JsonProperty
    @LexiconDoc(key = "label.repro.miscarriages", synonyms = {"label.dev.title", "label.view.tab_pregnancy"})
    private YesNo previousMiscarriages = YesNo.NA;
    @JsonProperty
    @LexiconDoc(key = "label.med.conception_mode", synonyms = {"label.dev.title", "label.view.tab_pregnancy"})
    private ModeOfConception modeOfConception = ModeOfConception.NA;
    @JsonProperty
    @LexiconDoc(key = "label.med.folic_acid", synonyms = {"label.dev.title", "label.view.tab_pregnancy"})
    private YesNo folicAcidSupplementation = YesNo.NA;
    /**
     * Set.of is immutable, so it is wrapped in a HashSet to keep the set changeable in place. NO
     * is the initial member, and teratogensList drops it again.
     */
    @JsonProperty
    @JsonPropertyOrder(alphabetic = true)
    private Set<Teratogen> teratogenicExposure = new HashSet<>(Set.of(Teratogen.NO));
    @JsonProperty
    @LexiconDoc(key = "report.child.teratogens_info", synonyms = {"label.dev.title", "label.view.tab_pregnancy"})
    private String teratogenicExposureInfo;

    /**
     * Unlike the tri-state answers above, this starts at NO instead of NA.
     */
    @JsonProperty
    @LexiconDoc(key = "label.med.ultrasound_findings", synonyms = {"label.dev.title", "label.view.tab_pregnancy"})
    private YesNo ultrasoundAbnormalities = YesNo.NO;
    @JsonProperty
    @LexiconDoc(key = "label.med.ultrasound_findings_info", synonyms = {"label.dev.title", "label.view.tab_pregnancy"})
    private String ultrasoundAbnormalitiesInfo;
    /**
     * All four diagnostics start recorded as NO. prenatalResult therefore returns NO for them on a
     * fresh record rather than null.
     */
    @JsonProperty
    @JsonPropertyOrder(alphabetic = true)
    private Map<PrenatalDiagnostic, FindingStatus> prenatalDiagnostics = new HashMap<>(Map.of(PrenatalDiagnostic.ETS,
            FindingStatus.NO, PrenatalDiagnostic.NIPT, FindingStatus.NO, PrenatalDiagnostic.CVS, FindingStatus.NO,
            PrenatalDiagnostic.AC, FindingStatus.NO));
    @JsonProperty
    @LexiconDoc(key = "report.child.prenatal_info", synonyms = {"label.dev.title", "label.view.tab_pregnancy"})
    private String prenatalDiagnosticsInfo;
    @JsonPropertyOrder(alphabetic = true)
    @JsonProperty
    private Set<Complications> complications = new HashSet<>(Set.of(Complications.NO));
    @JsonProperty
    @LexiconDoc(key = "report.child.pregnancy_complications_info", synonyms = {"label.dev.title", "label.view.tab_pregnancy"})
    private String complicationsInfo;
    @JsonProperty
    @LexiconDoc(key = "label.med.birth_mode", synonyms = {"label.dev.title", "label.view.tab_perinatal"})
    private BirthMode modeOfBirth = BirthMode.NA;
    /**
     * Supplies the gestational age and the birth weight, height and head circumference that
     * computePercentile reads.
     */
    @JsonProperty
    private PerinatalData birth = new PerinatalData();
    @JsonProperty
    @LexiconDoc(key = "label.med.birth_complications", synonyms = {"label.dev.title", "label.view.tab_perinatal"})
    private YesNo birthComplications = YesNo.NA;
    @JsonProperty
    @LexiconDoc(key = "label.med.birth_complications_info", synonyms = {"label.dev.title", "label.view.tab_perinatal"})
    private String birthComplicationsInfo;
    @JsonProperty
    @LexiconDoc(key = "label.med.newborn_screening", synonyms = {"label.dev.title", "label.view.tab_perinatal"})
    private FindingStatus newbornScreening = FindingStatus.NO;
    @JsonProperty
    @LexiconDoc(key = "label.med.newborn_screening_info", synonyms = {"label.dev.title", "label.view.tab_perinatal"})
    private String newbornScreeningInfo;
    @JsonProperty
    @JsonPropertyOrder(alphabetic = true)
    private Set<NeonatalComplication> abnormalities = new HashSet<>(Set.of(NeonatalComplication.NO));
    @JsonProperty
    @LexiconDoc(key = "report.child.neonatal_findings_info", synonyms = {"label.dev.title", "label.view.tab_neonatal"})
    private String abnormalitiesInfo;
    /**
     * Starts empty. milestoneAge returns null for any milestone that was never put here.
     */
    @JsonPropertyOrder(alphabetic = true)
    @JsonProperty
    private Map<DevelopmentMilestones, Integer> developmentMilestones = new HashMap<>();
    @JsonProperty
    @LexiconDoc(key = "report.child.milestones_info", synonyms = {"label.dev.title", "label.view.tab_toddler"})
    private String developmentMilestonesInfo;
    @JsonProperty
    @LexiconDoc(key = "label.dev.preschool", synonyms = {"label.dev.title", "label.view.tab_other"})
    private PreschoolSetting preschoolAttended = PreschoolSetting.NA;
    @JsonProperty
    @LexiconDoc(key = "label.dev.school_type", synonyms = {"label.dev.title", "label.view.tab_other"})
    private SchoolPlacement schoolType = SchoolPlacement.NA;
    @JsonProperty
    @LexiconDoc(key = "label.person.education", synonyms = {"label.dev.title", "label.view.tab_other"})
    private EducationalQualification highestDegree = EducationalQualification.NONE;
    @JsonProperty
    @LexiconDoc(key = "label.med.disability_degree", synonyms = {"label.dev.title", "label.view.tab_other"})
    private String disabilityDegree;
    @JsonProperty
    @LexiconDoc(key = "label.common.additional_notes", synonyms = {"label.dev.title", "label.view.tab_other"})
    private String additionalNotes;

    /**
     * Its body index maps an examination date to the BodyMeasurements taken that day. Every
     * latest, previous, series and count method below walks this map.
     */
    @JsonProperty
    private PhysicalExamination physicalExaminationRecord = new PhysicalExamination();

    @JsonProperty
    @LexiconDoc(key = "label.dev.observations", synonyms = {"label.dev.title", "label.view.tab_behavioral"})
    private String behavioralProblems;

    /**
     * Both trees come from the same mapper, so null and blank text count alike after pruning.
     * Setting additionalNotes to "  " keeps the record default, while "x" does not.
     */
    @JsonIgnore
    public boolean isDefault() {
        // Compares the JSON trees with null and blank text values removed
        ObjectMapper jsonMapper = FamilyTreeFile.jsonMapper;
        return pruneEmpty(jsonMapper.valueToTree(this))
                .equals(pruneEmpty(jsonMapper.valueToTree(new ChildMedicalHistory())));
    }

    private static JsonNode pruneEmpty(JsonNode node) {
        if (node instanceof ObjectNode objectNode) {
            // The names are copied into a list first, so removing members does not disturb the
            // iteration over the node's own properties.
            for (var fieldName : new ArrayList<>(objectNode.properties().stream()
                    .map(Map.Entry::getKey).toList())) {
                JsonNode child = objectNode.get(fieldName);
                // Only object members are removed. Null or blank elements inside arrays are kept;
                // only objects nested in them are pruned. The && binds before ||, so the blank
                // check applies to text nodes only.
                if (child.isNull() || child.isTextual() && child.asText().isBlank()) {
                    objectNode.remove(fieldName);
                } else {
                    pruneEmpty(child);
                }
            }
        } else if (node.isArray()) {
            node.forEach(ChildMedicalHistory::pruneEmpty);
        }
        // The node is changed in place and the same instance is returned, so callers must pass
        // trees they own, as valueToTree provides.
        return node;
    }

    public YesNo getConsanguine() {
        return consanguine;
    }

    public void setConsanguine(YesNo consanguine) {
        this.consanguine = consanguine;
    }

    public YesNo getPreviousMiscarriages() {
        return previousMiscarriages;
    }

    public void setPreviousMiscarriages(YesNo previousMiscarriages) {
        this.previousMiscarriages = previousMiscarriages;
    }

    public ModeOfConception getModeOfConception() {
        return modeOfConception;
    }

    public void setModeOfConception(ModeOfConception modeOfConception) {
        this.modeOfConception = modeOfConception;
    }

    public YesNo getFolicAcidSupplementation() {
        return folicAcidSupplementation;
    }

    public void setFolicAcidSupplementation(YesNo folicAcidSupplementation) {
        this.folicAcidSupplementation = folicAcidSupplementation;
    }

    public Set<Teratogen> getTeratogenicExposure() {
        return teratogenicExposure;
    }

    public void setTeratogenicExposure(Set<Teratogen> teratogenicExposure) {
        this.teratogenicExposure = teratogenicExposure;
    }

    /**
     * Each info text is exposed as an Optional; passing null to the setter clears it.
     */
    public Optional<String> getTeratogenicExposureInfo() {
        return Optional.ofNullable(teratogenicExposureInfo);
    }

    public void setTeratogenicExposureInfo(String teratogenicExposureInfo) {
        this.teratogenicExposureInfo = teratogenicExposureInfo;
    }

    public YesNo getUltrasoundAbnormalities() {
        return ultrasoundAbnormalities;
    }

    public void setUltrasoundAbnormalities(YesNo ultrasoundAbnormalities) {
        this.ultrasoundAbnormalities = ultrasoundAbnormalities;
    }

    public Optional<String> getUltrasoundAbnormalitiesInfo() {
        return Optional.ofNullable(ultrasoundAbnormalitiesInfo);
    }

    public void setUltrasoundAbnormalitiesInfo(String ultrasoundAbnormalitiesInfo) {
        this.ultrasoundAbnormalitiesInfo = ultrasoundAbnormalitiesInfo;
    }

    public Map<PrenatalDiagnostic, FindingStatus> getPrenatalDiagnostics() {
        return prenatalDiagnostics;
    }

    public void setPrenatalDiagnostics(Map<PrenatalDiagnostic, FindingStatus> prenatalDiagnostics) {
        this.prenatalDiagnostics = prenatalDiagnostics;
    }

    public Optional<String> getPrenatalDiagnosticsInfo() {
        return Optional.ofNullable(prenatalDiagnosticsInfo);
    }

    public void setPrenatalDiagnosticsInfo(String prenatalDiagnosticsInfo) {
        this.prenatalDiagnosticsInfo = prenatalDiagnosticsInfo;
    }

    public Set<Complications> getComplications() {
        return complications;
    }

    public void setComplications(Set<Complications> complications) {
        this.complications = complications;
    }

    public Optional<String> getComplicationsInfo() {
        return Optional.ofNullable(complicationsInfo);
    }

    public void setComplicationsInfo(String complicationsInfo) {
        this.complicationsInfo = complicationsInfo;
    }

    public BirthMode getModeOfBirth() {
        return modeOfBirth;
    }

    public void setModeOfBirth(BirthMode modeOfBirth) {
        this.modeOfBirth = modeOfBirth;
    }

    public PerinatalData getBirth() {
        return birth;
    }

    public void setBirth(PerinatalData birth) {
        this.birth = birth;
    }

    public YesNo getBirthComplications() {
        return birthComplications;
    }

    public void setBirthComplications(YesNo birthComplications) {
        this.birthComplications = birthComplications;
    }

    public Optional<String> getBirthComplicationsInfo() {
        return Optional.ofNullable(birthComplicationsInfo);
    }

    public void setBirthComplicationsInfo(String birthComplicationsInfo) {
        this.birthComplicationsInfo = birthComplicationsInfo;
    }

    public FindingStatus getNewbornScreening() {
        return newbornScreening;
    }

    public void setNewbornScreening(FindingStatus newbornScreening) {
        this.newbornScreening = newbornScreening;
    }

    public Optional<String> getNewbornScreeningInfo() {
        return Optional.ofNullable(newbornScreeningInfo);
    }

    public void setNewbornScreeningInfo(String newbornScreeningInfo) {
        this.newbornScreeningInfo = newbornScreeningInfo;
    }

    public Set<NeonatalComplication> getAbnormalities() {
        return abnormalities;
    }

    public void setAbnormalities(Set<NeonatalComplication> abnormalities) {
        this.abnormalities = abnormalities;
    }

    public Optional<String> getAbnormalitiesInfo() {
        return Optional.ofNullable(abnormalitiesInfo);
    }

    public void setAbnormalitiesInfo(String abnormalitiesInfo) {
        this.abnormalitiesInfo = abnormalitiesInfo;
    }

    public Map<DevelopmentMilestones, Integer> getDevelopmentMilestones() {
        return developmentMilestones;
    }

    public void setDevelopmentMilestones(Map<DevelopmentMilestones, Integer> developmentMilestones) {
        this.developmentMilestones = developmentMilestones;
    }

    public Optional<String> getDevelopmentMilestonesInfo() {
        return Optional.ofNullable(developmentMilestonesInfo);
    }

    public void setDevelopmentMilestonesInfo(String developmentMilestonesInfo) {
        this.developmentMilestonesInfo = developmentMilestonesInfo;
    }

    public PreschoolSetting getPreschoolAttended() {
        return preschoolAttended;
    }

    public void setPreschoolAttended(PreschoolSetting preschoolAttended) {
        this.preschoolAttended = preschoolAttended;
    }

    public SchoolPlacement getSchoolType() {
        return schoolType;
    }

    public void setSchoolType(SchoolPlacement schoolType) {
        this.schoolType = schoolType;
    }

    public EducationalQualification getHighestDegree() {
        return highestDegree;
    }

    public void setHighestDegree(EducationalQualification highestDegree) {
        this.highestDegree = highestDegree;
    }

    public Optional<String> getDisabilityDegree() {
        return Optional.ofNullable(disabilityDegree);
    }

    public void setDisabilityDegree(String disabilityDegree) {
        this.disabilityDegree = disabilityDegree;
    }

    public Optional<String> getAdditionalNotes() {
        return Optional.ofNullable(additionalNotes);
    }

    public void setAdditionalNotes(String additionalNotes) {
        this.additionalNotes = additionalNotes;
    }

    public PhysicalExamination getPhysicalExaminationRecord() {
        return physicalExaminationRecord;
    }

    public void setPhysicalExaminationRecord(PhysicalExamination physicalExaminationRecord) {
        this.physicalExaminationRecord = physicalExaminationRecord;
    }

    /**
     * Unlike the other text fields, this getter returns the raw, possibly null String.
     */
    public String getBehavioralProblems() {
        return behavioralProblems;
    }

    public void setBehavioralProblems(String behavioralProblems) {
        this.behavioralProblems = behavioralProblems;
    }

    // --- Percentile context ------------------------------------------------
    //
    // Gender and birth date of the child, set via setGenderAndBirthDate and
    // used for the percentile lookups and the age calculation below.

    private Gender gender;
    /**
     * This stays null, not Optional.empty, until setGenderAndBirthDate runs. The percentile and
     * age methods call isPresent or isEmpty on it, so that call has to come first.
     */
    private Optional<LocalDate> birthDate;

    /**
     * Percentile of the birth measurement of the given type at the gestational age in days,
     * or NaN when no birth reference service is registered.
     */
    @LexiconDoc(excludedValues = MeasurementType.class, allowedValues = "MeasurementType", skip = true, key = "label.bio.percentile", synonyms = {"label.dev.title",
            "label.view.tab_perinatal"})
    private double computePercentile(MeasurementType type) {
        // The gestational age is built in days. If weeks are null or -1 the age stays 0, and days
        // of -1 add nothing. For example, 38 weeks and 4 days gives 38 * 7 + 4 = 270.
        int measurementAge = 0;
        if (birth.getGestationalWeeks() != null && birth.getGestationalWeeks() != -1) {
            measurementAge = birth.getGestationalWeeks() * 7;
            if (birth.getGestationalDays() != -1) {
                measurementAge += birth.getGestationalDays();
            }
        }
        // measurementValue switches over HEIGHT, WEIGHT, HEAD_CIRCUMFERENCE and BMI without a
        // default, so only BMI reaches this default. It is looked up with 0.0.
        double value = switch (type) {
            case WEIGHT -> birth.getWeight();
            case HEIGHT -> birth.getHeight();
            case HEAD_CIRCUMFERENCE -> birth.getHeadCircumference();
            default -> 0.0;
        };
        // NaN marks a missing birth service here, whereas the examination methods below signal
        // missing results with null.
        PercentileService service = PercentileService.getBirthService();
        if (service == null) {
            return Double.NaN;
        }
        else {
            return service.percentileFor(gender, type, measurementAge, value).percentile();
        }
    }

    /**
     * Hands over the gender and birth date of the child this record belongs to.
     */
    public void setGenderAndBirthDate(Gender gender, Optional<LocalDate> birthDate) {
        // Gender is passed unchanged to the percentile services, so a null gender reaches them as
        // null.
        this.gender = gender;
        this.birthDate = birthDate;
    }

    /**
     * Description of the registered birth reference, or an empty string when no birth service is registered.
     */
    @LexiconDoc(skip = true, key = "label.bio.percentile.reference_birth", synonyms = {"label.dev.title", "label.view.tab_perinatal"})
    private String percentileReferenceBirth() {
        PercentileService service = PercentileService.getBirthService();
        // Returns an empty string rather than null when no service is registered.
        return service == null ? "" : service.describe();
    }

    /**
     * Description of the service returned by {@link PercentileService#getReferenceService()}, or an empty
     * string when nothing is registered.
     */
    @LexiconDoc(skip = true, key = "label.bio.percentile.reference", synonyms = {"label.dev.title", "label.view.tab_physical"})
    private String percentileReference() {
        PercentileService service = PercentileService.getReferenceService();
        // Same pattern as percentileReferenceBirth, but for the reference service used by the
        // examination percentiles.
        return service == null ? "" : service.describe();
    }

    /**
     * Percentile of the most recent examination against the reference service, using the child's gender
     * and age at the examination date. Returns null if there is no examination or no valid result.
     */
    @LexiconDoc(skip = true, key = "label.bio.latest_percentile",
            excludedValues = MeasurementType.class, allowedValues = "MeasurementType",
            synonyms = {"label.dev.title", "label.view.tab_physical"})
    private Double latestPercentile(MeasurementType type) {
        // Only the newest examination is considered. If its percentile is null or NaN, the result
        // is null even when an older examination would give a value; latestMeasuredValue behaves
        // differently.
        return physicalExaminationRecord.getBodyIndex().entrySet().stream()
                .max(Map.Entry.comparingByKey())
                .map(entry -> percentileOfEntry(entry, type))
                .filter(r -> r != null && !Double.isNaN(r.percentile()))
                .map(PercentileResult::percentile)
                .orElse(null);
    }

    @LexiconDoc(key = "label.bio.latest_examination_date", synonyms = {"label.dev.title", "label.view.tab_physical"})
    private String latestExaminationDate() {
        // LocalDate keys order chronologically, so max picks the newest date. The result is null
        // when there are no examinations.
        return physicalExaminationRecord.getBodyIndex().entrySet().stream()
                .max(Map.Entry.comparingByKey())
                .map(entry -> entry.getKey().format(DateFormats.DATE_FORMAT))
                .orElse(null);
    }

    @LexiconDoc(key = "label.bio.age_at_latest_examination_date", synonyms = {"label.dev.title", "label.view.tab_physical"})
    private String ageAtLatestExamination() {
        LocalDate latestDate = physicalExaminationRecord.getBodyIndex().entrySet().stream()
                .max(Map.Entry.comparingByKey()).map(Map.Entry::getKey).orElse(null);
        // The age is computed with Period.between. Birth on 2020-01-15 and an examination on
        // 2021-03-15 give 1 year, 2 months, 0 days. That is written as "1" plus the singular year
        // label, then ", 2" plus the plural month label.
        if (latestDate == null || birthDate.isEmpty()) return null;
        Period age = Period.between(birthDate.get(), latestDate);
        int years = age.getYears();
        int months = age.getMonths();
        int days = age.getDays();

        StringBuilder ageInfo = new StringBuilder();
        // Singular labels are chosen only for exactly 1. Zero and negative parts are skipped by
        // the > 0 checks.
        if (years > 0)
            ageInfo.append(years).append(" ").append(years == 1 ? I18n.translate("label.period.year") : I18n.translate("label.period.years"));
        if (months > 0) {
            if (!ageInfo.isEmpty()) ageInfo.append(", ");
            ageInfo.append(months).append(" ").append(months == 1 ? I18n.translate("label.period.month") : I18n.translate("label.period.months"));
        }
        // Days are written when positive or when nothing else was written. An examination on the
        // birth date therefore yields "0" plus the plural day label instead of an empty string.
        if (days > 0 || ageInfo.isEmpty()) {
            if (!ageInfo.isEmpty()) ageInfo.append(", ");
            ageInfo.append(days).append(" ").append(days == 1 ? I18n.translate("label.period.day") : I18n.translate("label.period.days"));
        }
        return ageInfo.toString();
    }

    /**
     * Latest measured value of the given type, skipping examinations without a valid value. No percentile
     * lookup is involved.
     */
    @LexiconDoc(key = "label.bio.latest_measurement_value", help = "report.field.latest_measurement.description",
            excludedValues = MeasurementType.class, allowedValues = "MeasurementType",
            synonyms = {"label.dev.title", "label.view.tab_physical"})
    private Double latestMeasuredValue(MeasurementType type) {
        // Entries are filtered before max, so this falls back to the newest examination that has a
        // positive value for the type.
        return physicalExaminationRecord.getBodyIndex().entrySet().stream()
                .filter(entry -> !Double.isNaN(measurementValue(entry.getValue(), type)))
                .max(Map.Entry.comparingByKey())
                .map(entry -> measurementValue(entry.getValue(), type))
                .orElse(null);
    }

    /**
     * Percentile of the examination immediately preceding the most recent one; null when fewer than two
     * examinations exist or there is no valid result.
     */
    @LexiconDoc(skip = true, key = "label.bio.previous_percentile",
            excludedValues = MeasurementType.class, allowedValues = "MeasurementType",
            synonyms = {"label.dev.title", "label.view.tab_physical"})
    private Double previousPercentile(MeasurementType type) {
        // Sorting newest first and skipping one picks the second newest examination. With fewer
        // than two examinations the stream is empty and null is returned.
        return physicalExaminationRecord.getBodyIndex().entrySet().stream()
                .sorted(Map.Entry.<LocalDate, BodyMeasurements>comparingByKey().reversed())
                .skip(1).findFirst()
                .map(entry -> percentileOfEntry(entry, type))
                .filter(r -> r != null && !Double.isNaN(r.percentile()))
                .map(PercentileResult::percentile)
                .orElse(null);
    }

    /**
     * Values of {@code type} in chronological order, as measured value, percentile or z-score;
     * entries without a finite value are dropped.
     */
    MeasurementSeries measurementSeries(MeasurementType type, SeriesValue value) {
        // The series is ordered oldest first. Non-positive measured values arrive as NaN and are
        // dropped by the isFinite filter, as are null percentile results.
        return new MeasurementSeries(physicalExaminationRecord.getBodyIndex().entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(entry -> switch (value) {
                    case MEASURED_VALUE -> measurementValue(entry.getValue(), type);
                    case PERCENTILE, Z_SCORE -> {
                        PercentileResult percentileResult = percentileOfEntry(entry, type);
                        // Percentile and z-score series go through percentileAt for each
                        // examination. They come out empty when no birth date or reference service
                        // is available.
                        yield percentileResult == null ? null : Double.valueOf(value == SeriesValue.PERCENTILE
                                ? percentileResult.percentile() : percentileResult.zScore());
                    }
                })
                .filter(v -> v != null && Double.isFinite(v)).toList());
    }

    /**
     * Number of examinations with a valid value of the given type.
     */
    @LexiconDoc(key = "label.bio.examination_count", help = "report.field.examination_count.description",
            excludedValues = MeasurementType.class, allowedValues = "MeasurementType",
            synonyms = {"label.dev.title", "label.view.tab_physical"})
    private long examinationCount(MeasurementType type) {
        // Counts examinations with a positive value, whether or not a percentile could be found
        // for them.
        return physicalExaminationRecord.getBodyIndex().entrySet().stream()
                .filter(entry -> !Double.isNaN(measurementValue(entry.getValue(), type)))
                .count();
    }

    // --- Internal helpers -----------------------------------------------

    private Double measurementValue(BodyMeasurements m, MeasurementType type) {
        // For BMI, height in centimetres is turned into metres. 20 kg at 110 cm gives 20 / (1.1 *
        // 1.1) ≈ 16.5.
        Double value = switch (type) {
            case HEIGHT -> m.getHeight();
            case WEIGHT -> m.getWeight();
            case HEAD_CIRCUMFERENCE -> m.getHeadCircumferenceCm();
            case BMI -> {
                double weight = m.getWeight();
                // height is converted from centimetres to metres
                double heightM = m.getHeight() / 100.0;
                yield weight / (heightM * heightM);
            }
        };
        // Non-positive values become NaN, which callers filter with isNaN or isFinite. A NaN fails
        // the <= 0 test and is returned as NaN anyway.
        if (value <= 0) {
            return Double.NaN;
        }
        return value;
    }

    private PercentileResult percentileOfEntry(Map.Entry<LocalDate, BodyMeasurements> entry, MeasurementType type) {
        // Each type reads its own measurement. BMI is derived from weight and height the same way
        // as in measurementValue, but non-positive measurements are not turned into NaN here.
        return switch (type) {
            case HEIGHT -> percentileAt(entry.getKey(), MeasurementType.HEIGHT, entry.getValue().getHeight());
            case WEIGHT -> percentileAt(entry.getKey(), MeasurementType.WEIGHT, entry.getValue().getWeight());
            case HEAD_CIRCUMFERENCE -> percentileAt(entry.getKey(), MeasurementType.HEAD_CIRCUMFERENCE, entry.getValue().getHeadCircumferenceCm());
            case BMI -> {
                double weight = entry.getValue().getWeight();
                double heightM = entry.getValue().getHeight() / 100.0;
                // Zero or negative height yields null instead of dividing by it. Weight is not
                // checked at this point.
                if (heightM <= 0) {
                    yield null;
                }
                yield percentileAt(entry.getKey(), MeasurementType.BMI, weight / (heightM * heightM));
            }
        };
    }

    private PercentileResult percentileAt(LocalDate date, MeasurementType type, Double measured) {
        PercentileResult result = null;
        // Returns null when the birth date is empty, no reference service is registered, or the
        // measurement is null.
        if (birthDate.isPresent() && PercentileService.getReferenceService() != null && measured != null) {
            // The age is in whole days. Birth on 2020-01-01 and an examination on 2020-03-01 give
            // 31 + 29 = 60. An examination before the birth date gives a negative age, passed on
            // as is. toIntExact throws ArithmeticException if the day count overflows an int.
            int ageDays = Math.toIntExact(ChronoUnit.DAYS.between(birthDate.get(), date));
            result = PercentileService.getReferenceService().percentileFor(gender, type, ageDays, measured);
        }
        return result;
    }

    // --- Symbol methods for the BrickBuilder ----------------------------

    /**
     * Comma-separated, translated and sorted list of the recorded teratogens without {@link Teratogen#NO}.
     * Returns null when nothing beyond NO is recorded.
     */
    @LexiconDoc(key = "report.child.teratogens_list", help = "report.child.list.description", synonyms = {"label.dev.title", "label.view.tab_pregnancy"})
    private String teratogensList() {
        // A set holding only NO gives an empty join, which joinExcluding turns into null.
        return joinExcluding(teratogenicExposure, Teratogen.NO);
    }

    /**
     * Whether the child was exposed to a specific teratogen.
     */
    @LexiconDoc(excludedValues = Teratogen.class, allowedValues = "Teratogen", key = "report.child.teratogen_present", help = "report.child.present.description", synonyms = {"label.dev.title", "label.view.tab_pregnancy"})
    private boolean hasTeratogen(Teratogen t) {
        // NO is an ordinary member here, so hasTeratogen(NO) is true for a fresh record.
        return teratogenicExposure.contains(t);
    }

    /**
     * Recorded status of one prenatal diagnostic, or {@code null} when none is recorded.
     */
    @LexiconDoc(excludedValues = PrenatalDiagnostic.class, allowedValues = "PrenatalDiagnostic", key = "report.child.prenatal_result", help = "report.child.prenatal_result.description", synonyms = {"label.dev.title", "label.view.tab_pregnancy"})
    private FindingStatus prenatalResult(PrenatalDiagnostic p) {
        // Any diagnostic missing from the map gives null. The four initial entries give NO.
        return prenatalDiagnostics.get(p);
    }

    @LexiconDoc(key = "report.child.pregnancy_complications_list", help = "report.child.list.description", synonyms = {"label.dev.title", "label.view.tab_pregnancy"})
    private String complicationsList() {
        // Same rule as teratogensList, applied to the pregnancy complications with
        // Complications.NO dropped.
        return joinExcluding(complications, Complications.NO);
    }

    @LexiconDoc(excludedValues = Complications.class, allowedValues = "Complication", key = "report.child.pregnancy_complication_present", help = "report.child.present.description", synonyms = {"label.dev.title", "label.view.tab_pregnancy"})
    private boolean hasComplication(Complications c) {
        // Plain membership test, so Complications.NO reports true on a fresh record.
        return complications.contains(c);
    }

    @LexiconDoc(key = "report.child.neonatal_findings_list", help = "report.child.list.description", synonyms = {"label.dev.title", "label.view.tab_neonatal"})
    private String neonatalFindingsList() {
        // Same rule as teratogensList, applied to the neonatal findings with
        // NeonatalComplication.NO dropped.
        return joinExcluding(abnormalities, NeonatalComplication.NO);
    }

    @LexiconDoc(excludedValues = NeonatalComplication.class, allowedValues = "NeonatalFinding", key = "report.child.neonatal_finding_present", help = "report.child.present.description", synonyms = {"label.dev.title", "label.view.tab_neonatal"})
    private boolean hasNeonatalFinding(NeonatalComplication n) {
        // Plain membership test over the neonatal findings, including NO.
        return abnormalities.contains(n);
    }

    /**
     * Recorded age at which the child reached {@code m}, or {@code null} when the
     * milestone was not recorded.
     */
    @LexiconDoc(excludedValues = DevelopmentMilestones.class, allowedValues = "Milestone", key = "report.child.milestone_age", help = "report.child.milestone_age.description", synonyms = {"label.dev.title", "label.view.tab_toddler"})
    private Integer milestoneAge(DevelopmentMilestones m) {
        // The value is whatever number was stored for the milestone; no unit or range check is
        // made here.
        return developmentMilestones.get(m);
    }

    private static <E extends Enum<E>> String joinExcluding(Set<E> set, E exclude) {
        // Constants are sorted by enum declaration order before translation, so the list follows
        // the enum rather than the translated text. The filter compares by identity, which is
        // exact for enum constants.
        String result = set.stream().filter(e -> e != exclude).sorted()
                .map(I18n::translateEnumConstant).collect(Collectors.joining(", "));
        // An empty join becomes null, so callers never get an empty string from the list methods.
        return result.isEmpty() ? null : result;
    }

}
