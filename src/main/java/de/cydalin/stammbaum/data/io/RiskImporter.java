/*
 * Imports a tab-separated pedigree text into the current document. The header beginning "##FamID"
 * names the columns, every other "##" line is a risk factor of the target person, and each
 * remaining line becomes one Person. importLines first creates every Person and registers
 * identical-twin rows as birth groups. A second pass over the same rows links parents and fills
 * sex, birth year, death, diagnoses, gene tests, receptor status and extra diagnoses, and a final
 * walk from each target row sets generations. The instance keeps the column map, the visited set
 * and the proband across these steps, and a static chooser is asked when a PRS alpha value matches
 * no single option.
 */
package de.cydalin.stammbaum.data.io;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.data.model.Alcohol;
import de.cydalin.stammbaum.data.model.Gender;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.ZygoticData;
import de.cydalin.stammbaum.data.model.fbrek.Diagnose;
import de.cydalin.stammbaum.data.model.fbrek.Gene;
import de.cydalin.stammbaum.data.model.fbrek.Result;
import de.cydalin.stammbaum.data.model.fbrek.Status;
import de.cydalin.stammbaum.data.model.fbrek.Test;
import de.cydalin.stammbaum.data.model.fbrek.risk.BCAlpha;
import de.cydalin.stammbaum.data.model.fbrek.risk.BIRADS;
import de.cydalin.stammbaum.data.model.fbrek.risk.EuroAncestor;
import de.cydalin.stammbaum.data.model.fbrek.risk.HET;
import de.cydalin.stammbaum.data.model.fbrek.risk.OCAlpha;
import de.cydalin.stammbaum.data.model.fbrek.risk.OCYears;
import de.cydalin.stammbaum.data.model.fbrek.risk.OneBothNo;
import de.cydalin.stammbaum.data.model.fbrek.risk.SportActivity;
import de.cydalin.stammbaum.data.model.fbrek.risk.YesNo;
import de.cydalin.stammbaum.gui.fx.controls.DialogSupport;
import de.cydalin.stammbaum.gui.fx.menu.FileMenu;
import de.cydalin.stammbaum.gui.fx.pane.stage.PrsChoiceDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.scene.control.Alert;

public class RiskImporter {


    /**
     * Maps each lower-cased header name to its column position and is rebuilt by each importLines
     * call. Every lookup below lower-cases its key to match, so "IndivID" becomes "individ".
     */
    Map<String, Integer> columnIndex = new HashMap<>();
    /**
     * Holds the people visitRelatives has already expanded. It is shared by all target rows of one
     * import, so a second target's walk does not re-enter people the first walk reached.
     */
    Set<Person> visitedIndividuals = new HashSet<>();
    /**
     * Set only by the target loop in importLines, to the person of the last data row whose target
     * column is "1".
     */
    private Person proband;

    /** @return false when the file is refused: its alert was shown and its tab closed */
    public boolean importFile(Path file) throws Exception {
        // Files.readAllLines decodes as UTF-8 and fails on malformed bytes, and it holds the whole
        // file in memory before any check runs.
        return importLines(Files.readAllLines(file));
    }

