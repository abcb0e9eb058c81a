/*
 * Builds a read-only, tabbed report from a child's medical history. The create method runs one
 * builder per section in a fixed order. Each builder collects ReportItem entries in a local list
 * and hands that list over as one tab. Values equal to a neutral constant such as NO, NA or NONE
 * are skipped, and blank free text is dropped, so mostly recorded findings appear. The
 * physical-examination tab combines grouped free-text findings with a date-sorted list of body
 * measurements.
 */
package de.cydalin.stammbaum.data.model.child;

import de.cydalin.stammbaum.controller.DateFormats;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.PedigreeExport;
import de.cydalin.stammbaum.data.model.fbrek.risk.YesNo;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Read-only summary of the medical and developmental sections of a child's
 * {@link ChildMedicalHistory}.
 *
 * <p>One tab each covers the pregnancy, the perinatal and neonatal periods, the
 * developmental milestones, the remaining development questions, the physical
 * examination with body measurements and the behavioural observations.</p>
 */
public final class ChildSnapshot extends PedigreeExport {

    /**
     * A private constructor, so create is the only way to obtain an instance.
     */
    private ChildSnapshot() {
    }

    /**
     * Overrides the base export's hook with this report's empty-summary key.
     */
    @Override
    protected String emptyLabelKey() {
        return "label.dev.summary_empty";
    }

    /**
     * Builds the snapshot from the given history, one tab per section.
     */
    public static ChildSnapshot create(ChildMedicalHistory history) {
        // The order of the calls below is the order in which tabs are appended.
        ChildSnapshot snapshot = new ChildSnapshot();
        snapshot.addPregnancy(history);
        snapshot.addPerinatal(history);
        snapshot.addNeonatal(history);
        snapshot.addToddler(history);
        snapshot.addOther(history);
        snapshot.addPhysical(history);
        snapshot.addBehavioral(history);
        return snapshot;
    }

    /** Title line of the report: name plus birth date, if present. */
    public static String titleOf(Person person) {
        // When there is no birth date this yields "", so the title is just the translated label, a
        // dash and the person's string form.
        String born = person.getBirthDate()
                .map(date -> " (" + I18n.translate("format.dev.born",
                        date.format(DateFormats.DATE_FORMAT)) + ")")
                .orElse("");
        return I18n.translate("label.dev.title", new Object[0]) + " – " + person + born;
    }

    // ---- Pregnancy & prenatal --------------------------------------------------

    private void addPregnancy(ChildMedicalHistory history) {
        List<ReportItem> items = new ArrayList<>();
        addEntry(items, "label.family.consanguinity_alt", history.getConsanguine());
        addEntry(items, "label.repro.miscarriages", history.getPreviousMiscarriages());
        // Conception mode is shown for every value except NA.
        if (history.getModeOfConception() != ModeOfConception.NA) {
            addEntry(items, "label.med.conception_mode",
                    labelOf(history.getModeOfConception()), Optional.empty());
        }
        addEntry(items, "label.med.folic_acid", history.getFolicAcidSupplementation());
        // Teratogen.NO is filtered out inside addEnumValues, so a set holding only NO adds no
        // entry.
        addEnumValues(items, "label.med.teratogens", history.getTeratogenicExposure(),
                Teratogen.NO, history.getTeratogenicExposureInfo());
        // Only NO is excluded here, so an NA value still produces an ultrasound entry.
        if (history.getUltrasoundAbnormalities() != YesNo.NO) {
            addEntry(items, "label.med.ultrasound_findings",
                    labelOf(history.getUltrasoundAbnormalities()),
                    history.getUltrasoundAbnormalitiesInfo());
        }
        // Each diagnostic is looked up in the same map; see addDiagnosis for which statuses are
        // skipped.
        addDiagnosis(items, history, PrenatalDiagnostic.ETS, "label.med.first_trimester");
        addDiagnosis(items, history, PrenatalDiagnostic.NIPT, "label.med.nipt");
        addDiagnosis(items, history, PrenatalDiagnostic.CVS, "label.med.chorionic_villus");
        addDiagnosis(items, history, PrenatalDiagnostic.AC, "label.med.amniocentesis");
        // Free-text info gets its own item, is skipped when blank, and is stripped of surrounding
        // whitespace.
        history.getPrenatalDiagnosticsInfo().filter(info -> !info.isBlank()).ifPresent(
                info -> items.add(new ReportItem(I18n.translate("label.common.additional_info",
                        new Object[0]), info.strip())));
        addEnumValues(items, "label.med.pregnancy_complications",
                history.getComplications(), Complications.NO, history.getComplicationsInfo());
        addTab("label.view.tab_pregnancy", items);
    }

