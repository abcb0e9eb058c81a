package de.cydalin.stammbaum.data.model.hpo;

import de.cydalin.stammbaum.controller.I18n;

/**
 * Zeiteinheit einer HPO-Altersangabe.
 */
public enum AgeUnit {
	/** Jahr. */
	YEARS("label.time.year_short"),
	/** Monat. */
	MONTHS("label.time.month_short"),
	/** Woche. */
	WEEKS("label.time.week_short"),
	/** Tag. */
	DAYS("label.time.day_short");

	/**
	 * This is a translation key, resolved on each localize call, so the text follows the current
	 * language.
	 */
	private final String key;
	AgeUnit(String key) { this.key = key; }

	/** Liefert die lokalisierte Abkürzung der Einheit. */
	public String localize() { return I18n.translate(key); }
}
