package de.cydalin.stammbaum.data.model.hpo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.cydalin.stammbaum.controller.I18n;

import java.util.Objects;

/**
 * Altersangabe eines Phänotyps in einem von drei Formaten:
 * konkretes Alter (Zahl + Einheit), Gestationsalter (Wochen + Tage) oder
 * ein HPO-Altersterm. Das passende Format wird über die besetzten
 * Felder erkannt.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public final class HpoAge {

	/**
	 * Art der Altersangabe.
	 */
	public enum Kind {
		/** Konkretes Alter (Zahl + Einheit). */
		AGE,
		/** Gestationsalter (Wochen + optionale Tage). */
		GESTATION,
		/** HPO-Altersterm. */
		ONSET_TERM
	}

	@JsonProperty("age") private Integer age;
	@JsonProperty("unit") private AgeUnit unit;
	@JsonProperty("weeks") private Integer weeks;
	@JsonProperty("days") private Integer days;
	@JsonProperty("term") private String term;
	@JsonProperty("label") private String label;

	private HpoAge() { /* für Deserialisierung */ }

	/**
	 * Altersangabe über Zahl und Einheit.
	 */
	public static HpoAge ofAge(final int age, final AgeUnit unit) {
		final HpoAge result = new HpoAge();
		result.age = age;
		// A unit is required. An AGE value without a unit would count as empty and could not be
		// described.
		result.unit = Objects.requireNonNull(unit);
		return result;
	}

	/**
	 * Altersangabe als Gestationsalter (Wochen + optionale Tage).
	 */
	public static HpoAge ofGestation(final int weeks, final Integer days) {
		final HpoAge result = new HpoAge();
		result.weeks = weeks;
		// Days may be null, meaning weeks only. describe then omits the "+days" part.
		result.days = days;
		return result;
	}

	/**
	 * Altersangabe als HPO-Altersterm mit optionalem Anzeigenamen.
	 */
	public static HpoAge ofOnsetTerm(final String id, final String label) {
		final HpoAge result = new HpoAge();
		result.term = Objects.requireNonNull(id);
		result.label = label;
		return result;
	}

	/**
	 * Ermittelt, welche Art der Altersangabe besetzt ist (Term? Gestation? sonst konkretes Alter).
	 */
	public Kind getKind() {
		// Priority is term, then gestation, then age. A value with both a term and weeks counts as
		// an onset term. A value with nothing set counts as AGE, which isEmpty then reports as
		// empty.
		return (term != null) ? Kind.ONSET_TERM : (weeks != null) ? Kind.GESTATION : Kind.AGE;
	}

	/**
	 * Liefert das Alter (nur bei Arten {@link Kind#AGE}).
	 */
	public Integer getAge() { return age; }

	/**
	 * Liefert die Zeiteinheit des Alters (nur bei Arten {@link Kind#AGE}).
	 */
	public AgeUnit getUnit() { return unit; }

	/**
	 * Liefert die Gestationswochen (nur bei Arten {@link Kind#GESTATION}).
	 */
	public Integer getWeeks() { return weeks; }

	/**
	 * Liefert die Gestationstage (nur bei Arten {@link Kind#GESTATION}).
	 */
	public Integer getDays() { return days; }

	/**
	 * Liefert die HPO-Altersterm-ID (nur bei Arten {@link Kind#ONSET_TERM}).
	 */
	public String getTerm() { return term; }

	/**
	 * Liefert den Anzeigenamen des Altersterms (kann {@code null} sein).
	 */
	public String getLabel() { return label; }

	/**
	 * Prüft, ob keine verwertbare Altersangabe vorhanden ist (kein Term, keine Gestation und Alter oder Einheit fehlt).
	 */
	@JsonIgnore
	public boolean isEmpty() {
		// Only the AGE kind can be empty. A term or a weeks value alone always counts as usable.
		return getKind() == Kind.AGE && (age == null || unit == null);
	}

	/** Kurzbeschreibung für die Anzeige. */
	public String describe() {
		// For AGE this assumes isEmpty is false. A null unit would fail in unit.localize, so
		// callers filter empty values first. Example for gestation: 32 weeks and 4 days gives
		// "32+4" followed by the gestation abbreviation.
		return switch (getKind()) {
			case AGE -> age + " " + unit.localize();
			case GESTATION -> weeks + (days == null ? "" : "+" + days) + " " + I18n.translate("label.hpo.gestation_short");
			case ONSET_TERM -> (label == null ? "" : label + " ") + "(" + term + ")";
		};
	}

	@Override
	public boolean equals(final Object o) {
		// All six fields are compared, including the label, so the same term with different
		// display names is not equal.
		return (o instanceof HpoAge other)
			&& Objects.equals(age, other.age) && unit == other.unit
			&& Objects.equals(weeks, other.weeks) && Objects.equals(days, other.days)
			&& Objects.equals(term, other.term) && Objects.equals(label, other.label);
	}

	@Override
	public int hashCode() {
		return Objects.hash(age, unit, weeks, days, term, label);
	}

	@Override
	public String toString() { return getKind() + " " + age + unit + " " + weeks + "+" + days + " " + term; }
}
