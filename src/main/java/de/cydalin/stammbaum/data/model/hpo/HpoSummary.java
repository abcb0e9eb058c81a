/*
 * Groups a person's phenotype annotations into two report sections, with present features first
 * and excluded features second. build walks the same list twice through buildRows, which keeps
 * only annotations whose excluded flag matches and turns each one into one row. A row's title
 * combines the stored label, the catalog's current label and, when enabled, a secondary label. Its
 * details text is made from the onset, the examination age, the note and a differing HPO version.
 */
package de.cydalin.stammbaum.data.model.hpo;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.data.model.PedigreeExport;

import java.util.ArrayList;
import java.util.List;

/**
 * Zusammenfassung der HPO-Annotationen einer Person, getrennt nach
 * vorhandenen und ausgeschlossenen Merkmalen.
 */
public final class HpoSummary extends PedigreeExport {

	private HpoSummary() { }

	/** Title shown when the person has no annotated phenotypes. */
	@Override
	protected String emptyLabelKey() { return "label.dev.summary_empty"; }

	/**
	 * Erzeugt die Zusammenfassung für die übergebenen Annotationen.
	 */
	public static HpoSummary build(final List<HpoPhenotype> phenotypes) {
		final HpoSummary s = new HpoSummary();
		s.addSection("label.hpo.present_heading",
			buildRows(phenotypes, false));
		s.addSection("label.hpo.excluded_heading",
			buildRows(phenotypes, true));
		return s;
	}

	private static List<ReportItem> buildRows(final List<HpoPhenotype> annotations, final boolean excluded) {
		final List<ReportItem> result = new ArrayList<>();
		for (final var phenotype : annotations) {
			if (phenotype.isExcluded() != excluded) continue;
			final var entry = HpoCatalog.getInstance().findTerm(phenotype.getId());
			// If the catalog has no entry for the ID, the label stored with the annotation is
			// used.
			final String textLabel = entry.map(de.cydalin.stammbaum.data.model.hpo.HpoCatalog.TermDetails::getLabel).orElse(phenotype.getLabel());

			final String textDetails = HpoCatalog.isSecondaryLabelEnabled() ? HpoCatalog.getInstance().findSecondaryLabel(phenotype.getId())
				.filter(e -> !e.getText().equals(phenotype.getLabel()) && !e.getText().equals(textLabel))
				.map(e -> " / " + e.getText() + " [" + I18n.translate(e.getSourceKey()) + "]")
				.orElse("") : "";

			// getLabel must not be null here because equals is called on it. For a stored label
			// Seizure, a catalog label Seizures and the ID HP:0001250, the title is Seizure /
			// Seizures (HP:0001250).
			final String title = phenotype.getLabel()
				+ (phenotype.getLabel().equals(textLabel) ? "" : " / " + textLabel)
				+ textDetails + " (" + phenotype.getId() + ")";
			final List<String> info = new ArrayList<>();
			phenotype.findOnset().ifPresent(age -> info.add(I18n.translate("label.hpo.onset") + " " + age.describe()));
			phenotype.findAgeAtExamination().ifPresent(age -> info.add(I18n.translate("label.hpo.age_at_examination") + " " + age.describe()));
			if (phenotype.getNote() != null && !phenotype.getNote().isBlank()) info.add(phenotype.getNote().strip());
			// The version is listed only when it differs from the catalog's current version, so
			// annotations made under the loaded version show none.
			if (phenotype.getHpoVersion() != null && !phenotype.getHpoVersion().equals(HpoCatalog.getInstance().getVersion()))
				info.add("HPO " + phenotype.getHpoVersion());
			result.add(new ReportItem(title, String.join("; ", info)));
		}
		return result;
	}
}
