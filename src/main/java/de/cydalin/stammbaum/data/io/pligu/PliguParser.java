package de.cydalin.stammbaum.data.io.pligu;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.data.io.RiskImporter;
import de.cydalin.stammbaum.data.io.XmlMapperFactory;
import de.cydalin.stammbaum.data.model.Gender;
import de.cydalin.stammbaum.data.model.GradientPercent;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.ZygoticData;
import de.cydalin.stammbaum.data.model.fbrek.Diagnose.DiagnoseId;
import de.cydalin.stammbaum.data.model.fbrek.Gene;
import de.cydalin.stammbaum.data.model.fbrek.Gene.GeneId;
import de.cydalin.stammbaum.data.model.fbrek.Result;
import de.cydalin.stammbaum.data.model.fbrek.Status.StatusId;
import de.cydalin.stammbaum.data.model.fbrek.Test;
import de.cydalin.stammbaum.data.model.fbrek.risk.YesNo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Importiert einen Pligu-XML-Stammbaum in das Dokument des aktuellen Tabs: eine
 * {@code Personen}-Liste von {@code Person}-Elementen ({@link PliguPerson}), die einander über
 * ihre numerischen IDs referenzieren.
 *
 * <p>Verweise auf fehlende Personen und doppelte IDs werden übergangen und als Fehler gemeldet,
 * unlesbare Einzelwerte (Geburtsdatum, Testarten, Befunde) als Warnung. Die Risikofaktoren laufen
 * in den Schlüsseln des CanRisk-Formats durch {@link RiskImporter#importRiskFactors}.
 */
public final class PliguParser {

    private PliguParser() {
    }

    /** Wurzel der Datei. */
    static final class PliguFile {
        @JacksonXmlElementWrapper(localName = "Personen")
        @JacksonXmlProperty(localName = "Person")
        private List<PliguPerson> personen = new ArrayList<>();
    }

    /** Meldungen des Imports, je eine lesbare Zeile. */
    public static final class ParseResult {
        private final List<String> warnings = new ArrayList<>();
        private final List<String> errors = new ArrayList<>();

        public List<String> getWarnings() {
            return warnings;
        }

        public List<String> getErrors() {
            return errors;
        }
    }

    /**
     * Liest die Datei und legt ihre Personen im Dokument des aktuellen Tabs an.
     *
     * @param file Pfad der XML-Datei
     * @throws java.io.IOException wenn die Datei kein lesbares XML ist
     */
    public static ParseResult parse(String file) throws java.io.IOException {
        final XmlMapper mapper = XmlMapperFactory.create();
        final PliguFile pligu = mapper.readValue(new File(file), PliguFile.class);
        final ParseResult result = new ParseResult();
        // A file without a Personen element yields no persons and an empty result rather than an
        // error.
        final List<PliguPerson> entries = pligu.personen == null ? List.of() : pligu.personen;

        // All persons first, so that references to later entries resolve.
        final Map<Integer, PliguPerson> sources = new LinkedHashMap<>();
        final Map<Integer, Person> persons = new HashMap<>();
        for (PliguPerson entry : entries) {
            // The first entry with an ID wins. Later duplicates are reported and dropped, so every
            // reference to that ID reaches the first entry.
            if (sources.containsKey(entry.id())) {
                result.errors.add(I18n.translate("format.pligu.error.duplicate_id", entry.id()));
                continue;
            }
            sources.put(entry.id(), entry);
            persons.put(entry.id(), Person.create());
        }

        // Generations are counted upwards in the file; the model counts children +1 from the
        // first index person.
        final int indexGeneration = sources.values().stream().filter(PliguPerson::indexPerson)
                .findFirst().map(PliguPerson::generation).orElse(0);
        // Keyed by the sorted pair of person IDs, so both twins of a pair address the same group
        // and only one birth group is added for the pair.
        final Map<String, ZygoticData> twinGroups = new LinkedHashMap<>();

        // Runs in file order without the duplicates. Every person that can be referenced already
        // exists from the first pass.
        for (PliguPerson source : sources.values()) {
            final Person person = persons.get(source.id());
            final String label = labelOf(source);
            // Example: the first index person in file order has generation 3. An entry with 2 gets
            // 1, which is one generation below it, and one with 4 gets -1. Without an index
            // person, the file value is simply negated.
            person.setGeneration(indexGeneration - source.generation());
            person.setGender(source.istMaennlich() ? Gender.MALE : Gender.FEMALE);
            // Blank parts are dropped, the birth name gets the prefix "geb.", and the parts are
            // joined by single spaces.
            person.setName(Stream.of(source.vorName(), source.nachName(),
                            source.geburtsName() == null ? null : "geb. " + source.geburtsName())
                    .filter(s -> s != null && !s.isBlank()).collect(Collectors.joining(" ")));
            if (source.geburtsdatum() != null && !source.geburtsdatum().isBlank()) {
                person.setBirthday(source.geburtsdatum());
                // The raw text is handed to the model first. An empty parsed date then marks it as
                // unreadable, which is only a warning.
                if (person.getBirthDate().isEmpty()) {
                    result.warnings.add(I18n.translate("format.pligu.warning.birthday", label, source.geburtsdatum()));
                }
            }
            person.getDeath().setDeath(source.istTot());
            // A death age other than 0 marks the person as dead even when istTot is false.
            if (source.todesalter() != 0) {
                person.getDeath().setDeath(true);
                person.getDeath().setDeathAge(source.todesalter());
            }
            if (source.infos() != null) {
                person.getMedical().setIllness(source.infos());
            }
            person.setIndex(source.indexPerson());

            // Mother and father are both added as parents, in this order; 0 leaves that parent
            // out.
            link(source.mutter(), persons, result, label, person::addParent);
            link(source.vater(), persons, result, label, person::addParent);
            if (source.partner() != null && !source.partner().isBlank()) {
                // The partner attribute lists IDs separated by semicolons. Any part that is not an
                // integer, including an empty one, is reported as an unknown reference.
                for (String part : source.partner().split(";")) {
                    try {
                        link(Integer.parseInt(part.strip()), persons, result, label, person::addPartner);
                    } catch (NumberFormatException e) {
                        result.errors.add(I18n.translate("format.pligu.error.unknown_reference", label, part.strip()));
                    }
                }
            }
            if (source.zwillinge() != 0) {
                final Person twin = persons.get(source.zwillinge());
                if (twin == null) {
                    result.errors.add(I18n.translate("format.pligu.error.unknown_reference", label, source.zwillinge()));
                } else if (twin != person) {
                    final Set<String> ids = new TreeSet<>(Set.of(person.getId(), twin.getId()));
                    final PliguPerson twinSource = sources.get(source.zwillinge());
                    // The pair is identical if either twin says so. Otherwise, different genders
                    // mean not identical, and the same gender stays unknown.
                    final YesNo identical = source.eineiig() || twinSource.eineiig() ? YesNo.YES
                            : source.istMaennlich() != twinSource.istMaennlich() ? YesNo.NO : YesNo.NA;
                    final ZygoticData group = twinGroups.computeIfAbsent(String.join(",", ids), k -> new ZygoticData());
                    // Clearing first keeps one cluster per pair, so the twin processed last
                    // decides its value.
                    group.getZygoticClusters().clear();
                    group.getZygoticClusters().add(new ZygoticData.ZygoticCluster(identical, ids));
                }
            }
            // Status 0 and 1 leave the symbol unfilled.
            if (source.status() > 1) {
                person.setGradient(patternFor(source.status()).forGender(person.getGender()));
            }

            importDiagnoses(source, person);
            importClinicalData(source, person, label, result);
            RiskImporter.importRiskFactors(person, riskFactors(source));
        }
        // Birth groups are added only after all persons are processed, in the order their pairs
        // were first seen.
        twinGroups.values().forEach(DocumentController.getInstance().getDocument()::addBirthGroup);
        return result;
    }

    private static String labelOf(PliguPerson source) {
        final String name = Stream.of(source.vorName(), source.nachName())
                .filter(s -> s != null && !s.isBlank()).collect(Collectors.joining(" "));
        // Gives "ID 17" without a name; otherwise the name followed by "(ID 17)".
        return name.isEmpty() ? "ID " + source.id() : name + " (ID " + source.id() + ")";
    }

    /** Verknüpft die referenzierte Person; 0 heißt "keine", eine fehlende ID ist ein Fehler. */
    private static void link(int id, Map<Integer, Person> persons, ParseResult result, String label,
                             java.util.function.Consumer<Person> linker) {
        if (id == 0) return;
        final Person target = persons.get(id);
        if (target == null) {
            result.errors.add(I18n.translate("format.pligu.error.unknown_reference", label, id));
        } else {
            linker.accept(target);
        }
    }

    /** Status 2, 3, 4: ein Viertel gefüllt, gedreht um 0, 45 bzw. 90 Grad, soweit es das Muster gibt. */
    private static GradientPercent patternFor(int status) {
        // Status 2, 3 and 4 give BOX_25_0, BOX_25_45 and BOX_25_90. A status of 5 would give
        // BOX_25_135 and falls back to BOX_25_0 if no such constant exists.
        final String name = "BOX_25_" + 45 * (status - 2);
        for (GradientPercent pattern : GradientPercent.values()) {
            if (pattern.name().equals(name)) return pattern;
        }
        return GradientPercent.BOX_25_0;
    }

    private static void importDiagnoses(PliguPerson source, Person person) {
        final Map<DiagnoseId, Integer> ages = new LinkedHashMap<>();
        ages.put(DiagnoseId.BC1, source.brCaDiag());
        ages.put(DiagnoseId.BC2, source.brCa2Diag());
        ages.put(DiagnoseId.DCIS1, source.dcisAlter());
        ages.put(DiagnoseId.DCIS2, source.dcisAlterKontralateral());
        ages.put(DiagnoseId.OC, source.ovCaDiag());
        ages.put(DiagnoseId.Pro, source.proCaDiag());
        ages.put(DiagnoseId.Pan, source.panCaDiag());
        ages.put(DiagnoseId.Col, source.darmCaDiag());
        // An age of 0 means no diagnosis.
        ages.forEach((id, age) -> {
            if (age != 0) person.getMedical().addDiagnose(id, age, true);
        });
        final String[] icds = {source.icd1(), source.icd2(), source.icd3()};
        final int[] icdAges = {source.alterIcd1(), source.alterIcd2(), source.alterIcd3()};
        // ICD codes pair with their ages by position; a blank code or "0" means none.
        for (int i = 0; i < icds.length; i++) {
            final String icd = icds[i];
            if (icd == null || icd.isBlank() || icd.equals("0")) continue;
            // A later entry with the same code overwrites the earlier age.
            person.getClinicalData().getExtendedDiagnose().put(icd.strip(), icdAges[i]);
        }
    }

    private static void importClinicalData(PliguPerson source, Person person, String label, ParseResult result) {
        // Any non-zero value counts as Ashkenazi.
        person.getClinicalData().setAshkenazi(source.ashkn() != 0);
        final Map<StatusId, String> receptors = new LinkedHashMap<>();
        receptors.put(StatusId.ER, source.estrogen());
        receptors.put(StatusId.PR, source.progestrogen());
        receptors.put(StatusId.HER2, source.humanEpidermal());
        receptors.put(StatusId.CK14, source.cytokeratin14());
        receptors.put(StatusId.CK56, source.cytokeratin56());
        receptors.forEach((id, code) -> {
            // Blank or "0" means no finding and is skipped without a warning.
            if (code == null || code.isBlank() || code.equals("0")) return;
            final Result status = Result.fromCode(code.strip());
            if (status == Result.UNKNOWN) {
                result.warnings.add(I18n.translate("format.pligu.warning.value", label, id.name(), code));
            } else {
                person.getClinicalData().getStatusList().put(id, status);
            }
        });

        final Map<GeneId, String[]> genes = new LinkedHashMap<>();
        genes.put(GeneId.BRCA1, new String[]{source.brca1Test(), source.brca1Mut()});
        genes.put(GeneId.BRCA2, new String[]{source.brca2Test(), source.brca2Mut()});
        genes.put(GeneId.PALB2, new String[]{source.palb2Test(), source.palb2Mut()});
        genes.put(GeneId.ATM, new String[]{source.atmTest(), source.atmMut()});
        genes.put(GeneId.CHEK2, new String[]{source.chek2Test(), source.chek2Mut()});
        genes.put(GeneId.BARD1, new String[]{source.bard1Test(), source.bard1Mut()});
        genes.put(GeneId.RAD51D, new String[]{source.rad51dTest(), source.rad51dMut()});
        genes.put(GeneId.RAD51C, new String[]{source.rad51cTest(), source.rad51cMut()});
        genes.put(GeneId.BRIP1, new String[]{source.brip1Test(), source.brip1Mut()});
        genes.forEach((id, values) -> {
            final String testCode = values[0];
            // Untested genes and blank test codes add no gene entry at all.
            if (testCode == null || testCode.isBlank() || testCode.equals(Test.UNTESTED.getCode())) return;
            final Test test = Test.fromCode(testCode.strip());
            if (test == null) {
                // A result without a known test kind is not imported.
                result.warnings.add(I18n.translate("format.pligu.warning.value", label, id.getLabel(), testCode));
                return;
            }
            final Gene gene = new Gene(id);
            gene.setTest(test);
            if (values[1] != null && !values[1].isBlank()) {
                final Result mutation = Result.fromCode(values[1].strip());
                // A mutation code of "0" is stored as UNKNOWN without a warning. Any other
                // unreadable code is stored as UNKNOWN with one.
                if (mutation == Result.UNKNOWN && !values[1].strip().equals("0")) {
                    result.warnings.add(I18n.translate("format.pligu.warning.value", label, id.getLabel(), values[1]));
                }
                gene.setResult(mutation);
            }
            // This replaces any gene entry with the same ID that the person already has.
            person.getClinicalData().getGeneList().put(id, gene);
        });
    }

    /**
     * Die Risikofaktoren der Person in den Schlüsseln (klein geschrieben) und Codes der
     * CanRisk-Datei, wie sie {@link RiskImporter#importRiskFactors} liest.
     */
    static Map<String, String> riskFactors(PliguPerson source) {
        final Map<String, String> rf = new HashMap<>();
        // Maps the code "0" to "NA"; null stays null.
        final Function<String, String> zeroAsNa = v -> v == null ? null : v.replace("0", "NA");
        // Menarche and the PRS alpha values are always written, even as 0. Activity days, height,
        // weights, z-scores and MHT years are omitted at 0.
        rf.put("menarche", String.valueOf(source.menarche()));
        if (source.aktivtage() != 0) {
            // 8 is written as NA.
            rf.put("spo_dpw", source.aktivtage() == 8 ? "NA" : String.valueOf(source.aktivtage()));
        }
        // Only the codes F and C count as ever used, and the years category is passed only in that
        // case.
        final boolean ocEver = "F".equals(source.oCuse1()) || "C".equals(source.oCuse1());
        rf.put("oc_use_ever", ocEver ? "Y" : "N");
        if (ocEver && source.oCuse2() != null) rf.put("oc_years_kat", source.oCuse2());
        // Only "true", in any case, gives Y; null or any other text gives N.
        rf.put("oc_use_curr2y", Boolean.parseBoolean(source.oCuse3()) ? "Y" : "N");
        // 0 becomes NA and 1 becomes N. Any other value sets Y and is also written as the
        // menopause value.
        switch (source.menopause()) {
            case 0 -> rf.put("meno_yn", "NA");
            case 1 -> rf.put("meno_yn", "N");
            default -> {
                rf.put("meno_yn", "Y");
                rf.put("menopause", String.valueOf(source.menopause()));
            }
        }
        if (source.birads() != null) rf.put("birads", source.birads());
        if (source.tuballigation() != null) rf.put("tl", source.tuballigation());
        if (source.endometriosis() != null) rf.put("endo", source.endometriosis());
        rf.put("prs_bc_alpha", String.valueOf(source.prsBca()));
        rf.put("prs_oc_alpha", String.valueOf(source.prsOca()));
        if (source.prsBcz() != 0) rf.put("prs_bc_zscore", String.valueOf(source.prsBcz()));
        if (source.prsOcz() != 0) rf.put("prs_oc_zscore", String.valueOf(source.prsOcz()));
        if (source.height() != 0) rf.put("height", String.valueOf(source.height()));
        if (source.gewicht() != 0) rf.put("weight", String.valueOf(source.gewicht()));
        if (source.gewichtMit20() != 0) rf.put("weight_20", String.valueOf(source.gewichtMit20()));
        if (source.everSmoker() != null) rf.put("smok_ever", zeroAsNa.apply(source.everSmoker()));
        if (source.currentSmoker() != null) rf.put("smok_curr", zeroAsNa.apply(source.currentSmoker()));
        if (source.jemalsStudie() != null) rf.put("study_yn", source.jemalsStudie());
        // The study name N is treated as no study and omitted.
        if (source.studienName() != null && !source.studienName().equals("N")) rf.put("study_list", source.studienName());
        rf.put("spo_you", zeroAsNa.apply(String.valueOf(source.aktivitaetJugendaltervergleich())));
        rf.put("eurher", String.valueOf(source.parentsFromEurope()).replace("0", "9"));
        rf.put("tubex", sides(source.eileiterEinseitig(), source.eileiterBeidseitig(), source.eileiterNein()));
        rf.put("mammax", sides(source.brustEinseitig(), source.brustBeidseitig(), source.brustNein()));
        rf.put("ovarx", sides(source.eierstockEinseitig(), source.eierstockBeidseitig(), source.eierstockNein()));
        // Removal wins over no; if neither is set, the value is NA.
        rf.put("uterx", source.gebaermutterEntfernung() ? "Y" : source.gebaermutterNein() ? "N" : "NA");
        rf.put("mht_prep5y", zeroAsNa.apply(String.valueOf(source.praeparatArt())));
        // 0 = yes, 1 = no, 2 = unknown
        rf.put("mht_ever", switch (source.hormonErsatz()) {
            case 0 -> "Y";
            case 1 -> "N";
            default -> "NA";
        });
        if (source.anzahlJahreHormonersatz() != 0) rf.put("mht_years", String.valueOf(source.anzahlJahreHormonersatz()));
        rf.put("mht_curr5y", source.fuenfJahreHormonErsatz() ? "Y" : "N");
        rf.put("alcohol", String.valueOf(source.alcohol()));
        return rf;
    }

    /** Code von eine Seite / beide Seiten / nein; der erste gesetzte Schalter gilt. */
    private static String sides(boolean oneSide, boolean bothSides, boolean no) {
        // If none is set, the code is NA; for example, one side and no both set give O.
        return oneSide ? "O" : bothSides ? "B" : no ? "N" : "NA";
    }
}