    /**
     * Throws NoSuchElementException when no line starts with "##FamID", and DataIoException for a
     * short data row, both before any Person is created. A refused first line returns false
     * instead.
     */
    public boolean importLines(List<String> lines) throws Exception {
        // Only the first line is checked; an empty file is refused like a wrong first line.
        if (lines.isEmpty() || !lines.getFirst().matches("(##CanRisk|##HerediCaRe) .*")) {
            // The alert is shown and the current tab closed here, so a caller that gets false only
            // has to stop.
            DialogSupport.showTextAlertOnMainWindow("Import-Fehler", "Verarbeitung gestoppt", "Dateiinhalt beginnt nicht mit '##CanRisk' bzw. '##HerediCaRe'", Alert.AlertType.ERROR);
            FileMenu.closeCurrentTab();
            return false;
        }

        // Resetting both lets an instance import again; without it, people from an earlier file
        // would stay in the visited set and block the generation walk.
        visitedIndividuals.clear();
        columnIndex.clear();
        // columnHeader keeps the header's own spelling and only the map keys are lower-cased, so
        // the first key is "##famid".
        var columnHeader = lines.stream().filter(s -> s.startsWith("##FamID")).findFirst().orElseThrow().split("\t");
        for (int i = 0; i < columnHeader.length; i++) {
            columnIndex.put(columnHeader[i].toLowerCase(), i);
        }
        // Factor lines stay as raw text such as "##Menarche=13"; importRow turns that into the key
        // "menarche" with the value "13".
        var importedFactors = lines.stream()
                .filter(s -> s.startsWith("##"))
                .filter(s -> !s.startsWith("##CanRisk "))
                .filter(s -> !s.startsWith("##FamID"))
                .toList();
        // The data rows are kept in file order, and this one list drives buildIndividuals,
        // importRow and the target loop.
        var dataLines = lines.stream().filter(s -> !s.startsWith("##")).toList();
        // A row with fewer columns than the header (a broken or cut-off line) stops the import
        // with its line number, before any person is created.
        for (int i = 0; i < lines.size(); i++) {
            // i counts every line, header and factor lines included, so the reported i + 1 is the
            // row's position in the file. String.split drops trailing empty fields, so a row whose
            // last cells are empty also counts as short, while rows with extra columns pass.
            int found = lines.get(i).split("\t").length;
            if (!lines.get(i).startsWith("##") && found < columnHeader.length) {
                throw new DataIoException(I18n.translate("format.error.canrisk_line", i + 1, found, columnHeader.length));
            }
        }
        // Every Person must exist before importRow runs, because a row may name a parent that
        // appears later in the file.
        var onlyHaveAtIndex = buildIndividuals(dataLines);
        dataLines.forEach(s -> importRow(s, onlyHaveAtIndex, importedFactors));
        // This runs after every row is linked, because visitRelatives follows the parent and child
        // links that importRow sets. With two target rows, each is marked as index and walked, and
        // proband ends as the later one.
        dataLines.stream()
                .filter(s -> s.split("\t")[columnIndex.get("target")].equals("1"))
                .map(s -> onlyHaveAtIndex.get(s.split("\t")[columnIndex.get("individ")]))
                .forEach(p -> {
                    p.setIndex(true);
                    proband = p;
                    visitRelatives(p);
                });
        return true;
    }

    public Optional<Person> getProband() {
        return Optional.ofNullable(proband);
    }

    /**
     * Depth-first walk that assigns generations relative to the proband: -1 for children, +1 for
     * parents. The visited set stops cycles, and the first path to reach a person fixes its
     * generation.
     */
    private void visitRelatives(Person person) {
        if (visitedIndividuals.add(person)) {
            person.getChildren().forEach(p -> {
                p.setGeneration(person.getGeneration() - 1);
                visitRelatives(p);
            });
            person.getParents().forEach(p -> {
                p.setGeneration(person.getGeneration() + 1);
                visitRelatives(p);
            });
        }
    }

    /**
     * Creates one Person per data row, keyed by the row's IndivID text; with a repeated IndivID
     * the later row's Person replaces the earlier one in the map. Twin groups are added to the
     * document here, before any parent link exists.
     */
    private Map<String, Person> buildIndividuals(List<String> dataLines) {
        Map<String, Person> onlyHaveAtIndex = new HashMap<>();
        for (var s : dataLines) {
            var columns = s.split("\t");
            var p = Person.create();
            p.setName(columns[columnIndex.get("name")]);
            onlyHaveAtIndex.put(columns[columnIndex.get("individ")], p);
        }
        // Rows are grouped by their MZtwin value, where "0" means not a twin. For example, rows
        // with the values 0, 1, 1, 0 give one group holding the two middle people.
        dataLines.stream()
                .collect(Collectors.groupingBy(s -> s.split("\t")[columnIndex.get("MZtwin".toLowerCase())]))
                .entrySet()
                .stream()
                .filter(e -> !e.getKey().equals("0"))
                .map(Map.Entry::getValue)
                .forEach(entry -> {
                    // The cluster stores Person ids, looked up through the map built above, in a
                    // set.
                    var persons = entry.stream()
                            .map(s -> onlyHaveAtIndex.get(s.split("\t")[columnIndex.get("IndivID".toLowerCase())]))
                            .map(Person::getId)
                            .collect(Collectors.toSet());
                    // Each twin group becomes its own ZygoticData with a single cluster marked
                    // YES, and it is added to the document singleton's birth groups at once.
                    var zd = new ZygoticData();
                    zd.getZygoticClusters().add(new ZygoticData.ZygoticCluster(YesNo.YES, persons));
                    DocumentController.getInstance().getDocument().addBirthGroup(zd);
                });
        return onlyHaveAtIndex;
    }

