package de.cydalin.stammbaum.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.data.model.fbrek.Diagnose.DiagnoseId;
import de.cydalin.stammbaum.data.model.fbrek.FamilyCancerClassifier;
import de.cydalin.stammbaum.data.model.fbrek.FbrekFamily;
import de.cydalin.stammbaum.data.model.value.ValueRef;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

    /**
     * Overrides the class-level NON_DEFAULT, so an empty list is not written either.
     */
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
        // Never returns null, so callers can use lines() or isBlank() directly.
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
     * The diagnosis recorded (or recognised in the illness lines, see {@link #diagnoses}) for the
     * given FBREK diagnosis, if any. Entries are told apart by their name (the display name of the
     * diagnosis), since the two sides of a sided cancer share one term key.
     */
    public Optional<ValueRef> findDiagnosis(DiagnoseId diagnoseId) {
        // For a known family the lookup goes through diagnoses(), so recognised illness lines
        // count too. An unknown term key searches only the recorded list.
        return FbrekFamily.fromTermKey(diagnoseId.getTermKey()).map(this::diagnoses).orElse(diseases).stream()
                .filter(d -> isEntryOf(d, diagnoseId)).findFirst();
    }

    /**
     * The recorded diagnoses of the family; without any, the illness lines that name it, as the
     * FBREK window, the exports and the text modules see them.
     */
    public List<ValueRef> diagnoses(FbrekFamily family) {
        // Only entries whose term key maps to this family are kept; entries with an unknown key
        // never count.
        List<ValueRef> recorded = diseases.stream()
                .filter(d -> FbrekFamily.fromTermKey(d.getTermKey()).filter(family::equals).isPresent())
                .toList();
        // Ohne erfasste Diagnose zählen die Erkrankungszeilen des Personendialogs (z.B. "Breast cancer left 45").
        return recorded.isEmpty() ? recognised(getIllness(), family) : recorded;
    }

    /**
     * Die Zeilen des Erkrankungstexts, die der {@link FamilyCancerClassifier} der Familie zuordnet,
     * je Seite ein Eintrag; das Alter ist die letzte alleinstehende Zahl der Zeile.
     */
    private static List<ValueRef> recognised(String illness, FbrekFamily family) {
        List<ValueRef> found = new ArrayList<>();
        for (String line : illness.lines().toList()) {
            // Lines that the classifier assigns to no family, or to another one, are skipped.
            if (classifier().classify(line).filter(family::equals).isEmpty()) {
                continue;
            }
            // Stays null when the line contains no standalone number.
            Integer age = null;
            // The loop keeps the last match, e.g. "Breast cancer left 45" gives 45.
            for (Matcher m = AGE.matcher(line); m.find(); ) {
                age = Integer.valueOf(m.group(1));
            }
            // Every diagnosis of the detected side gets its own entry, all with the same age.
            for (DiagnoseId id : family.getDiagnoses(classifier().detectSide(line))) {
                found.add(new ValueRef(id.getDisplayName(), age, id.getTermKey()));
            }
        }
        return found;
    }

    /**
     * One to three digits with no letter, digit, underscore or dot on either side. "45" matches;
     * "2020", "3.5" and "BRCA1" do not.
     */
    private static final Pattern AGE = Pattern.compile("(?<![\\w.])(\\d{1,3})(?![\\w.])");
    /**
     * Loaded once on first use, in the UI language of that moment; a later language change does
     * not reload it.
     */
    private static FamilyCancerClassifier classifier;

    /** Die Begriffsliste der Oberflächensprache, sonst die englische. */
    private static FamilyCancerClassifier classifier() {
        // A list missing for the UI language falls back to English; if English fails too, the
        // IOException is rethrown unchecked.
        if (classifier == null) {
            try {
                classifier = FamilyCancerClassifier.load(I18n.getCurrentLocale().getLanguage());
            } catch (IOException noList) {
                try {
                    classifier = FamilyCancerClassifier.load("en");
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return classifier;
    }

    private static boolean isEntryOf(ValueRef entry, DiagnoseId diagnoseId) {
        // Names must match. An entry without a term key matches any diagnosis of that name; an
        // entry with a key must match the key too.
        return Objects.equals(entry.getName(), diagnoseId.getDisplayName())
                && (entry.getTermKey() == null || Objects.equals(entry.getTermKey(), diagnoseId.getTermKey()));
    }

    /**
     * Records a diagnosis with its onset age (null = unknown), named with the display name of the
     * diagnosis. An entry already recorded for the same diagnosis is replaced. With {@code appendToIllness} the display name is also added
     * as a line to the illness text, unless that line is already there.
     */
    public void addDiagnose(DiagnoseId diagnoseId, Integer age, boolean appendToIllness) {
        // Removing first leaves at most one entry per diagnosis.
        diseases.removeIf(d -> isEntryOf(d, diagnoseId));
        diseases.add(new ValueRef(diagnoseId.getDisplayName(), age, diagnoseId.getTermKey()));
        if (appendToIllness) {
            // The line is compared exactly, e.g. "Name 45". The same diagnosis with another age
            // counts as a new line, so both lines may remain.
            String line = diagnoseId.getDisplayName() + (age == null ? "" : " " + age);
            if (getIllness().lines().noneMatch(line::equals)) {
                // With blank text the line replaces it, so no leading line break appears.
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
