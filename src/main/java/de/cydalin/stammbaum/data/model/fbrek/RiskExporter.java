/*
 * Holds a person's hereditary-cancer risk data (gene tests, status results, extended diagnoses, an
 * Ashkenazi flag) as read from and written to JSON, and builds tab-separated CanRisk and
 * HerediCaRe pedigree files from a family. Each write method first clears the static
 * twin-numbering state and builds the header from the index person's risk profile. It then hands
 * row building to a callback given to ExportService.exportGroups, which supplies per-person export
 * columns. Rows combine buildFamilyRow, those columns and genotypeColumns, in the same order as
 * headerColumns. Diagnoses read under the older "Diagnose"/"Diagnoses" properties are parked in
 * legacyDiagnoses until takeLegacyDiagnoses collects them once.
 */
package de.cydalin.stammbaum.data.model.fbrek;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import de.cydalin.stammbaum.brickbuilder.LexiconDoc;
import de.cydalin.stammbaum.controller.DateFormats;
import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.controller.ExportService;
import de.cydalin.stammbaum.controller.PersonReducer;
import de.cydalin.stammbaum.data.model.LifeStatus;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.value.ValueRef;
import de.cydalin.stammbaum.data.model.fbrek.Diagnose.DiagnoseId;
import de.cydalin.stammbaum.data.model.fbrek.Gene.GeneId;
import de.cydalin.stammbaum.data.model.fbrek.Status.StatusId;
import de.cydalin.stammbaum.data.model.fbrek.risk.BCAlpha;
import de.cydalin.stammbaum.data.model.fbrek.risk.OCAlpha;
import de.cydalin.stammbaum.data.model.fbrek.risk.OneBothNo;
import de.cydalin.stammbaum.data.model.fbrek.risk.YesNo;
import de.cydalin.stammbaum.gui.fx.menu.FileType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;

import static de.cydalin.stammbaum.data.model.fbrek.Result.UNKNOWN;
import static de.cydalin.stammbaum.data.model.fbrek.Test.UNTESTED;
import static java.util.Optional.ofNullable;
import static java.util.stream.Collectors.joining;

