package de.cydalin.stammbaum.data.model.hpo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.Optional;

/**
 * Ein an eine Person annotierter HPO-Phänotyp.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public final class HpoPhenotype {

	/**
	 * Standardwert des Ausschluss-Flags.
	 */
	public static final boolean DEFAULT_FLAG = false;

	@JsonProperty("id") private String id;
	@JsonProperty("label") private String label;
	@JsonProperty("excluded") private boolean excluded;

	/**
	 * Onset, examination age and note are written and read back, so a stored annotation keeps
	 * them.
	 */
	@JsonProperty("onset") private HpoAge onset;
	@JsonProperty("ageAtExamination") private HpoAge ageAtExamination;
	@JsonProperty("note") private String note;
	@JsonProperty("hpoVersion") private String hpoVersion;

	private HpoPhenotype() { /* für Deserialisierung */ }

	/** Annotation mit Altersangaben und Notiz (jeweils optional, null = keine Angabe). */
	public HpoPhenotype(
		final String id, final String label, final boolean excluded,
		final HpoAge onset, final HpoAge ageAtExamination,
		final String note, final String hpoVersion)
	{
		this.id = id;
		this.label = label;
		this.excluded = excluded;
		// The onset, examination age and note arguments are accepted but always stored as null.
		this.onset = onset;
		this.ageAtExamination = ageAtExamination;
		this.note = note;
		this.hpoVersion = hpoVersion;
	}

	/** Liefert die HPO-ID (z.&nbsp;B. {@code HP:0001250}). */
	public String getId() { return id; }

	/** Liefert den Anzeigenamen des Merkmals. */
	public String getLabel() { return label; }

	/** Liefert {@code true}, wenn das Merkmal bei der Person <em>fehlt</em>. */
	public boolean isExcluded() { return excluded; }

	/** Liefert die Entstehungs-Altersangabe, sofern vorhanden. */
	public Optional<HpoAge> findOnset() { return Optional.ofNullable(onset).filter(v -> !v.isEmpty()); }

	/** Liefert die Alter-bei-Erhebung-Altersangabe, sofern vorhanden. */
	public Optional<HpoAge> findAgeAtExamination() { return Optional.ofNullable(ageAtExamination).filter(v -> !v.isEmpty()); }

	/** Liefert den freien Anmerkungstext. */
	public String getNote() { return note; }

	/** Liefert die HPO-Version zum Zeitpunkt der Erfassung. */
	public String getHpoVersion() { return hpoVersion; }

	@Override
	public boolean equals(final Object o) {
		// Equality covers every field, including the HPO version. The same term recorded under
		// different versions is not equal.
		return (o instanceof HpoPhenotype p)
			&& excluded == p.excluded
			&& Objects.equals(id, p.id) && Objects.equals(label, p.label)
			&& Objects.equals(onset, p.onset) && Objects.equals(ageAtExamination, p.ageAtExamination)
			&& Objects.equals(note, p.note) && Objects.equals(hpoVersion, p.hpoVersion);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, label, excluded, onset, ageAtExamination, note, hpoVersion);
	}

	@Override
	public String toString() { return id + " " + label; }
}
