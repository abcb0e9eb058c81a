package de.cydalin.stammbaum.data.model.fbrek;

import de.cydalin.stammbaum.brickbuilder.LexiconDoc;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.fbrek.Diagnose.DiagnoseId;
import de.cydalin.stammbaum.data.model.value.ValueRef;

import java.util.stream.Collectors;

/**
 * FBREK-Angaben einer Person für Textbausteine: erfasste Diagnosen mit Erkrankungsalter und
 * getestete Gene.
 */
public class FbrekRecord {

    private final Person person;

    public FbrekRecord(Person person) {
        this.person = person;
    }

    @LexiconDoc(key = "report.parameter.fbrek_diagnosis", help = "report.parameter.fbrek_diagnosis.description",
            allowedValues = "Disease", excludedValues = DiagnoseId.class,
            synonyms = {"report.category.fbrek"})
    public boolean hasDiagnosis(DiagnoseId diagnoseId) {
        // Only presence counts, so an entry whose age is unknown still gives true.
        return person.getMedical().findDiagnosis(diagnoseId).isPresent();
    }

    /** Onset age of the diagnosis, or null when it is not recorded or the age is unknown. */
    @LexiconDoc(key = "report.parameter.fbrek_diagnosis_age", help = "report.parameter.fbrek_diagnosis_age.description",
            allowedValues = "Disease", excludedValues = DiagnoseId.class,
            synonyms = {"report.category.fbrek"})
    public Integer diagnosisAge(DiagnoseId diagnoseId) {
        // Optional.map turns a null value into an empty Optional, so an unknown age and a missing
        // diagnosis both give null.
        return person.getMedical().findDiagnosis(diagnoseId).map(ValueRef::getValue).orElse(null);
    }

    /** Names of all genes with a test entry, comma separated, in the order of {@link Gene.GeneId}. */
    @LexiconDoc(key = "report.parameter.tested_genes", synonyms = {"report.category.fbrek"})
    public String getTestedGenes() {
        // Sorting by the gene id gives the GeneId order whatever the map's iteration order; with
        // no tested gene the result is an empty string.
        return person.getClinicalData().getGeneList().values().stream()
                .filter(gene -> gene.getTest() != Test.UNTESTED)
                .sorted(java.util.Comparator.comparing(Gene::getId))
                .map(Gene::getGeneName).collect(Collectors.joining(", "));
    }
}