    // ---- Perinatal period & birth ----------------------------------------------

    private void addPerinatal(ChildMedicalHistory history) {
        List<ReportItem> items = new ArrayList<>();
        if (history.getModeOfBirth() != BirthMode.NA) {
            addEntry(items, "label.med.birth_mode",
                    labelOf(history.getModeOfBirth()), Optional.empty());
        }
        PerinatalData birth = history.getBirth();
        // Gestational age is shown as weeks with optional days. For example, 38 weeks and 4 days
        // gives "38+4", and the "+days" part is dropped when hasValue rejects the days.
        if (hasValue(birth.getGestationalWeeks())) {
            String age = birth.getGestationalWeeks() + (hasValue(birth.getGestationalDays())
                    ? "+" + birth.getGestationalDays() : "");
            addEntry(items, "label.repro.gestational_age", age, Optional.empty());
        }
        // These labels are translated here and given a unit suffix, while neighbouring calls pass
        // raw keys.
        addEntry(items, I18n.translate("label.bio.length", new Object[0]) + " (cm)", birth.getHeight());
        addEntry(items, I18n.translate("label.bio.weight", new Object[0]) + " (g)", birth.getWeight());
        addEntry(items, I18n.translate("label.bio.head_circ", new Object[0]) + " (cm)", birth.getHeadCircumference());
        addEntry(items, "label.bio.apgar1", birth.getApgar1Min());
        addEntry(items, "label.bio.apgar5", birth.getApgar5Min());
        addEntry(items, "label.bio.apgar10", birth.getApgar10Min());
        addEntry(items, I18n.translate("label.bio.ph_value", new Object[0]), birth.getUmbilicalCordPh());
        // Birth complications exclude only NA, so an explicit NO is listed, whereas newborn
        // screening below excludes only NO.
        if (history.getBirthComplications() != YesNo.NA) {
            addEntry(items, "label.med.birth_complications",
                    labelOf(history.getBirthComplications()), history.getBirthComplicationsInfo());
        }
        if (history.getNewbornScreening() != FindingStatus.NO) {
            addEntry(items, "label.med.newborn_screening",
                    labelOf(history.getNewbornScreening()), history.getNewbornScreeningInfo());
        }
        addTab("label.view.tab_perinatal", items);
    }

    // ---- Neonatal period -------------------------------------------------------

    private void addNeonatal(ChildMedicalHistory history) {
        List<ReportItem> items = new ArrayList<>();
        // No comment is attached to the enum entry; the free-text abnormalities info is added as a
        // separate item instead.
        addEnumValues(items, "label.med.neonatal_findings", history.getAbnormalities(),
                NeonatalComplication.NO, Optional.empty());
        history.getAbnormalitiesInfo().filter(info -> !info.isBlank()).ifPresent(
                info -> items.add(new ReportItem(I18n.translate("label.med.additional_comp",
                        new Object[0]), info.strip())));
        addTab("label.view.tab_neonatal", items);
    }

    // ---- Development – achieved milestones -------------------------------------

    private void addToddler(ChildMedicalHistory history) {
        List<ReportItem> items = new ArrayList<>();
        // Milestones are walked in enum declaration order, so the report order does not depend on
        // the map's iteration order.
        for (DevelopmentMilestones milestone : DevelopmentMilestones.values()) {
            // get returns null for a milestone not in the map, and the entry is added only when
            // hasValue accepts the value.
            Integer months = history.getDevelopmentMilestones().get(milestone);
            if (hasValue(months)) {
                // For example, a milestone reached at 12 months gets the "format.dev.months" text
                // built with 12.
                items.add(new ReportItem(labelOf(milestone),
                        I18n.translate("format.dev.months", months)));
            }
        }
        addEntry(items, "label.common.comment", history.getDevelopmentMilestonesInfo());
        addTab("label.view.tab_toddler", items);
    }

