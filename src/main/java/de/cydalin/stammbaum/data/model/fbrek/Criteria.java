/*
 * Builds tab-separated pedigree exports in two formats, CanRisk and HerediCaRe, from the persons
 * returned by a.a().g(), and holds the per-person criteria maps that Jackson reads from JSON. Each
 * export writes one header string first: a format line, "##key=value" lines taken from the
 * proband's ExtraRiskInfo, and a column header line. It then writes one row per non-aborted
 * person, built by canRiskContent. The two static fields hold MZ-twin numbering for one export;
 * each export method resets them before any row is built. HerediCaRe rows and headers reuse the
 * CanRisk columns and append their own.
 */
package de.cydalin.stammbaum.data.model.fbrek;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.cydalin.stammbaum.a.a;
import de.cydalin.stammbaum.b.a.c_2;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.fbrek.risk.ExtraRiskInfo;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.control.Alert;
import javafx.stage.Stage;

/**
 * Unknown JSON properties are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Criteria {
    /** for JSON mapping */
    @JsonProperty("Diagnose") private  Map<Diagnose.DiagnoseId, Integer> diagnoseList = new HashMap<>();
    /**
     * Free-text diagnosis keys mapped to a value; HerediCaRe writes up to three of them in its XC
     * column.
     */
    @JsonProperty("ExtendedDiagnose") private Map<String, Integer> extendedDiagnose = new HashMap<>();
    @JsonProperty("Gene") private  Map<Gene.GeneId, Gene> geneList = new HashMap<>();
    @JsonProperty("Status") private  Map<Status.StatusId, Result> statusList = new HashMap<>();

    /**
     * These accessors return the maps themselves, so changes made by callers alter this object.
     */
    public Map<Diagnose.DiagnoseId, Integer> diagnoses() {
        return diagnoseList;
    }

    public Map<Gene.GeneId, Gene> genes() { return geneList;}

    public Map<String, Integer> extendedDiagnose() { return extendedDiagnose;}

    public Map<Status.StatusId, Result> status() { return statusList;}

    /* ---------------------------------------------------------------------------- */

    public static List<String> canRiskExport(String familyName, Person proband) {

        // check for age of relevant diagnoses
        List<String> missingAgeDiseases = a.a().g().stream()
                .filter(p -> p.illness().diseases().stream()
                        .anyMatch(d -> d.age() == null && Diagnose.diagnoseLabels().contains(d.disease())))
                .map(Person::name)
                .toList();

        // The warning only informs the user; the export still runs even when ages are missing.
        if (!missingAgeDiseases.isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle("CanRisk-Export");
            alert.setHeaderText("Fehlendes Alter für CanRisk-relevante Erkrankungen");
            alert.setContentText(String.join("\n", missingAgeDiseases));
            // The icon is added once the dialog is shown, because the dialog's window is only
            // available at that point.
            alert.setOnShown(e -> {
                Stage openDialog = (Stage) alert.getDialogPane().getScene().getWindow();
                openDialog.getIcons().add(c_2.b_3);
            });
            // showAndWait blocks until the dialog is closed, and JavaFX requires it to run on the
            // application thread.
            alert.showAndWait();
        }

        List<String> result = new ArrayList<>();
        // The twin grouping is reset so that MZtwin numbers start at 1 in every export.
        identicalSiblings = new HashMap<>();
        counter = new AtomicInteger(1);
        result.add(canRiskHeader(proband));

        Collection<Person> persons = a.a().g();
        AtomicInteger index = new AtomicInteger(1);
        // Indexes are 1-based in the collection's iteration order and include aborted persons, so
        // row IDs can skip numbers. Collectors.toMap throws IllegalStateException if two elements
        // are equal.
        Map<Person, Integer> indexes = persons.stream()
                .collect(Collectors.toMap(i -> i, i -> index.getAndIncrement()));


        for (Person person : persons) {
            if (person.aborted())
                continue;

            // Multi-column cells are already tab-joined, so joining the row with tabs gives one
            // flat tab-separated line.
            result.add(canRiskContent(familyName, person, indexes, proband).stream()
                    .map(Object::toString)
                    .collect(Collectors.joining("\t")));
        }

        return result;
    }


    /**
     * Returns the CanRisk cells in the same order as canRiskColumnHeader; adding a cell here needs
     * a matching header entry there. It uses the static twin fields, so an export method must
     * initialize them first.
     */
    private static List<Object> canRiskContent(String familyName, Person person, Map<Person, Integer> indexes, Person proband) {
        List<Object> value = new ArrayList<>();
        value.add(familyName);          // "##FamID",
        value.add("Maskiert");          // "Name",
        value.add(person.equals(proband) ? 1 : 0);          // "Target",
        value.add(indexes.get(person)); // "IndivID",
        // Parents are sorted by gender so the first is taken as father and the last as mother;
        // a single parent is written in the column of its gender, the other column gets 0.
        List<Person> parents = person.parents().stream().sorted(Comparator.comparing(Person::gender)).toList(); // male / female
        if (parents.isEmpty()) {
            value.add(0);               // "FathID",
            value.add(0);               // "MothID",
        }
        else {
            // With one parent of code "F", FathID is 0 and MothID gets its index, because getLast
            // is the same element. With one parent of any other code, FathID gets the index and
            // MothID is 0.
            value.add(parents.size() == 1 && "F".equals(parents.getFirst().gender().code()) ? 0 : indexes.get(parents.getFirst()));  // "FathID",
            value.add(parents.size() == 1 && !"F".equals(parents.getFirst().gender().code()) ? 0 : indexes.get(parents.getLast()));  // "MothID",
        }
        value.add(person.gender().code());// "Sex",
        // Each twin's sibling set plus the twin itself forms the key, so twins whose sets are
        // equal share a number. For example, if A and B list each other, A gets {A,B} mapped to 1
        // and B finds the same key; the next new set gets 2. A non-identical person, or one with
        // no siblings listed, gets 0.
        value.add(person.identical() ?
                person.multipleSiblings().isEmpty() ? 0 : identicalSiblings.computeIfAbsent(Stream.concat(person.multipleSiblings().stream(), Stream.of(person)).collect(Collectors.toSet()), i -> counter.getAndIncrement())
                : 0); // "MZtwin",
        value.add(person.death().isDeath() ? 1 : 0); // "Dead",
        // Age at death is used if present, otherwise whole years from birthday to today, otherwise
        // 0.
        value.add(person.death().ageAsYears().orElse(person.birthday().map(b -> Period.between(b, LocalDate.now()).getYears()).orElse(0))); // "Age",
        value.add(person.birthday().map(LocalDate::getYear).orElse(0));         // Yob
        // One cell per CANRISK-flagged diagnosis, in enum order, holding the stored value or 0.
        value.add(Arrays.stream(Diagnose.DiagnoseId.values())
                .filter(c -> c.isExport(Export.CANRISK))
                .map(i -> "" + Optional.ofNullable(person.fbrekCriteria().diagnoses().get(i)).orElse(0)).collect(Collectors.joining("\t")));
        // Every gene gets a "test:result" cell; a gene without an entry is written with the NONE
        // codes.
        value.add(Arrays.stream(Gene.GeneId.values())
                .map(i -> Optional.ofNullable(person.fbrekCriteria().genes().get(i))
                        .map(e -> e.test().code() + ":" + e.result().code())
                        .orElse(Test.NONE.code() + ":" + Result.NONE.code()))
                .collect(Collectors.joining("\t")));
        // All status results form a single cell joined by ':', matching the single ':'-joined
        // header cell.
        value.add(Arrays.stream(Status.StatusId.values())
                .map(i -> Optional.ofNullable(person.fbrekCriteria().status().get(i)).map(Result::code).orElse(Result.NONE.code()))
                .collect(Collectors.joining(":")));
        return value;
    }


    /* key = multiple sibling set
     * value = group
     */
    private static Map<Set<Person>, Integer> identicalSiblings;
    /**
     * Hands out the next MZtwin group number; it is shared with identicalSiblings and reset
     * together with it.
     */
    private static AtomicInteger counter;

    /**
     * The header is one string of newline-joined lines. It is stored as the first list element,
     * before the person rows.
     */
    private static String canRiskHeader(Person proband) {
        List<Object> export = new ArrayList<>();
        export.add("##CanRisk 3.0");

        canRiskExtra(proband, export);

        export.add(canRiskColumnHeader().stream().map(Object::toString).collect(Collectors.joining("\t")));
        return export.stream().map(Object::toString).collect(Collectors.joining("\n"));
    }

    /**
     * Returns a mutable list so that herdicareHeader can append its extra columns.
     */
    private static List<Object> canRiskColumnHeader() {
        List<Object> header = new ArrayList<>();
        header.add("##FamID");
        header.add("Name");
        header.add("Target");
        header.add("IndivID");
        header.add("FathID");
        header.add("MothID");
        header.add("Sex");
        header.add("MZtwin");
        header.add("Dead");
        header.add("Age");
        header.add("Yob");
        header.add(Arrays.stream(Diagnose.DiagnoseId.values())
                .filter(c -> c.isExport(Export.CANRISK))
                .map(Enum::name)
                .collect(Collectors.joining("\t")));
        header.add(Arrays.stream(Gene.GeneId.values())
                .map(Enum::name)
                .collect(Collectors.joining("\t")));
        header.add(Arrays.stream(Status.StatusId.values())
                .map(Enum::name)
                .collect(Collectors.joining(":")));
        return header;
    }



    /* ---------------------------------------------------------------------------- */

    public static List<String> heredicareExport(String name, Person proband) {
        // Follows the same steps as canRiskExport, but without the missing-age check, and appends
        // HerediCaRe cells to each row.
        List<String> result = new ArrayList<>();
        identicalSiblings = new HashMap<>();
        counter = new AtomicInteger(1);
        result.add(herdicareHeader(proband));

        Collection<Person> persons = a.a().g();
        AtomicInteger index = new AtomicInteger(1);
        Map<Person, Integer> indexes = persons.stream()
                .collect(Collectors.toMap(i -> i, i -> index.getAndIncrement()));

        for (Person person : persons) {
            if (person.aborted())
                continue;
            List<Object> v = canRiskContent(name, person, indexes, proband);

            // HEREDICARE-flagged diagnoses follow the CanRisk cells, in the order herdicareHeader
            // gives them.
            v.add(Arrays.stream(Diagnose.DiagnoseId.values())
                    .filter(c -> c.isExport(Export.HEREDICARE))
                    .map(i -> "" + Optional.ofNullable(person.fbrekCriteria().diagnoses().get(i)).orElse(0)).collect(Collectors.joining("\t")));
            // up to three extended diagnoses as key[value], padded with "0[0]"
            v.add(Stream.concat(person.fbrekCriteria().extendedDiagnose().entrySet().stream()
                            .map(e -> e.getKey() + "[" + e.getValue() + "]"),
                    Stream.generate(() -> "0[0]")).limit(3).collect(Collectors.joining(";")));

            result.add(v.stream()
                    .map(Object::toString)
                    .collect(Collectors.joining("\t")));

        }

        return result;
    }

    /**
     * The HerediCaRe metadata follows the CanRisk metadata, so both sets of "##" lines appear.
     */
    private static String herdicareHeader(Person proband) {
        List<Object> export = new ArrayList<>();
        export.add("##HerediCaRe 1.0");

        canRiskExtra(proband, export);
        heredicareExtra(proband, export);

        List<Object> header = canRiskColumnHeader();

        header.add(Arrays.stream(Diagnose.DiagnoseId.values())
                .filter(c -> c.isExport(Export.HEREDICARE))
                .map(Enum::name)
                .collect(Collectors.joining("\t")));
        // XC labels the extended-diagnosis cell that heredicareExport writes last in each row.
        header.add("XC");
        export.add(header.stream().map(Object::toString).collect(Collectors.joining("\t")));
        return export.stream().map(Object::toString).collect(Collectors.joining("\n"));
    }

    private static void heredicareExtra(Person proband, List<Object> export) {
        ExtraRiskInfo info = proband.extraRiskInfo();
        export.add("##TUBEX=" + info.tubex().code());
        export.add("##UTERX=" + info.uterx().code());
        export.add("##Meno_YN=" + info.menopause());
        export.add("##OC_use_ever=" + info.ocUseEver().code());
        export.add("##OC_years_kat=" + info.ocYears().code());
        export.add("##OC_use_curr2y=" + info.ocLast2Years().code());
        export.add("##MHT_ever=" + info.mhtEver().code());
        // intOrNA and doubleOrNA write "NA" for zero, so a real zero of MHT years, weight or sport
        // days cannot be told apart from a missing value.
        export.add("##MHT_years=" + intOrNA(info.mhtYears()));
        export.add("##MHT_curr5y=" + info.mhtLast5Years().code());
        export.add("##MHT_PREP5y=" + info.hetTherapy().code());
        export.add("##Weight=" + doubleOrNA(info.weight()));
        export.add("##Weight_20=" + doubleOrNA(info.weight20()));
        export.add("##SPO_DPW=" + intOrNA(info.spoDaysPerWeek()));
        export.add("##SPO_YOU=" + info.spoYouth().code());
        export.add("##STUDY_YN=" + info.study().code());
        // An empty study list gives "##STUDY_LIST=" with nothing after it.
        export.add("##STUDY_LIST=" + String.join(";", info.studyList()));
        export.add("##SMOK_ever=" + info.smokEver().code());
        export.add("##SMOK_curr=" + info.smokCurr().code());
        export.add("##EURHER=" + info.europeanAncestor().code());
    }

    /**
     * Writes the CanRisk "##" metadata for the proband; both header builders call it.
     */
    private static void canRiskExtra(Person proband, List<Object> export) {
        ExtraRiskInfo info = proband.extraRiskInfo();
        export.add("##Endo=" + info.endo().code());
        export.add("##TL=" + info.tl().code());
        // PARITY counts only children that are not aborted.
        export.add("##PARITY=" + proband.children().stream().filter(Predicate.not(Person::aborted)).count());
        // Finds the earliest known birthday among non-aborted children; children without a
        // birthday are ignored.
        Optional<LocalDate> date = proband.children().stream().filter(Predicate.not(Person::aborted)).map(Person::birthday)
                .filter(Optional::isPresent).map(Optional::get)
                .min(LocalDate::compareTo);
        // Writes whole years between the two dates. For example, a proband born 1980-05-01 with a
        // first child born 2010-04-30 gives 29. The line is left out if either date is missing.
        if (proband.birthday().isPresent() && date.isPresent())
            export.add("##FIRST_LIVE_BIRTH=" + Period.between(proband.birthday().get(), date.get()).getYears());
        export.add("##OVARX=" + info.ovarx().code());
        export.add("##MAMMAX=" + info.mammax().code());
        export.add("##BIRADS=" + info.birads().code());
        export.add("##Menarche=" + intOrNA(info.menarcheAge()));
        export.add("##OC_use=" + info.ocUse());
        // NA writes "NA", YES writes the menopause years (or "NA" when they are 0), and NO writes
        // "N".
        switch (info.menopause()) {
            case NA -> export.add("##Menopause=NA");
            case YES -> export.add("##Menopause=" + intOrNA(info.menopauseYears()));
            case NO -> export.add("##Menopause=N");
        }
        export.add("##MHT_use=" + info.mhtUse());
        export.add("##Height=" + doubleOrNA(info.height()));
        export.add("##BMI=" + info.bmi());
        // A PRS line is only written when alpha or z-score is non-zero.
        if (info.prsBcZScore() != 0 || info.prsBcAlpha() != 0)
            export.add("##PRS_BC=alpha:" + info.prsBcAlpha() + ", zscore:" + info.prsBcZScore());
        if (info.prsOcZScore() != 0 || info.prsOcAlpha() != 0)
            export.add("##PRS_OC=alpha:" + info.prsOcAlpha() + ", zscore:" + info.prsOcZScore());
        // If alcohol is not checked, "0.0" is written; if it is checked with 0 g per day,
        // doubleOrNA writes "NA".
        export.add("##Alcohol=" + (info.alcohol().check() ? doubleOrNA(info.alcohol().gPerDay()) : "0.0"));
    }

    /**
     * For example, 12 becomes "12" and 0 becomes "NA".
     */
    private static String intOrNA(int i) {
        return i != 0 ? i + "" : "NA";
    }

    /**
     * For example, 1.65 becomes "1.65" and 0.0 becomes "NA".
     */
    private static String doubleOrNA(double d) {
        return d != 0 ? d + "" : "NA";
    }

}