    /**
     * Fills one Person from its row. Row length was checked against the header, so required
     * columns are indexed directly, while DCIS1, DCIS2, HOXB13 and XC are first tested for
     * presence.
     */
    private void importRow(String s, Map<String, Person> onlyHaveAtIndex, List<String> importedFactors) {
        var columns = s.split("\t");
        var p = onlyHaveAtIndex.get(columns[columnIndex.get("IndivID".toLowerCase())]);
        if (columns[columnIndex.get("Target".toLowerCase())].equals("1")) {
            // Only target rows receive risk factors. Each factor line is split at its first "=",
            // the "##" is removed and the key lower-cased, and a line without "=" maps to an empty
            // value. Two lines with the same key make Collectors.toMap throw
            // IllegalStateException.
            importRiskFactors(p, importedFactors.stream()
                    .map(s2 -> s2.split("=", 2))
                    .collect(Collectors.toMap(parts -> parts[0].replace("##", "").toLowerCase(), parts -> parts.length == 1 ? "" : parts[1])));
        }
        // A parent id of "0" records no parent; any other value is looked up among the Persons
        // built earlier.
        if (!columns[columnIndex.get("FathID".toLowerCase())].equals("0")) {
            var father = onlyHaveAtIndex.get(columns[columnIndex.get("FathID".toLowerCase())]);
            p.addParent(father);
        }
        if (!columns[columnIndex.get("MothID".toLowerCase())].equals("0")) {
            var mother = onlyHaveAtIndex.get(columns[columnIndex.get("MothID".toLowerCase())]);
            p.addParent(mother);
        }
        p.setGender(Gender.fromCode(columns[columnIndex.get("Sex".toLowerCase())]));
        // Only "1" marks the person as dead; any other value sets not dead.
        p.getDeath().setDeath(columns[columnIndex.get("Dead".toLowerCase())].equals("1"));
        // A birth year of "0" means unknown and leaves the birthday untouched; otherwise the year
        // text becomes the birthday and is marked exact.
        if (!columns[columnIndex.get("Yob".toLowerCase())].equals("0")) {
            p.setBirthday(columns[columnIndex.get("Yob".toLowerCase())]);
            p.setBirthdayApproximate(false);
        }
        // The Age column becomes the death age only for dead people with a non-zero age, and
        // Integer.parseInt throws if that age is not an integer.
        if (columns[columnIndex.get("Dead".toLowerCase())].equals("1") &&
                !columns[columnIndex.get("Age".toLowerCase())].equals("0")) {
            p.getDeath().setDeathAge(Integer.parseInt(columns[columnIndex.get("Age".toLowerCase())]));
        }
        // Each diagnosis column holds "0" for none, and otherwise the age at diagnosis or "AU".
        importDiagnosis(
                !columns[columnIndex.get("BC1".toLowerCase())].equals("0"),
                p,
                Diagnose.DiagnoseId.BC_UNKNOWN,
                columns,
                "BC1");
        // The contralateral (second) diagnosis is kept apart from the first, which has no known
        // side: both under the unknown side would leave only the later one.
        importDiagnosis(
                !columns[columnIndex.get("BC2".toLowerCase())].equals("0"),
                p,
                Diagnose.DiagnoseId.BC2,
                columns,
                "BC2");
        // The DCIS columns may be missing from the header, so the null test runs first and the
        // array is indexed only when the column exists.
        importDiagnosis(
                (columnIndex.get("DCIS1".toLowerCase()) != null) &&
                        !columns[columnIndex.get("DCIS1".toLowerCase())].equals("0"),
                p,
                Diagnose.DiagnoseId.DCIS_UNKNOWN,
                columns,
                "DCIS1");
        importDiagnosis(
                (columnIndex.get("DCIS2".toLowerCase()) != null) &&
                        !columns[columnIndex.get("DCIS2".toLowerCase())].equals("0"),
                p,
                Diagnose.DiagnoseId.DCIS2,
                columns,
                "DCIS2");
        importDiagnosis(
                !columns[columnIndex.get("OC".toLowerCase())].equals("0"),
                p,
                Diagnose.DiagnoseId.OC,
                columns,
                "OC");
        importDiagnosis(
                !columns[columnIndex.get("PRO".toLowerCase())].equals("0"),
                p,
                Diagnose.DiagnoseId.Pro,
                columns,
                "PRO");
        importDiagnosis(
                !columns[columnIndex.get("PAN".toLowerCase())].equals("0"),
                p,
                Diagnose.DiagnoseId.Pan,
                columns,
                "PAN");
        // Any Ashkn value other than "0" counts as Ashkenazi.
        p.getClinicalData().setAshkenazi(!columns[columnIndex.get("Ashkn".toLowerCase())].equals("0"));
        // Each gene cell has the form test:result, and "0:0" records nothing; these nine columns
        // must exist in the header.
        importGene(columns[columnIndex.get("BRCA1".toLowerCase())], p, Gene.GeneId.BRCA1);
        importGene(columns[columnIndex.get("BRCA2".toLowerCase())], p, Gene.GeneId.BRCA2);
        importGene(columns[columnIndex.get("PALB2".toLowerCase())], p, Gene.GeneId.PALB2);
        importGene(columns[columnIndex.get("ATM".toLowerCase())], p, Gene.GeneId.ATM);
        importGene(columns[columnIndex.get("CHEK2".toLowerCase())], p, Gene.GeneId.CHEK2);
        importGene(columns[columnIndex.get("BARD1".toLowerCase())], p, Gene.GeneId.BARD1);
        importGene(columns[columnIndex.get("RAD51D".toLowerCase())], p, Gene.GeneId.RAD51D);
        importGene(columns[columnIndex.get("RAD51C".toLowerCase())], p, Gene.GeneId.RAD51C);
        importGene(columns[columnIndex.get("BRIP1".toLowerCase())], p, Gene.GeneId.BRIP1);
        // HOXB13 is read only when the header names it and the row is long enough to hold that
        // position.
        var pos = columnIndex.get("HOXB13".toLowerCase());
        if (pos != null && pos < columns.length) {
            importGene(columns[pos], p, Gene.GeneId.HOXB13);
        }
        // The receptor cell holds five colon-separated codes in the order ER, PR, HER2, CK14,
        // CK56.
        importReceptorStatus(columns[columnIndex.get("ER:PR:HER2:CK14:CK56".toLowerCase())], p);
        // XC holds semicolon-separated entries of the form name[age] or name[AU]; "0[0]" stands
        // for none and is skipped.
        if (columnIndex.containsKey("XC".toLowerCase())) {
            var xc = columns[columnIndex.get("XC".toLowerCase())];
            for (var x : xc.split(";")) {
                if (x.equals("0[0]")) {
                    continue;
                }
                int num = 0;
                try {
                    // The greedy ".*\\[" removes everything up to the last "[", so "ABC[45]"
                    // yields 45. "ABC[AU]" leaves "AU", which fails to parse and keeps 0.
                    num = Integer.parseInt(x.replaceAll(".*\\[", "").replaceAll("\\]", ""));
                } catch (NumberFormatException e) {
                    // drop
                }
                // The key is the entry without its bracket part, "ABC" in both examples, and a
                // repeated name overwrites the earlier age in the map.
                p.getClinicalData().getExtendedDiagnose().put(x.replaceAll("(\\[AU\\]|\\[[0-9]+\\])", ""), num);
            }
        }
    }