    // ---- Development – other questions ------------------------------------------

    private void addOther(ChildMedicalHistory history) {
        List<ReportItem> items = new ArrayList<>();
        // Each school-related enum is skipped when it holds its "not set" constant: NA for
        // preschool and school type, NONE for the highest degree.
        if (history.getPreschoolAttended() != PreschoolSetting.NA) {
            addEntry(items, "label.dev.preschool",
                    labelOf(history.getPreschoolAttended()), Optional.empty());
        }
        if (history.getSchoolType() != SchoolPlacement.NA) {
            addEntry(items, "label.dev.school_type",
                    labelOf(history.getSchoolType()), Optional.empty());
        }
        if (history.getHighestDegree() != EducationalQualification.NONE) {
            addEntry(items, "label.person.education",
                    labelOf(history.getHighestDegree()), Optional.empty());
        }
        addEntry(items, "label.med.disability_degree", history.getDisabilityDegree());
        addEntry(items, "label.common.additional_notes", history.getAdditionalNotes());
        addTab("label.view.tab_other", items);
    }

    /**
     * Skips a diagnostic that is missing from the map (get returns null) or marked NO; any other
     * status is listed by its label.
     */
    private static void addDiagnosis(List<ReportItem> items, ChildMedicalHistory history,
            PrenatalDiagnostic diagnostic, String labelKey) {
        FindingStatus status = history.getPrenatalDiagnostics().get(diagnostic);
        if (status != null && status != FindingStatus.NO) {
            addEntry(items, labelKey, labelOf(status), Optional.empty());
        }
    }

    // ---- Physical examination & body measurements -------------------------------

    private void addPhysical(ChildMedicalHistory history) {
        PhysicalExamination examination = history.getPhysicalExaminationRecord();
        List<ReportItem> items = new ArrayList<>();
        PhysicalExamination.HeadFindings head = examination.getHead();
        // labeledEntries drops the pairs with blank values, so a group may receive an empty list.
        addGroup(items, "label.head", labeledEntries(
                "label.head.hairline", head.getHairline(),
                "label.head.eyebrows", head.getEyebrows(),
                "label.head.palpebralFissures", head.getPalpebralFissures(),
                "label.head.interpupillaryDistance", head.getInterpupillaryDistance(),
                "label.head.nasalBridge", head.getNasalBridge(),
                "label.head.nares", head.getNares(),
                "label.head.philtrum", head.getPhiltrum(),
                "label.head.vermilionBorder", head.getVermilionBorder(),
                "label.head.tongue", head.getTongue(),
                "label.head.bifidUvula", head.getBifidUvula(),
                "label.head.palate", head.getPalate(),
                "label.head.dentalStatus", head.getDentalStatus(),
                "label.head.retrognathia", head.getRetrognathia(),
                "label.head.ears", head.getEars(),
                "label.head.neckPterygium", head.getNeckPterygium()));
        addGroup(items, "label.skin", labeledEntries(
                "label.skin.pigmentation", examination.getSkin().getPigmentationAndHair()));
        PhysicalExamination.TrunkFindings trunk = examination.getTrunk();
        addGroup(items, "label.trunk", labeledEntries(
                "label.trunk.intermammary", trunk.getIntermammaryDistance(),
                "label.trunk.thorax", trunk.getThoraxShape(),
                "label.trunk.spine", trunk.getSpine(),
                "label.trunk.genitalia", trunk.getGenitalia(),
                "label.trunk.sacral", trunk.getSacralArea()));
        PhysicalExamination.HandFindings hands = examination.getHands();
        addGroup(items, "label.hands", labeledEntries(
                "label.hands.palmarCreases", hands.getPalmarCreases(),
                "label.hands.fingerNail", hands.getFingerNailLength(),
                "label.hands.clinodactyly", hands.getClinodactyly()));
        addGroup(items, "label.feet", labeledEntries(
                "label.feet.plantarCreases", examination.getFeet().getPlantarCreases(),
                "label.feet.deformities", examination.getFeet().getFootDeformities()));
        addGroup(items, "label.joints", labeledEntries(
                "label.joints.mobility", examination.getJoints().getMobility()));
        PhysicalExamination.OrganFindings organs = examination.getOrgans();
        addGroup(items, "label.organs", labeledEntries(
                "label.organs.heart", organs.getHeart(),
                "label.organs.lungs", organs.getLungs(),
                "label.organs.gastrointestinalTract", organs.getGastrointestinalTract(),
                "label.organs.brain", organs.getBrain(),
                "label.organs.urogenitalTract", organs.getUrogenitalTract()));
        List<ReportItem> measurements = new ArrayList<>();
        // Copying into a TreeMap sorts the dates in ascending natural order without changing the
        // examination's own map.
        new TreeMap<>(examination.getBodyIndex()).forEach((date, indices) -> {
            List<String> vitals = new ArrayList<>();
            addMeasurement(vitals, "label.bio.height", indices.getHeight(), "cm");
            addMeasurement(vitals, "label.bio.weight", indices.getWeight(), "kg");
            addMeasurement(vitals, "label.bio.head_circ", indices.getHeadCircumferenceCm(), "cm");
            // A date is left out when all three measurements are zero.
            if (!vitals.isEmpty()) {
                // For example, height 110, weight 0 and head circumference 50 give one line under
                // that date with the translated height and head labels, "110 cm" and "50 cm",
                // joined by ", ".
                measurements.add(new ReportItem(date.format(DateFormats.DATE_FORMAT),
                        String.join(", ", vitals)));
            }
        });
        if (!measurements.isEmpty()) {
            items.add(new ReportGroup(
                    I18n.translate("label.dev.measurements", new Object[0]), measurements));
        }
        // This tab is appended to tabs directly rather than through addTab, and only when it has
        // at least one item.
        if (!items.isEmpty()) {
            tabs.add(new ReportTab(I18n.translate("label.view.tab_physical", new Object[0]), items));
        }
    }

