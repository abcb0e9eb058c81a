/*
 * Builds a report of a cancer-risk profile as a fixed series of titled sections, each holding
 * label/value rows only for fields that were answered. The static build method is the only way to
 * get an instance. It calls one private section builder per topic in a fixed order. Each builder
 * collects ReportItem rows into a local list and passes that list to addSection. Three small
 * filters decide what counts as answered: an enum value that is not null and not a constant named
 * NA, an integer above zero, and a drink count paired with a real frequency.
 */
package de.cydalin.stammbaum.data.model.fbrek.risk;

import de.cydalin.stammbaum.controller.DateFormats;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.data.model.Alcohol;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.PedigreeExport;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** Sectioned report model for the cancer-risk profile. */
public final class RiskReport extends PedigreeExport {

	/**
	 * Private so that build is the only way to obtain a report.
	 */
	private RiskReport() { }

	/** Title shown when the profile is empty. */
	@Override
	protected String emptyLabelKey() { return "label.dev.summary_empty"; }

	/** Builds the report for the entered values; skipped fields are omitted. */
	public static RiskReport build(RiskProfile p) {
		RiskReport report = new RiskReport();
		// Sections are added in this call order, so reordering these lines reorders the report:
		// body, hormones, surgery, lifestyle, alcohol, studies, polygenic scores.
		report.addBodySection(p);
		report.addHormoneSection(p);
		report.addSurgerySection(p);
		report.addLifestyleSection(p);
		// The alcohol data is a separate object taken from the profile, and it must not be null,
		// because addAlcoholSection calls its getters directly.
		report.addAlcoholSection(p.getAlcohol());
		report.addStudySection(p);
		report.addPrsSection(p);
		return report;
	}

	/** Names the person the report is about. */
	public static String describePerson(Person person) {
		// Without a birth date the suffix is empty, so the result is just the translated label, a
		// dash and the person's string form. With a birth date, the formatted date is wrapped in
		// parentheses after the name.
		String birth = person.getBirthDate().map(d -> " (" + I18n.translate("format.dev.born", d.format(DateFormats.DATE_FORMAT)) + ")").orElse("");
		return I18n.translate("label.info.canrisk") + " – " + person + birth;
	}

	private void addBodySection(RiskProfile p) {
		List<ReportItem> items = new ArrayList<>();
		addEntry(items, I18n.translate("label.bio.height") + " (cm)", p.getHeight());
		addEntry(items, I18n.translate("label.bio.weight") + " (kg)", p.getWeight());
		// A null result from computeBmi leaves out the BMI row. Otherwise the value is shown
		// through formatNumber.
		Double bmi = RiskProfile.computeBmi(p.getWeight(), p.getHeight());
		if (bmi != null) items.add(new ReportItem(I18n.translate("label.bio.bmi"), formatNumber(bmi)));
		addEntry(items, I18n.translate("label.bio.weight_20") + " (kg)", p.getWeight20());
		// A menarche age of 0 counts as unanswered and adds no row, while 13 yields the row text
		// 13.
		addIntRow(items, "label.repro.age_menarche", p.getMenarcheAge());
		addSection("label.risk.section_body", items);
	}

	private void addHormoneSection(RiskProfile p) {
		List<ReportItem> items = new ArrayList<>();
		addEnumRow(items, "label.repro.pill_ever", p.getOcUseEver());
		addEnumRow(items, "label.repro.pill_recent", p.getOcLast2Years());
		addEnumRow(items, "label.med.oc_years", p.getOcYears());
		addEnumRow(items, "label.repro.menopause", p.getMenopause());
		addIntRow(items, "label.repro.age_menopause", p.getMenopauseYears());
		addEnumRow(items, "label.repro.hrt_ever", p.getMhtEver());
		addEnumRow(items, "label.repro.hrt_recent", p.getMhtLast5Years());
		addEntry(items, "label.med.hrt_years", p.getMhtYears());
		addEnumRow(items, "label.op.therapy_type", p.getHetTherapy());
		if (!p.getMhtPreparation().isEmpty())
			addEntry(items, "label.med.hrt_preparation", p.getMhtPreparation(), Optional.empty());
		addSection("label.risk.section_hormones", items);
	}

	private void addSurgerySection(RiskProfile p) {
		List<ReportItem> items = new ArrayList<>();
		addEnumRow(items, "label.med.breast_density", p.getBirads());
		addEnumRow(items, "label.repro.endometriosis", p.getEndo());
		addEnumRow(items, "label.repro.tubal_ligation", p.getTl());
		addEnumRow(items, "label.op.salpingectomy", p.getTubex());
		addEnumRow(items, "label.op.oophorectomy", p.getOvarx());
		addEnumRow(items, "label.op.mastectomy", p.getMammax());
		addEnumRow(items, "label.op.hysterectomy", p.getUterx());
		addSection("label.risk.section_surgery", items);
	}

