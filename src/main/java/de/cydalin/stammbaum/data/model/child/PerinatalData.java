package de.cydalin.stammbaum.data.model.child;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import de.cydalin.stammbaum.brickbuilder.LexiconDoc;

/**
 * Measurement data captured during the perinatal period.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public class PerinatalData {

	/**
	 * Integer part of gestational age in weeks.
	 */
	@JsonProperty
	@LexiconDoc(key = "label.repro.gestational_week", synonyms = { "label.dev.title", "label.view.tab_perinatal" })
	private Integer gestationalWeeks;

	/**
	 * Days part of gestational age.
	 */
	@JsonProperty
	@LexiconDoc(key = "label.repro.gestational_day", synonyms = { "label.dev.title", "label.view.tab_perinatal" })
	private Integer gestationalDays;

	/**
	 * @see BodyMeasurements
	 */
	@JsonProperty
	private BodyMeasurements bodyIndex = new BodyMeasurements();

	/**
	 * APGAR Score at 1 minute.
	 */
	@JsonProperty
	@LexiconDoc(key = "label.bio.apgar1", synonyms = { "label.dev.title", "label.view.tab_perinatal" })
	private Integer apgar1Min;

	/**
	 * APGAR Score at 5 minutes.
	 */
	@JsonProperty
	@LexiconDoc(key = "label.bio.apgar5", synonyms = { "label.dev.title", "label.view.tab_perinatal" })
	private Integer apgar5Min;

	/**
	 * APGAR Score at 10 minutes.
	 */
	@JsonProperty
	@LexiconDoc(key = "label.bio.apgar10", synonyms = { "label.dev.title", "label.view.tab_perinatal" })
	private Integer apgar10Min;


	/**
	 * umbilical cord pH value; {@code null} is allowed.
	 */
	@JsonProperty
	@LexiconDoc(key = "label.bio.ph_value", synonyms = { "label.dev.title", "label.view.tab_perinatal" })
	private Double umbilicalCordPh;

	/**
	 * Returns the gestational age formatted as "weeks+days" (e.g. "39+2").
	 * Returns "N/A" if either field is not set.
	 */
	public String getGestationalAge() {
		// A value is reported only when weeks and days are both set. A week count alone still
		// yields "N/A".
		if (gestationalWeeks == null || gestationalDays == null) return "N/A";
		// No normalisation is done: days of 7 or more are printed as stored, for example "39+8".
		return gestationalWeeks + "+" + gestationalDays;
	}

	public Integer getGestationalWeeks() {
		return gestationalWeeks;
	}

	public void setGestationalWeeks(Integer gestationalWeeks) {
		this.gestationalWeeks = gestationalWeeks;
	}

	public Integer getGestationalDays() {
		return gestationalDays;
	}

	public void setGestationalDays(Integer gestationalDays) {
		this.gestationalDays = gestationalDays;
	}

	/**
	 * Returns the live nested object, not a copy.
	 */
	public BodyMeasurements getBodyIndex() {
		return bodyIndex;
	}

	// Delegating accessors for the nested body measurements.
	public Double getHeight() {
		// The primitive getter returns 0.0 when no value was set, so this never returns null.
		return bodyIndex.getHeight();
	}

	public void setHeight(Double height) {
		// Passing null throws a NullPointerException when it is unboxed to a primitive.
		this.bodyIndex.setHeight(height);
	}

	public Double getWeight() {
		return bodyIndex.getWeight();
	}

	public void setWeight(Double weight) {
		// Passing null throws a NullPointerException when it is unboxed to a primitive.
		this.bodyIndex.setWeight(weight);
	}

	public Double getHeadCircumference() {
		return bodyIndex.getHeadCircumferenceCm();
	}

	public void setHeadCircumference(Double headCircumference) {
		// Passing null throws a NullPointerException when it is unboxed to a primitive.
		this.bodyIndex.setHeadCircumferenceCm(headCircumference);
	}

	public Integer getApgar1Min() {
		return apgar1Min;
	}

	public void setApgar1Min(Integer apgar1Min) {
		this.apgar1Min = apgar1Min;
	}

	public Integer getApgar5Min() {
		return apgar5Min;
	}

	public void setApgar5Min(Integer apgar5Min) {
		this.apgar5Min = apgar5Min;
	}

	public Integer getApgar10Min() {
		return apgar10Min;
	}

	public void setApgar10Min(Integer apgar10Min) {
		this.apgar10Min = apgar10Min;
	}

	public Double getUmbilicalCordPh() {
		return umbilicalCordPh;
	}

	/**
	 * Stores {@code null} for a missing or zero value.
	 */
	@JsonSetter("umbilicalCordPh")
	public void setUmbilicalCordPh(Double ph) {
		// A pH of exactly 0.0 is treated as "not entered" and stored as null, so it is left out of
		// the JSON.
		this.umbilicalCordPh = (ph == null || ph == 0.0) ? null : ph;
	}
}