    /**
     * The flag b carries the caller's test, so the column is read only after the caller has found
     * it present and non-zero.
     */
    private void importDiagnosis(boolean b, Person p, Diagnose.DiagnoseId diagnose, String[] columns, String key) {
        if (b) {
            // The column value is parsed as the diagnosis age, so any non-zero value must be an
            // integer or "AU" (affected, age unknown) or this throws.
            String age = columns[columnIndex.get(key.toLowerCase())];
            p.getMedical().addDiagnose(diagnose, age.equals("AU") ? null : Integer.valueOf(age), true);
        }
    }

    /**
     * Codes are matched to status ids by position, so the cell needs at least five parts. Any code
     * that Result.fromCode maps to UNKNOWN leaves that status out of the list.
     */
    private static void importReceptorStatus(String rsc, Person p) {
        var keys = "ER:PR:HER2:CK14:CK56".split(":");
        var rs = rsc.split(":");
        for (int i = 0; i < keys.length; i++) {
            var result = Result.fromCode(rs[i]);
            if (!result.equals(Result.UNKNOWN)) {
                p.getClinicalData().getStatusList().put(Status.StatusId.valueOf(keys[i]), result);
            }
        }
    }

    /**
     * The first part is the test code and the second the result code. The gene list is keyed by
     * gene id, so importing the same gene again replaces the earlier entry.
     */
    private static void importGene(String s, Person p, Gene.GeneId geneId) {
        if (!s.equals("0:0")) {
            var gene = new Gene(geneId);
            gene.setTest(Test.fromCode(s.split(":")[0]));
            gene.setResult(Result.fromCode(s.split(":")[1]));
            p.getClinicalData().getGeneList().put(gene.getId(), gene);
        }
    }

