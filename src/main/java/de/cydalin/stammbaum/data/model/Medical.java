package de.cydalin.stammbaum.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.cydalin.stammbaum.data.model.fbrek.Diagnose.DiagnoseId;
import de.cydalin.stammbaum.data.model.value.ValueRef;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Medizinische Angaben einer Person: Erkrankungen als Freitext (eine Zeile je Erkrankung, wie
 * sie am Symbol erscheint), erfasste Diagnosen mit Erkrankungsalter, Anlageträgerschaft, Gen-Text,
 * Notizen und bei Fehlgeburten, ob der Abbruch gewollt war.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public class Medical {

    @JsonProperty("illness")
    private String illness = "";

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonProperty("diseases")
    private List<ValueRef> diseases = new ArrayList<>();

    @JsonProperty("notes")
    private String notes = "";

    @JsonProperty("carrier")
    private boolean carrierStatus = false;

    @JsonProperty("genes")
    private String genes = "";

    @JsonProperty("intentional")
    private boolean intentional = false;

    public String getIllness() {
        return illness == null ? "" : illness;
    }

    public void setIllness(String illness) {
        this.illness = illness == null ? "" : illness;
    }

    /** The live list of recorded diagnoses, each with its onset age and term key. */
    public List<ValueRef> getDiseases() {
        return diseases;
    }

    /**
     * The diagnosis recorded for the given FBREK diagnosis, if any. Entries are told apart by
     * their name (the display name of the diagnosis), since the two sides of a sided cancer share
     * one term key.
     */
    public Optional<ValueRef> findDiagnosis(DiagnoseId diagnoseId) {
        return diseases.stream().filter(d -> isEntryOf(d, diagnoseId)).findFirst();
    }

    private static boolean isEntryOf(ValueRef entry, DiagnoseId diagnoseId) {
        return Objects.equals(entry.getName(), diagnoseId.getDisplayName())
                && (entry.getTermKey() == null || Objects.equals(entry.getTermKey(), diagnoseId.getTermKey()));
    }

    /**
     * Records a diagnosis with its onset age (null = unknown), named with the display name of the
     * diagnosis. An entry already recorded for the same diagnosis is replaced. With {@code appendToIllness} the display name is also added
     * as a line to the illness text, unless that line is already there.
     */
    public void addDiagnose(DiagnoseId diagnoseId, Integer age, boolean appendToIllness) {
        diseases.removeIf(d -> isEntryOf(d, diagnoseId));
        diseases.add(new ValueRef(diagnoseId.getDisplayName(), age, diagnoseId.getTermKey()));
        if (appendToIllness) {
            String line = diagnoseId.getDisplayName() + (age == null ? "" : " " + age);
            if (getIllness().lines().noneMatch(line::equals)) {
                illness = getIllness().isBlank() ? line : getIllness() + "\n" + line;
            }
        }
    }

    public String getNotes() {
        return notes == null ? "" : notes;
    }

    public void setNotes(String notes) {
        this.notes = notes == null ? "" : notes;
    }

    public boolean isCarrierStatus() {
        return carrierStatus;
    }

    public void setCarrierStatus(boolean carrierStatus) {
        this.carrierStatus = carrierStatus;
    }

    /** Free text naming tested genes and findings, e.g. "BRCA1 pathogen". */
    public String getGenes() {
        return genes == null ? "" : genes;
    }

    public void setGenes(String genes) {
        this.genes = genes == null ? "" : genes;
    }

    /** For a miscarriage: true when the pregnancy was terminated intentionally. */
    public boolean isIntentional() {
        return intentional;
    }

    public void setIntentional(boolean intentional) {
        this.intentional = intentional;
    }
}