	private void addLifestyleSection(RiskProfile p) {
		List<ReportItem> items = new ArrayList<>();
		addEnumRow(items, "label.lifestyle.smoking_ever", p.getSmokEver());
		addEnumRow(items, "label.lifestyle.smoking_current", p.getSmokCurr());
		addEntry(items, "label.lifestyle.sports_per_week", p.getSpoDaysPerWeek());
		addEnumRow(items, "label.lifestyle.sports_youth", p.getSpoYouth());
		addEnumRow(items, "label.lifestyle.european_ancestry", p.getEuropeanAncestor());
		addSection("label.risk.section_lifestyle", items);
	}

	private void addAlcoholSection(Alcohol al) {
		List<ReportItem> items = new ArrayList<>();
		addEnumRow(items, "label.lifestyle.alcohol", al.getAlcoholEver());
		// Each drink row's label is already translated text built from the drink's strength and
		// serving size, and addFrequencyRow uses it as is without translating it again.
		addFrequencyRow(items, I18n.translate("format.alcohol.beer_specs", Alcohol.BEER_STRENGTH, Alcohol.BEER_SERVING), al.getBeerCount(), al.getBeerFrequency());
		addFrequencyRow(items, I18n.translate("format.alcohol.beer_specs", Alcohol.BEER_STRENGTH, Alcohol.BEER_SERVING_ALT), al.getBeerAmount(), al.getBeerAltFrequency());
		addFrequencyRow(items, I18n.translate("format.alcohol.wine_specs", Alcohol.WINE_STRENGTH, Alcohol.WINE_SERVING), al.getWineCount(), al.getWineFrequency());
		addFrequencyRow(items, I18n.translate("format.alcohol.wine_specs", Alcohol.WINE_STRENGTH, Alcohol.WINE_SERVING_ALT), al.getWineAmount(), al.getWineAltFrequency());
		addFrequencyRow(items, I18n.translate("format.alcohol.spirits_specs", Alcohol.SPIRITS_STRENGTH, Alcohol.SHOT_SERVING), al.getSpiritsCount(), al.getSpiritsFrequency());
		addFrequencyRow(items, I18n.translate("format.alcohol.liqueur_specs", Alcohol.LIQUEUR_STRENGTH, Alcohol.SHOT_SERVING), al.getLiqueurCount(), al.getLiqueurFrequency());
		addEntry(items, I18n.translate("label.bio.grams_per_day"), al.gramsPerDay());
		addSection("label.lifestyle.alcohol", items);
	}

	private void addStudySection(RiskProfile p) {
		List<ReportItem> items = new ArrayList<>();
		addEnumRow(items, "label.lifestyle.study_participation", p.getStudy());
		// Null and blank study names are dropped before joining, so A, an empty string, null and B
		// give the single row A, B. If none remain, the row is left out.
		var studies = p.getStudyList().stream().filter(s -> s != null && !s.isBlank()).toList();
		if (!studies.isEmpty()) items.add(new ReportItem(I18n.translate("label.risk.studies"), String.join(", ", studies)));
		addSection("label.risk.section_studies", items);
	}

	private void addPrsSection(RiskProfile p) {
		List<ReportItem> items = new ArrayList<>();
		addEnumRow(items, "label.med.prs_bc_alpha", p.getPrsBcAlpha());
		addEntry(items, I18n.translate("label.med.prs_bc_zscore"), p.getPrsBcZScore());
		addEnumRow(items, "label.med.prs_oc_alpha", p.getPrsOcAlpha());
		addEntry(items, I18n.translate("label.med.prs_oc_zscore"), p.getPrsOcZScore());
		addSection("label.risk.section_prs", items);
	}

	/** Adds a row unless the value is missing or "NA". */
	private static void addEnumRow(List<ReportItem> items, String key, Enum<?> value) {
		// The comparison is by constant name, so for any enum a constant called NA is hidden. All
		// other constants are shown through labelOf.
		if (value != null && !"NA".equals(value.name())) addEntry(items, key, labelOf(value), Optional.empty());
	}

	private static void addIntRow(List<ReportItem> items, String key, int value) {
		// Zero and negative values are both treated as not entered.
		if (value > 0) items.add(new ReportItem(I18n.translate(key), Integer.toString(value)));
	}

	private static void addFrequencyRow(List<ReportItem> items, String key, int cups, Alcohol.AlcoholFrequency frequency) {
		// A row needs a positive count and a frequency other than null or NONE. For example, a
		// count of 2 becomes the text 2 × followed by the frequency's label, while any count with
		// NONE adds nothing.
		if (cups > 0 && frequency != null && frequency != Alcohol.AlcoholFrequency.NONE)
			items.add(new ReportItem(key, cups + " × " + labelOf(frequency)));
	}
}