    /**
     * Keys in rf must be lower-case, as importRow builds them, and later setters override earlier
     * ones. OVARY2 and MAST2 replace OVARX and MAMMAX, and Meno_YN, applied near the end, replaces
     * the menopause status derived from Menopause.
     */
    public static void importRiskFactors(Person p, Map<String, String> rf) {

        var risk = p.getRiskProfile();

        // A missing key falls back to each enum's NA code, so these four fields are set on every
        // call.
        risk.setEndo(YesNo.fromCode(rf.getOrDefault("Endo".toLowerCase(), YesNo.NA.getCode())));
        risk.setTl(YesNo.fromCode(rf.getOrDefault("TL".toLowerCase(), YesNo.NA.getCode())));
        risk.setOvarx(OneBothNo.fromCode(rf.getOrDefault("OVARX".toLowerCase(), OneBothNo.NA.getCode())));
        risk.setMammax(OneBothNo.fromCode(rf.getOrDefault("MAMMAX".toLowerCase(), OneBothNo.NA.getCode())));

        // OVARY2/MAST2, when present, override OVARX/MAMMAX
        if (rf.containsKey("OVARY2".toLowerCase())) {
            risk.setOvarx(OneBothNo.fromCode(rf.get("OVARY2".toLowerCase())));
        }
        if (rf.containsKey("MAST2".toLowerCase())) {
            risk.setMammax(OneBothNo.fromCode(rf.get("MAST2".toLowerCase())));
        }

        risk.setBirads(BIRADS.fromCode(rf.getOrDefault("BIRADS".toLowerCase(), BIRADS.NA.getCode())));
        // A Menarche value of "0" or "NA", or a missing key, leaves the age unset; any other value
        // must be an integer.
        var menarche = rf.getOrDefault("Menarche".toLowerCase(), "0");
        if (!menarche.equals("0") && !menarche.equals("NA")) {
            risk.setMenarcheAge(Integer.parseInt(menarche));
        }
        // The summary is stored as raw text and is set to null when the key is missing.
        risk.setOcUseSummary(rf.get("OC_use".toLowerCase()));
        // A numeric Menopause such as "5" sets menopause years to 5 and the status to YES.
        // Integer.parseInt also throws NumberFormatException for a missing key, so the catch
        // covers that case too, and there only "N" sets NO.
        try {
            int meno = Integer.parseInt(rf.get("Menopause".toLowerCase()));
            risk.setMenopauseYears(meno);
            risk.setMenopause(YesNo.YES);
        } catch (NumberFormatException e) {
            var meno = rf.get("Menopause".toLowerCase());
            if (meno != null && meno.equals("N")) {
                risk.setMenopause(YesNo.NO);
            }
        }
        risk.setHrtSummary(rf.get("MHT_use".toLowerCase()));
        // A missing Height parses as "0", so the height becomes 0.0, while an empty or non-numeric
        // value leaves it unchanged.
        try {
            risk.setHeight(Double.parseDouble(rf.getOrDefault("Height".toLowerCase(), "0")));
        } catch (NumberFormatException e) {
            // DROP
        }
        // Receives the raw BMI and Height strings, either of which may be null.
        risk.setWeightFromBmi(rf.get("BMI".toLowerCase()), rf.get("Height".toLowerCase()));

        // PRS_BC may combine alpha and zScore, e.g. "alpha=2,zScore=3.45"
        var prsBc = rf.get("PRS_BC".toLowerCase());
        importPrsScore(
                true,
                prsBc != null ? extractValue(prsBc, "alpha") : Optional.ofNullable(rf.get("PRS_BC_alpha".toLowerCase())),
                prsBc != null ? extractValue(prsBc, "zscore") : Optional.ofNullable(rf.get("PRS_BC_zScore".toLowerCase())),
                BCAlpha.values(), BCAlpha.NA,
                BCAlpha::getCode, BCAlpha::getLabel, risk::setPrsBcAlpha, risk::setPrsBcZScore);

        // PRS_OC may combine alpha and zScore, e.g. "alpha=0,zScore=1.23"
        var prsOc = rf.get("PRS_OC".toLowerCase());
        importPrsScore(
                false,
                prsOc != null ? extractValue(prsOc, "alpha") : Optional.ofNullable(rf.get("PRS_OC_alpha".toLowerCase())),
                prsOc != null ? extractValue(prsOc, "zscore") : Optional.ofNullable(rf.get("PRS_OC_zScore".toLowerCase())),
                OCAlpha.values(), OCAlpha.NA,
                OCAlpha::getCode, OCAlpha::getLabel, risk::setPrsOcAlpha, risk::setPrsOcZScore);

        // A numeric Alcohol value is the total. "0" or a missing key gives never and 0.0, and
        // "12.5" gives ever and 12.5.
        try {
            double alco = Double.parseDouble(rf.getOrDefault("Alcohol".toLowerCase(), "0"));
            risk.getAlcohol().setAlcoholEver(alco == 0 ? YesNo.NO : YesNo.YES);
            risk.getAlcohol().setAlcoholTotal(alco);
        } catch (NumberFormatException e) {
            var alco = rf.get("Alcohol".toLowerCase());
            // Non-numeric values other than "Ja" or "Nein" (compared ignoring case) change
            // nothing. For those two, the drink frequencies and counts are read with "0" for any
            // missing key, and the total is then taken from gramsPerDay.
            if (alco != null && (alco.equalsIgnoreCase("Ja") || alco.equalsIgnoreCase("Nein"))) {
                risk.getAlcohol().setAlcoholEver(YesNo.fromCode(alco));
                risk.getAlcohol().setBeerFrequency(Alcohol.AlcoholFrequency.fromCode(rf.getOrDefault("Beer_Frequency".toLowerCase(), "0")));
                risk.getAlcohol().setWineFrequency(Alcohol.AlcoholFrequency.fromCode(rf.getOrDefault("Wine_Frequency".toLowerCase(), "0")));
                risk.getAlcohol().setSpiritsFrequency(Alcohol.AlcoholFrequency.fromCode(rf.getOrDefault("Shot_Frequency".toLowerCase(), "0")));
                // parseCount throws NumberFormatException on a non-integer count, and because this
                // runs inside the catch block the exception leaves importRiskFactors.
                risk.getAlcohol().setBeerCount(parseCount(rf, "Beer_Count"));
                risk.getAlcohol().setWineCount(parseCount(rf, "Wine_Count"));
                risk.getAlcohol().setSpiritsCount(parseCount(rf, "Shot_Count"));

                risk.getAlcohol().setBeerAltFrequency(Alcohol.AlcoholFrequency.fromCode(rf.getOrDefault("Large_Beer_Frequency".toLowerCase(), "0")));
                risk.getAlcohol().setWineAltFrequency(Alcohol.AlcoholFrequency.fromCode(rf.getOrDefault("Large_Wine_Frequency".toLowerCase(), "0")));
                risk.getAlcohol().setLiqueurFrequency(Alcohol.AlcoholFrequency.fromCode(rf.getOrDefault("Liqueur_Frequency".toLowerCase(), "0")));

                risk.getAlcohol().setBeerAmount(parseCount(rf, "Large_Beer_Count"));
                risk.getAlcohol().setWineAmount(parseCount(rf, "Large_Wine_Count"));
                risk.getAlcohol().setLiqueurCount(parseCount(rf, "Liqueur_Count"));

                risk.getAlcohol().setAlcoholTotal(risk.getAlcohol().gramsPerDay());
            }
        }

        // applyIfPresent leaves a field untouched when its key is missing, and values such as "NA"
        // are passed to fromCode as they are.
        applyIfPresent(rf, "TUBEX", v -> risk.setTubex(OneBothNo.fromCode(v)));
        applyIfPresent(rf, "UTERX", v -> risk.setUterx(YesNo.fromCode(v)));
        applyIfPresent(rf, "Meno_YN", v -> risk.setMenopause(YesNo.fromCode(v)));
        applyIfPresent(rf, "OC_use_ever", v -> risk.setOcUseEver(YesNo.fromCode(v)));
        applyIfPresent(rf, "OC_years_kat", v -> risk.setOcYears(OCYears.fromCode(v)));
        applyIfPresent(rf, "OC_use_curr2y", v -> risk.setOcLast2Years(YesNo.fromCode(v)));
        applyIfPresent(rf, "MHT_ever", v -> risk.setMhtEver(YesNo.fromCode(v)));
        // A blank or "NA" value keeps the previous years; any other text must parse as a double.
        applyIfPresent(rf, "MHT_years", v -> {
            if (!(v.isBlank() || v.equals("NA"))) {
                risk.setMhtYears(Double.parseDouble(v));
            }
        });
        applyIfPresent(rf, "MHT_curr5y", v -> risk.setMhtLast5Years(YesNo.fromCode(v)));
        applyIfPresent(rf, "MHT_PREP5y", v -> risk.setHetTherapy(HET.fromCode(v)));
        applyIfPresent(rf, "HET_PREP", v -> {
            if (!(v.isBlank() || v.equals("NA"))) {
                risk.setMhtPreparation(v);
            }
        });
        // Only "NA" is skipped here, so a blank value makes parseDouble throw.
        applyIfPresent(rf, "Weight", v -> {
            if (!v.equals("NA")) {
                risk.setWeight(Double.parseDouble(v));
            }
        });
        applyIfPresent(rf, "Weight_20", v -> {
            if (!v.equals("NA")) {
                risk.setWeight20(Double.parseDouble(v));
            }
        });
        applyIfPresent(rf, "SPO_DPW", v -> {
            if (!v.equals("NA")) {
                risk.setSpoDaysPerWeek(Integer.parseInt(v));
            }
        });
        applyIfPresent(rf, "SPO_YOU", v -> risk.setSpoYouth(SportActivity.fromCode(v)));
        applyIfPresent(rf, "STUDY_YN", v -> risk.setStudy(YesNo.fromCode(v)));
        // Study entries are separated by ";", and split drops empty trailing entries.
        applyIfPresent(rf, "STUDY_LIST", v -> risk.setStudyList(Arrays.stream(v.split(";")).toList()));
        applyIfPresent(rf, "SMOK_ever", v -> risk.setSmokEver(YesNo.fromCode(v)));
        applyIfPresent(rf, "SMOK_curr", v -> risk.setSmokCurr(YesNo.fromCode(v)));
        applyIfPresent(rf, "EURHER", v -> risk.setEuropeanAncestor(EuroAncestor.fromCode(v)));
    }