/**
 * Unknown JSON properties are skipped on read, and fields still at their default value are left
 * out on write.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_DEFAULT)
public class RiskExporter {

    /**
     * Never serialized; filled only by the two diagnosis setters and emptied by
     * takeLegacyDiagnoses.
     */
    @JsonIgnore
    private Map<DiagnoseId, ValueRef> legacyDiagnoses = new HashMap<>();

    /**
     * Maps an extended-diagnosis name to an integer; omitted from JSON while empty.
     */
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    @JsonProperty("ExtendedDiagnose")
    private final Map<String, Integer> extendedDiagnose = new HashMap<>();

    /**
     * The map instance is never replaced, so callers change genes through getGeneList; omitted
     * from JSON while empty.
     */
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    @JsonProperty("Gene")
    private final Map<GeneId, Gene> geneList = new HashMap<>();

    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    @JsonProperty("Status")
    private final Map<StatusId, Result> statusList = new HashMap<>();

    /**
     * When importing diagnoses, {@link #parseDiagnoses(Map, BiConsumer)} checks for the header
     * {@value ASHKENAZI_KEY} and maps it to {@link #ashkenazi}, which has separate access using
     * {@link #getAshkenazi()} and {@link #setAshkenazi(boolean)}.
     */
    @JsonProperty("Ashkenazi")
    @JsonInclude(value = JsonInclude.Include.NON_DEFAULT)
    private boolean ashkenazi = false;

    /**
     * Serves both as the import key that sets the Ashkenazi flag and as the last diagnosis column
     * name in the file header.
     */
    private static final String ASHKENAZI_KEY = "Ashkn";

    /**
     * Reads the "Diagnose" form, where each header maps to a bare integer age, and wraps each
     * recognized header into a ValueRef with the diagnosis display name, that age and its term
     * key. The whole legacy map is replaced, not merged. The value stored under "Ashkn" is
     * ignored: its presence alone sets the flag, even when it is 0.
     */
    @JsonSetter("Diagnose")
    public void diagnoses(Map<String, Integer> diagnosesMap) {
        var diagnoses = new HashMap<DiagnoseId, ValueRef>();
        parseDiagnoses(diagnosesMap, (diagnoseId, age) -> diagnoses.put(diagnoseId, new ValueRef(diagnoseId.getDisplayName(), age,
                diagnoseId.getTermKey())));
        this.legacyDiagnoses = diagnoses;
    }

    /**
     * Set {@link #legacyDiagnoses} when property {@code Diagnoses} was used in json-file.
     */
    @JsonSetter("Diagnoses")
    private void setDiagnoseList(Map<String, ValueRef> diagnosesMap) {
        // The "Diagnoses" form already carries ValueRef values, so they are stored as read, keyed
        // by the resolved DiagnoseId.
        var diagnoses = new HashMap<DiagnoseId, ValueRef>();
        parseDiagnoses(diagnosesMap, diagnoses::put);
        this.legacyDiagnoses = diagnoses;
    }


    /**
     * Generic over the value type so both JSON forms share the header handling. Headers that
     * DiagnoseId.fromNameOrAlias cannot resolve are dropped silently.
     */
    private <V> void parseDiagnoses(Map<String, V> diagnosesMap, BiConsumer<DiagnoseId, V> diagnoses) {
        diagnosesMap.forEach((header, age) -> {
            if (ASHKENAZI_KEY.equals(header)) {
                // Only ever switches the flag on; an import without the key leaves the previous
                // value.
                this.ashkenazi = true;
            } else {
                DiagnoseId.fromNameOrAlias(header).ifPresent(diagnoseId -> diagnoses.accept(diagnoseId, age));
            }
        });
    }

    /**
     * Hands over the current map and installs a fresh empty one, so the caller owns the returned
     * map and a second call returns an empty map.
     */
    public Map<DiagnoseId, ValueRef> takeLegacyDiagnoses() {
        var retVal = this.legacyDiagnoses;
        this.legacyDiagnoses = new HashMap<>();
        return retVal;
    }

    @LexiconDoc(key = "report.parameter.ashkenazi", synonyms = { "report.category.canrisk" })
    public boolean getAshkenazi() {
        return this.ashkenazi;
    }

    public void setAshkenazi(boolean ashkenazi) {
        this.ashkenazi = ashkenazi;
    }

    /**
     * The getters return the live maps, so changes made by callers are what later gets serialized.
     */
    public Map<GeneId, Gene> getGeneList() {
        return geneList;
    }

    public Map<String, Integer> getExtendedDiagnose() {
        return this.extendedDiagnose;
    }

    public Map<StatusId, Result> getStatusList() {
        return this.statusList;
    }

    /**
     * Maps the set of persons in a twin decision to a running group number, with nextGroupId
     * holding the next number. Both are null until a write method sets them, so buildFamilyRow and
     * the append methods need one of the write methods to have run first. Each write method resets
     * them, so numbering restarts at 1 per export.
     */
    private static Map<Set<String>, Integer> familyGroupIds;
    private static AtomicInteger nextGroupId;

    /**
     * Files.write creates or truncates the file. The file is then added to the import source and
     * saved, when one exists. An IOException is rethrown unchecked from inside the callback.
     */
    public static void writeCanRiskFile(File canRiskFile, Person index) {
        writeCanRisk(canRiskFile, index, lines -> {
            try {
                Files.write(canRiskFile.toPath(), lines);
                DocumentController.getInstance().getImportSource().ifPresent(importSource -> {
                    importSource.addFiles(List.of(canRiskFile.toString()));
                    importSource.save();
                });
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * The template, the file name without extension and without the CanRisk suffix label, fills
     * the first column of every row. The header string holds several lines joined by "\n", so it
     * is written as multiple file lines. andFinally runs inside the exportGroups callback, so
     * output is complete only once that callback has been invoked.
     */
    public static void writeCanRisk(File canRiskFile, Person index, Consumer<List<String>> andFinally) {
        var canRiskTemplate =
                FilenameUtils.removeExtension(canRiskFile.getName()).replace(FileType.CANRISK.getSuffixLabel(), "");
        var lines = new ArrayList<String>();
        familyGroupIds = new HashMap<>();
        nextGroupId = new AtomicInteger(1);
        lines.add(canRiskHeader(index));
        ExportService.exportGroups(index, exportGroups -> {
            appendCanRiskRows(index, exportGroups, canRiskTemplate, lines);
            andFinally.accept(lines);
        }, false);
    }

    /**
     * Persons are ordered by numeric id; a non-numeric id throws NumberFormatException. Each
     * person needs a non-null CANRISK column list, since addAll rejects null. Values that already
     * contain tabs, such as the gene string, expand into several file columns after joining.
     */
    static void appendCanRiskRows(
            Person index, Map<Person, Map<Export, List<String>>> exportGroups,
            String canRiskTemplate, List<String> lines) {
        var persons =
                exportGroups.keySet().stream().sorted(Comparator.comparingInt(p -> Integer.parseInt(p.getId()))).toList();
        for (var person : persons) {
            var entry = buildFamilyRow(canRiskTemplate, person, index);
            entry.addAll(exportGroups.get(person).get(Export.CANRISK));
            entry.addAll(genotypeColumns(person, true));
            lines.add(entry.stream().map(Object::toString).collect(joining("\t")));
        }
    }

    /**
     * Same file handling as writeCanRiskFile, but for the HerediCaRe file.
     */
    public static void writeHerediCaReFile(File heredicareFile, Person index) {
        writeHerediCaRe(heredicareFile, index, lines -> {
            try {
                Files.write(heredicareFile.toPath(), lines);
                DocumentController.getInstance().getImportSource().ifPresent(importSource -> {
                    importSource.addFiles(List.of(heredicareFile.toString()));
                    importSource.save();
                });
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Identical flow to writeCanRisk, using the HerediCaRe header and the HerediCaRe suffix label
     * when deriving the template.
     */
    public static void writeHerediCaRe(
            File heredicareFile, Person index, Consumer<List<String>> andFinally) {
        var heredicareTemplate = FilenameUtils.removeExtension(heredicareFile.getName())
                .replace(FileType.HEREDICARE.getSuffixLabel(), "");
        var lines = new ArrayList<String>();
        familyGroupIds = new HashMap<>();
        nextGroupId = new AtomicInteger(1);
        lines.add(herediCaReHeader(index));
        ExportService.exportGroups(index, exportGroups -> {
            appendHerediCaReRows(index, exportGroups, heredicareTemplate, lines);
            andFinally.accept(lines);
        }, true);
    }

    /**
     * Row order matches herediCaReHeader: family columns, the CANRISK columns, genotypes without
     * HOXB13, then the HEREDICARE columns and one extended-diagnosis field under XC.
     */
    static void appendHerediCaReRows(
            Person index, Map<Person, Map<Export, List<String>>> exportGroups,
            String heredicareTemplate, List<String> lines) {
        var persons =
                exportGroups.keySet().stream().sorted(Comparator.comparingInt(p -> Integer.parseInt(p.getId()))).toList();
        for (var person : persons) {
            var entry = buildFamilyRow(heredicareTemplate, person, index);
            entry.addAll(exportGroups.get(person).get(Export.CANRISK));
            entry.addAll(genotypeColumns(person, false));
            // In the extended field an age of 0 is written as AU and entries beyond three are cut
            // off. For example, {A=0, B=52} becomes "A[AU];B[52];0[0]", in the map's iteration
            // order.
            entry.addAll(exportGroups.get(person).get(Export.HEREDICARE));
            // extended diagnoses, padded with "0[0]" to three entries
            entry.add(Stream.concat(
                    person.getClinicalData().getExtendedDiagnose().entrySet().stream()
                            .map(e -> e.getKey() + "[" + (e.getValue() == 0 ? "AU" : e.getValue()) +
                                    "]"),
                    Stream.generate(() -> "0[0]")).limit(3).collect(joining(";")));
            lines.add(entry.stream().map(Object::toString).collect(joining("\t")));
        }
    }

    /**
     * Writes both files from one exportGroups pass. Unlike the single-file writers, it does not
     * add the files to the import source.
     */
    public static void writeCanRiskFiles(File canRiskFile, File heredicareFile, Person index) {
        writeCanRiskAndHerediCaRe(canRiskFile, index, (canRiskLines, heredicareLines) -> {
            try {
                Files.write(canRiskFile.toPath(), canRiskLines);
                Files.write(heredicareFile.toPath(), heredicareLines);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Both outputs use the template taken from the CanRisk file name, so the FamID column is the
     * same in both files. Twin numbers are shared because the static state is reset only once.
     */
    public static void writeCanRiskAndHerediCaRe(
            File canRiskFile, Person index, BiConsumer<List<String>, List<String>> andFinally) {
        var canRiskTemplate =
                FilenameUtils.removeExtension(canRiskFile.getName()).replace(FileType.CANRISK.getSuffixLabel(), "");
        var canRiskLines = new ArrayList<String>();
        var heredicareLines = new ArrayList<String>();
        familyGroupIds = new HashMap<>();
        nextGroupId = new AtomicInteger(1);
        canRiskLines.add(canRiskHeader(index));
        heredicareLines.add(herediCaReHeader(index));
        ExportService.exportGroups(index, exportGroups -> {
        var persons =
                exportGroups.keySet().stream().sorted(Comparator.comparingInt(p -> Integer.parseInt(p.getId()))).toList();
        for (var person : persons) {
            var entry = buildFamilyRow(canRiskTemplate, person, index);
            // The copy is taken before any CanRisk-only columns are added, so both rows share
            // exactly the family columns.
            var hereditaryEntry = new ArrayList<Object>(entry);
            entry.addAll(exportGroups.get(person).get(Export.CANRISK));
            entry.addAll(genotypeColumns(person, true));
            canRiskLines.add(entry.stream().map(Object::toString).collect(joining("\t")));

            hereditaryEntry.addAll(exportGroups.get(person).get(Export.CANRISK));
            hereditaryEntry.addAll(genotypeColumns(person, false));
            hereditaryEntry.addAll(exportGroups.get(person).get(Export.HEREDICARE));
            // Same three-entry extended-diagnosis field as in appendHerediCaReRows.
            hereditaryEntry.add(Stream.concat(
                            person.getClinicalData().getExtendedDiagnose().entrySet().stream()
                                    .map(e -> e.getKey() + "[" + (e.getValue() == 0 ? "AU" : e.getValue()) +
                                            "]"),
                            Stream.generate(() -> "0[0]"))
                    .limit(3).collect(joining(";")));
            heredicareLines.add(hereditaryEntry.stream().map(Object::toString).collect(joining("\t")));
        }
        andFinally.accept(canRiskLines, heredicareLines);
        }, true);
    }

    /**
     * Yields the eleven leading columns named in headerColumns: FamID, Name, Target, IndivID,
     * FathID, MothID, Sex, MZtwin, Dead, Age, Yob.
     */
    private static List<Object> buildFamilyRow(String template, Person person, Person index) {
        List<Object> row;
        row = new ArrayList<>();
        row.add(template);
        // ids are shifted by one when a person with id "0" exists
        var personId = DocumentController.getInstance().getPerson("0") != null ? "" + (Integer.parseInt(person.getId()) +
                1) : person.getId();
        // Name and IndivID both get the possibly shifted id. For example, when person "0" exists,
        // person "5" is written as "6", so no person is written with 0, the value used below for a
        // missing parent.
        row.add(personId);
        // Only the index person gets Target 1.
        row.add(person.equals(index) ? 1 : 0);
        row.add(personId);
        // Parents are ordered by DateFormats.sortKey, descending. The first is written as father
        // and the last as mother, so with a single resolved parent both columns get that parent's
        // id.
        var relatives = PersonReducer.resolveParents(person).stream()
                .sorted(Comparator.comparingInt(DateFormats::sortKey).reversed()).toList();
        if (relatives.isEmpty()) {
            row.add(0);
            row.add(0);
        } else {
            var father = DocumentController.getInstance().getPerson("0") != null ?
                    "" + (Integer.parseInt(relatives.getFirst().getId()) + 1) :
                    relatives.getFirst().getId();
            row.add(father);
            var mother = DocumentController.getInstance().getPerson("0") != null ?
                    "" + (Integer.parseInt(relatives.getLast().getId()) + 1) :
                    relatives.getLast().getId();
            row.add(mother);
        }
        // In the twin column that follows, only decisions with zygotic YES count. The number is
        // keyed by the decision's person set, so every member of one set gets the same number and
        // the first set seen gets 1.
        row.add(person.getGender().getCode());
        // each set of twins gets its own running number, 0 for none
        row.add(DocumentController.getInstance().getDocument().findDecision(person.getId())
                .filter(r -> r.getZygotic().equals(YesNo.YES)).map(r -> familyGroupIds.computeIfAbsent(r.getPersons(),
                        s -> nextGroupId.getAndIncrement()))
                .orElse(0));
        // Dead is 1 or 0 from the death record.
        row.add(person.getDeath().isDeath() ? 1 : 0);
        // Age is the death age when known. Otherwise it is the completed years from birth to
        // ExportClock.today(), and 0 without a birth date. The day before a 44th birthday yields
        // 43.
        row.add(person.getDeath().findDeathAgeYears()
                .orElse(person.getBirthDate().map(b -> Period.between(b, ExportClock.today()).getYears()).orElse(0)));
        // Yob is 0 when the birth date is unknown.
        row.add(person.getBirthDate().map(LocalDate::getYear).orElse(0));
        return row;
    }

    /**
     * Returns two entries. The first holds "test:result" codes per gene, tab-joined so each gene
     * gets its own column, with untested:unknown for genes without data. The second holds one
     * result code per status, colon-joined into a single column, with UNKNOWN for missing
     * statuses. With excludeHoxb13 true every gene, HOXB13 included, is written; with false HOXB13
     * is left out, matching headerColumns called with the same flag.
     */
    private static List<Object> genotypeColumns(Person person, boolean excludeHoxb13) {
        var entry = new ArrayList<>();
        entry.add(Arrays.stream(GeneId.values())
                .filter(id -> excludeHoxb13 || !id.equals(GeneId.HOXB13))
                .map(id -> ofNullable(person.getClinicalData().getGeneList().get(id))
                        .map(g -> g.getTest().getCode() + ":" + g.getResult()
                                .getCode()).orElse(UNTESTED.getCode() + ":" + UNKNOWN.getCode()))
                .collect(joining("\t")));
        entry.add(Arrays.stream(StatusId.values())
                .map(s -> ofNullable(person.getClinicalData().getStatusList().get(s)).map(Result::getCode)
                        .orElse(Result.UNKNOWN.getCode()))
                .collect(joining(":")));
        return entry;
    }

    /**
     * MAST2 and OVARY2 lines appear only for BOTH_SIDED or NO; any other value writes no line. The
     * whole header is returned as one "\n"-joined string.
     */
    static String canRiskHeader(Person index) {
        var result = new ArrayList<>();
        result.add("##CanRisk 4.0");
        if (index.getRiskProfile().getMammax().equals(OneBothNo.BOTH_SIDED)) {
            result.add("##MAST2=y");
        } else if (index.getRiskProfile().getMammax().equals(OneBothNo.NO)) {
            result.add("##MAST2=n");
        }
        if (index.getRiskProfile().getOvarx().equals(OneBothNo.BOTH_SIDED)) {
            result.add("##OVARY2=y");
        } else if (index.getRiskProfile().getOvarx().equals(OneBothNo.NO)) {
            result.add("##OVARY2=n");
        }
        addFamilyLines(index, result, true);
        result.add(headerColumns(true).stream().map(Object::toString).collect(joining("\t")));
        return result.stream().map(Object::toString).collect(joining("\n"));
    }

    /**
     * Column order here must stay aligned with buildFamilyRow, the export columns and
     * genotypeColumns. A reorder on either side shifts every value under the wrong header.
     */
    private static List<Object> headerColumns(boolean excludeHoxb13) {
        var result = new ArrayList<>();
        result.add("##FamID");
        result.add("Name");
        result.add("Target");
        result.add("IndivID");
        result.add("FathID");
        result.add("MothID");
        result.add("Sex");
        result.add("MZtwin");
        result.add("Dead");
        result.add("Age");
        result.add("Yob");
        result.add(Stream.concat(Arrays.stream(DiagnoseId.values()).filter(d -> d.isExportedTo(Export.CANRISK))
                                .map(DiagnoseId::getHeader),
                        Stream.of(ASHKENAZI_KEY)).collect(joining("\t")));
        result.add(Arrays.stream(GeneId.values())
                .filter(id -> excludeHoxb13 || !id.equals(GeneId.HOXB13))
                .map(Enum::name).collect(joining("\t")));
        // Colon-joined to match the single status column from genotypeColumns.
        result.add(Arrays.stream(StatusId.values()).map(Enum::name).collect(joining(":")));
        return result;
    }

    /**
     * Unlike CanRisk, this has no MAST2/OVARY2 lines, writes Menopause=NA instead of N, and adds
     * the questionnaire lines. It also appends the HEREDICARE diagnosis headers and XC, the column
     * for the extended-diagnosis field.
     */
    static String herediCaReHeader(Person index) {
        var result = new ArrayList<>();
        result.add("##HerediCaRe 1.0");
        addFamilyLines(index, result, false);
        addQuestionnaireLines(index, result);
        var header = headerColumns(false);
        header.add(Arrays.stream(DiagnoseId.values()).filter(d -> d.isExportedTo(Export.HEREDICARE))
                .map(DiagnoseId::getHeader)
                .collect(joining("\t")));
        header.add("XC");
        result.add(header.stream().map(Object::toString).collect(joining("\t")));
        return result.stream().map(Object::toString).collect(joining("\n"));
    }

    private static void addQuestionnaireLines(Person index, List<Object> result) {
        var questions = index.getRiskProfile();
        result.add("##TUBEX=" + questions.getTubex().getCode());
        result.add("##UTERX=" + questions.getUterx().getCode());
        result.add("##Meno_YN=" + questions.getMenopause().getCode());
        result.add("##OC_use_ever=" + questions.getOcUseEver().getCode());
        result.add("##OC_years_kat=" + questions.getOcYears().getCode());
        result.add("##OC_use_curr2y=" + questions.getOcLast2Years().getCode());
        result.add("##MHT_ever=" + questions.getMhtEver().getCode());
        // The cast drops the fraction before the NA check, so 2.7 years is written as 2, and 0.5
        // becomes 0 and is written as NA.
        result.add("##MHT_years=" + formatIntOrNa((int) questions.getMhtYears(), 0));
        result.add("##MHT_curr5y=" + questions.getMhtLast5Years().getCode());
        result.add("##MHT_PREP5y=" + questions.getHetTherapy().getCode());
        result.add("##Weight=" + formatDoubleOrNa(questions.getWeight()));
        result.add("##Weight_20=" + formatDoubleOrNa(questions.getWeight20()));
        // Days per week use -1 as the NA sentinel, so 0 days is written as "0".
        result.add("##SPO_DPW=" + formatIntOrNa(questions.getSpoDaysPerWeek(), -1));
        result.add("##SPO_YOU=" + questions.getSpoYouth().getCode());
        result.add("##STUDY_YN=" + questions.getStudy().getCode());
        // An empty study list yields an empty value after the equals sign.
        result.add("##STUDY_LIST=" + String.join(";", questions.getStudyList()));
        result.add("##SMOK_ever=" + questions.getSmokEver().getCode());
        result.add("##SMOK_curr=" + questions.getSmokCurr().getCode());
        result.add("##EURHER=" + questions.getEuropeanAncestor().getCode());
    }

    private static void addFamilyLines(Person index, List<Object> result, boolean includeCorst) {
        var questions = index.getRiskProfile();
        result.add("##Endo=" + questions.getEndo().getCode());
        result.add("##TL=" + questions.getTl().getCode());
        var children = PersonReducer.findChildren(index);
        // PARITY counts children with LifeStatus BORN, including those without a birth date.
        result.add("##PARITY=" + children.stream().filter(c -> c.getLifeStatus().equals(LifeStatus.BORN)).count());
        var firstLiveBirth = children.stream()
                .filter(c -> c.getLifeStatus().equals(LifeStatus.BORN)).map(Person::getBirthDate)
                .filter(Optional::isPresent).map(Optional::get).min(LocalDate::compareTo);
        // Written only when both the index's birth date and at least one born child's birth date
        // are known; the value is the completed years between them, using the earliest date.
        if (index.getBirthDate().isPresent() && firstLiveBirth.isPresent()) {
            result.add("##FIRST_LIVE_BIRTH=" + Period.between(index.getBirthDate().get(), firstLiveBirth.get()).getYears());
        }
        result.add("##OVARX=" + questions.getOvarx().getCode());
        result.add("##MAMMAX=" + questions.getMammax().getCode());
        result.add("##BIRADS=" + questions.getBirads().getCode());
        result.add("##Menarche=" + formatIntOrNa(questions.getMenarcheAge(), 0));
        result.add("##OC_use=" + questions.getOcUseSummary());
        // CanRisk, with includeCorst true, writes Menopause=N for NO, while HerediCaRe writes NA;
        // YES writes the years, or NA for 0.
        switch (questions.getMenopause()) {
            case NA -> result.add("##Menopause=NA");
            case YES -> result.add("##Menopause=" + formatIntOrNa(questions.getMenopauseYears(), 0));
            case NO -> result.add("##Menopause" + (includeCorst ? "=N" : "=NA"));
        }
        result.add("##MHT_use=" + questions.getHrtSummary());
        result.add("##Height=" + formatDoubleOrNa(questions.getHeight()));
        result.add("##BMI=" + questions.getBmiText());
        // A PRS line is omitted only when the z-score is exactly 0.0 and alpha is NA; either value
        // alone makes it appear.
        if (questions.getPrsBcZScore() != 0.0d || !questions.getPrsBcAlpha().equals(BCAlpha.NA)) {
            result.add("##PRS_BC=alpha=" + questions.getPrsBcAlpha().getCode() + ", zscore=" + questions.getPrsBcZScore());
        }
        if (questions.getPrsOcZScore() != 0.0d || !questions.getPrsOcAlpha().equals(OCAlpha.NA)) {
            result.add("##PRS_OC=alpha=" + questions.getPrsOcAlpha().getCode() + ", zscore=" + questions.getPrsOcZScore());
        }
        // NO is written as "0.0", YES as the recorded total and NA as "NA".
        var alcohol = switch (questions.getAlcohol().getAlcoholEver()) {
            case NA -> "NA";
            case YES -> "" + questions.getAlcohol().getAlcoholTotal();
            case NO -> "0.0";
        };
        result.add("##Alcohol=" + alcohol);
    }

    /**
     * The NA sentinel depends on the caller. formatIntOrNa(0, 0) gives "NA", while
     * formatIntOrNa(0, -1) gives "0".
     */
    private static String formatIntOrNa(int value, int na) {
        return value != na ? "" + value : "NA";
    }

    /**
     * Exactly 0.0 counts as not entered. Other values use Double's string form, so 65 becomes
     * "65.0".
     */
    private static String formatDoubleOrNa(double value) {
        return value != 0.0d ? "" + value : "NA";
    }

}