    // ---- Behavioural observations -------------------------------------------------

    private void addBehavioral(ChildMedicalHistory history) {
        List<ReportItem> items = new ArrayList<>();
        // Null and blank text are both skipped; otherwise the text is shown stripped.
        if (history.getBehavioralProblems() != null && !history.getBehavioralProblems().isBlank()) {
            items.add(new ReportItem(I18n.translate("label.dev.observations", new Object[0]),
                    history.getBehavioralProblems().strip()));
        }
        addTab("label.view.tab_behavioral", items);
    }

    /** Builds entries from label/value pairs, skipping pairs whose value is blank. */
    private static List<ReportItem> labeledEntries(String... labelValuePairs) {
        List<ReportItem> entries = new ArrayList<>();
        // The condition i + 1 < length stops before a trailing label without a value. For example,
        // three arguments are read only as the pair at index 0 and 1.
        for (int i = 0; i + 1 < labelValuePairs.length; i += 2) {
            String value = labelValuePairs[i + 1];
            if (value != null && !value.isBlank()) {
                // A label is translated only when its value is kept.
                entries.add(new ReportItem(
                        I18n.translate(labelValuePairs[i], new Object[0]), value.strip()));
            }
        }
        return entries;
    }

    /** Adds one entry listing the labels of all values except {@code neutral}, joined by commas, with an optional comment. */
    private static <T extends Enum<T>> void addEnumValues(List<ReportItem> items, String labelKey,
            Set<T> values, T neutral, Optional<String> comment) {
        // Enums sort by declaration order, which makes the joined text independent of the set's
        // iteration order. An empty result adds no entry, and the comment is then dropped too.
        List<T> selected = values.stream().filter(value -> value != neutral).sorted().toList();
        if (!selected.isEmpty()) {
            String joined = selected.stream().map(value -> labelOf(value))
                    .collect(Collectors.joining(", "));
            addEntry(items, labelKey, joined, comment);
        }
    }

    /** Adds a measurement to a vitals line, skipping unmeasured (zero) values. */
    private static void addMeasurement(List<String> vitals, String labelKey, double value, String unit) {
        // A zero value counts as unmeasured and is omitted; any non-zero value, including a
        // negative one, is printed with its unit.
        if (value != 0) {
            vitals.add(I18n.translate(labelKey, new Object[0]) + " " + formatNumber(value) + " " + unit);
        }
    }
}