    // Chooser asked when a PRS alpha value cannot be matched to exactly one option.
    // Defaults to the dialog and can be replaced via setChooser.
    private static PrsLookup chooser = PrsChoiceDialog::askPrsChoice;

    /**
     * The chooser is static, so a replacement applies to every later import on any instance until
     * resetChooser restores the dialog.
     */
    public static void setChooser(PrsLookup custom) {
        chooser = custom;
    }

    public static void resetChooser() {
        chooser = PrsChoiceDialog::askPrsChoice;
    }

    /**
     * Sets the alpha option and z-score of one score. A missing, blank or "NA" alpha sets only the
     * z-score, and "N" or a numeric zero sets noValue. Otherwise, a single match by name, by
     * codeFunc text or by the numeric value of valueFunc is taken directly, and any other outcome
     * asks the chooser.
     */
    private static <E extends Enum<E>> void importPrsScore(
            boolean bc, Optional<String> alpha, Optional<String> zscore, E[] values, E noValue,
            Function<E, String> valueFunc, Function<E, String> codeFunc, Consumer<E> alphaSetter, DoubleConsumer zSetter) {

        // Skips a blank or "NA" z-score; other non-numeric text makes parseDouble throw.
        Consumer<Optional<String>> zIfPresent = oz -> oz.filter(s -> !s.isBlank() && !s.equals("NA"))
                .ifPresent(s -> zSetter.accept(Double.parseDouble(s)));

        if (alpha.isEmpty() || alpha.get().isBlank() || alpha.get().equals("NA")) {
            zIfPresent.accept(zscore);
            return;
        }
        var code = alpha.get().trim();
        // "0", "0.0" and "-0" all count as zero, since isNumeric accepts them and 0.0 == -0.0 is
        // true.
        if (code.equals("N") || (isNumeric(code) && Double.parseDouble(code) == 0.0)) {
            alphaSetter.accept(noValue);
            zIfPresent.accept(zscore);
            return;
        }

        // noValue is excluded here, so an alpha can reach it only through the "N" or zero branch
        // above.
        var candidates = Arrays.stream(values).filter(e -> e != noValue).toList();
        // At the call sites codeFunc is getLabel, so a text alpha matches an option whose enum
        // name equals it ignoring case, or whose label equals it exactly.
        var exact = candidates.stream()
                .filter(e -> e.name().equalsIgnoreCase(code) || codeFunc.apply(e).equals(code))
                .toList();
        // Only when no name or label matched is the alpha compared numerically with each option's
        // valueFunc text (getCode at the call sites), within 1e-9, so "2.0" can match a code
        // written "2".
        if (exact.isEmpty() && isNumeric(code)) {
            double cd = Double.parseDouble(code);
            exact = candidates.stream()
                    .filter(e -> isNumeric(valueFunc.apply(e)) && Math.abs(Double.parseDouble(valueFunc.apply(e)) - cd) < 1e-9)
                    .toList();
        }

        // Zero matches and several matches both fall through to the chooser.
        if (exact.size() == 1) {
            alphaSetter.accept(exact.getFirst());
            zIfPresent.accept(zscore);
            return;
        }

        var toOption = (Function<E, PrsLookup.ChoiceOption>) e ->
                new PrsLookup.ChoiceOption(e.name(), codeFunc.apply(e), valueFunc.apply(e));
        // The request carries the score kind (true for BC), the trimmed alpha, the raw z-score or
        // "", all candidates and the matches, which are empty when nothing matched.
        var request = new PrsLookup.ChoiceRequest(
                bc, code, zscore.orElse(""),
                candidates.stream().map(toOption).toList(),
                exact.stream().map(toOption).toList());

        // The chooser answers with an enum name. An empty answer, or a name that is not a
        // candidate, leaves both the alpha and the z-score unset.
        var choice = chooser.choose(request)
                .flatMap(name -> candidates.stream().filter(e -> e.name().equals(name)).findFirst());
        choice.ifPresent(chosen -> {
            alphaSetter.accept(chosen);
            zIfPresent.accept(zscore);
        });
    }

