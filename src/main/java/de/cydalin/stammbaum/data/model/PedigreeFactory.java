/*
 * Turns a person, or the values of a pregnancy or miscarriage entry being edited, into a text
 * summary report. createExport copies the person's data into a PregnancyArgs record and hands it
 * to createPregnancy. createPregnancy builds a private PedigreeExport subclass and fills its rows
 * in a fixed order: name and date, gender, life status, death, a group of illnesses, genes and
 * notes, then the adopted, index and consultant flags. Rows without content are left out, so a
 * record with nothing to show renders as the empty-summary line.
 */
package de.cydalin.stammbaum.data.model;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.data.model.value.ValueRef;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Builds the summary report of a person or of a pregnancy/miscarriage entry, as shown on the
 * summary tab of the person dialogs and written to the documentation export.
 */
public final class PedigreeFactory {

    private PedigreeFactory() {
    }

    /**
     * The values a summary is built from. For a pregnancy or miscarriage {@code name} holds the
     * gestational week and {@code date} the year or date of the pregnancy.
     */
    public record PregnancyArgs(LifeStatus lifeStatus, Gender gender, String name, String date,
                                boolean intentional, List<ValueRef> diseases, String illness, String notes,
                                boolean carrierStatus, boolean deceased, Integer deathAge, boolean deathEstimated,
                                AgeType deathAgeType, boolean adopted, boolean index, boolean consultant,
                                String genes, String info) {
    }

    /** Summary of a person, taken from all its data. */
    public static PedigreeExport createExport(Person person) {
        // The birthday text gets a "~" prefix when approximate, and the free notes are joined with
        // line breaks into the info text.
        Death death = person.getDeath();
        return createPregnancy(new PregnancyArgs(person.getLifeStatus(), person.getGender(), person.getName(),
                (person.isBirthdayApproximate() ? "~" : "") + person.getBirthday(), person.getMedical().isIntentional(),
                person.getMedical().getDiseases(), person.getMedical().getIllness(), person.getMedical().getNotes(),
                person.getMedical().isCarrierStatus(), death.isDeath(), death.getDeathAge().orElse(null), death.isEstimated(),
                death.getAgeType(), person.isAdopted(), person.isIndex(), person.isConsultant(),
                person.getMedical().getGenes(), String.join("\n", person.getNotes())));
    }

    /** Summary built from the given values (a person or a pregnancy/miscarriage entry being edited). */
    public static PedigreeExport createPregnancy(PregnancyArgs args) {
        // Only rows are filled and no tabs, so render prints the title followed by these rows.
        PersonSummary summary = new PersonSummary();
        summary.fill(args);
        return summary;
    }

    private static final class PersonSummary extends PedigreeExport {

        @Override
        protected String emptyLabelKey() {
            return "label.dev.summary_empty";
        }

        void fill(PregnancyArgs a) {
            // A null life status counts as born, so such a row is labelled as name and birth info
            // rather than as gestational week and year.
            boolean born = a.lifeStatus() == null || a.lifeStatus() == LifeStatus.BORN;
            List<ReportItem> items = getRows();
            addEntry(items, born ? "label.person.name" : "label.repro.gestational_week", a.name(), Optional.empty());
            addEntry(items, born ? "label.person.birth_info" : "label.repro.pregnancy_year", a.date(), Optional.empty());
            if (a.gender() != null) {
                addEntry(items, "label.person.gender", labelOf(a.gender()), Optional.empty());
            }
            if (!born) {
                // The life status appears as a label-only row, rendered without a colon.
                items.add(new ReportItem(labelOf(a.lifeStatus()), ""));
                if (a.lifeStatus() == LifeStatus.ABORTED) {
                    addEntry(items, "label.repro.termination_cause", a.intentional()
                            ? I18n.translate("label.med.intentional_termination")
                            : I18n.translate("label.med.unintentional_natural"), Optional.empty());
                }
            }
            if (a.deceased()) {
                // With death age 60, estimated, and an age type, the text is "~60" followed by a
                // space and the type's abbreviation. Without an age the text is empty, so only the
                // label is printed.
                String age = a.deathAge() == null ? "" : (a.deathEstimated() ? "~" : "") + a.deathAge()
                        + (a.deathAgeType() == null ? "" : " " + a.deathAgeType().getAbbreviation());
                items.add(new ReportItem(I18n.translate("label.person.death_info"), age));
            }
            List<ReportItem> medical = new ArrayList<>();
            String illness = a.illness() == null ? "" : a.illness().strip();
            // Each non-blank illness line becomes its own label-only row inside the diseases
            // group.
            illness.lines().filter(line -> !line.isBlank()).forEach(line -> medical.add(new ReportItem(line.strip(), "")));
            if (a.diseases() != null) {
                // A recorded diagnosis is listed only when no illness line contains its name. For
                // example, an illness line "Breast cancer left 45" hides a diagnosis named "Breast
                // cancer left", so an entry added with appendToIllness is not shown twice. The
                // value (the onset age) becomes the row text, or stays empty when null.
                a.diseases().stream()
                        .filter(d -> d.getName() != null && illness.lines().noneMatch(line -> line.contains(d.getName())))
                        .forEach(d -> medical.add(new ReportItem(d.getName(), d.getValue() == null ? "" : d.getValue().toString())));
            }
            // addGroup drops the heading entirely when neither the illness lines nor the diagnoses
            // produced a row.
            addGroup(items, "label.med.diseases", medical);
            if (a.carrierStatus()) {
                items.add(new ReportItem(I18n.translate("label.med.carrier_status"), ""));
            }
            // addEntry skips null or blank text, so empty genes, notes or info add no row.
            addEntry(items, "label.med.mutation", a.genes(), Optional.empty());
            addEntry(items, "label.common.additional_notes", a.notes(), Optional.empty());
            addEntry(items, "label.common.info_text", a.info(), Optional.empty());
            if (a.adopted()) {
                items.add(new ReportItem(I18n.translate("label.person.is_adopted"), ""));
            }
            if (a.index()) {
                items.add(new ReportItem(I18n.translate("label.person.is_index"), ""));
            }
            if (a.consultant()) {
                items.add(new ReportItem(I18n.translate("label.person.consultant"), ""));
            }
        }
    }
}