    /**
     * Double.parseDouble trims whitespace and also accepts forms such as "1e3" and "NaN", so these
     * count as numeric here.
     */
    private static boolean isNumeric(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Lower-cases the key to match the map, and a present key with an empty value still reaches
     * the consumer.
     */
    private static void applyIfPresent(Map<String, String> rf, String key, Consumer<String> consumer) {
        var value = rf.get(key.toLowerCase());
        if (value != null) {
            consumer.accept(value);
        }
    }

    /**
     * Extracts the number following {@code key=} or {@code key:} from a combined string such as
     * {@code alpha=2,zScore=3.45}. Matching is case-insensitive on the key, whitespace around the
     * separator is allowed and the value may be a negative or decimal number. Returns empty if the
     * string is null or the key is not present.
     */
    public static Optional<String> extractValue(String combined, String key) {
        if (combined == null) {
            return Optional.empty();
        }
        // The key goes into the pattern unescaped, must start at a word boundary, and the first
        // match wins. Only digits with an optional minus sign and decimal part are captured, so
        // "alpha=+2" gives empty and "alpha=1e3" gives "1".
        var matcher = Pattern
                .compile("(?i)\\b" + key + "\\s*[=:]\\s*(-?[0-9]+(?:\\.[0-9]+)?)")
                .matcher(combined);
        return matcher.find() ? Optional.of(matcher.group(1)) : Optional.empty();
    }

    private static int parseCount(Map<String, String> rf, String key) {
        // Square brackets and "+" are removed from the lower-cased key before the lookup. A
        // missing key or blank value counts as 0, and any other text must be an integer.
        var raw = rf.getOrDefault(key.toLowerCase().replaceAll("[\\[\\]+]", ""), "0");
        if (raw.isBlank()) {
            return 0;
        }
        return Integer.parseInt(raw);
    }
}
