/*
 * Holds whether a person has died and, if so, the age at death with its unit and an estimate flag,
 * mapped to JSON through Jackson. Turning the death flag off through setDeath wipes the age data,
 * so a living person keeps no stale age. The year-based accessors and toString all derive their
 * output from the same age and unit pair.
 */
package de.cydalin.stammbaum.data.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.cydalin.stammbaum.brickbuilder.LexiconDoc;
import de.cydalin.stammbaum.controller.I18n;

import java.util.Optional;

/**
 * Properties equal to those of a freshly built instance, such as a false death flag or the Jahr
 * unit, are left out of the written JSON.
 */
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public class Death {

	@JsonProperty(value = "death_age")
	private Integer deathAge;

	@JsonProperty(value = "death_age_type")
	private AgeType ageType = AgeType.Jahr;

	@JsonProperty(value = "death")
	@LexiconDoc(key = "label.person.death", synonyms = "report.category.person")
	private boolean isDeath = false;
	
	@JsonProperty(value = "deathEstimated")
	private boolean estimated = false;

	public boolean isEstimated() {
		return estimated;
	}

	public void setEstimated(boolean estimated) {
		this.estimated = estimated;
	}

	public Optional<Integer> getDeathAge() {
		return Optional.ofNullable(deathAge);
	}

	public Optional<Integer> findDeathAgeYears() {
		if (deathAge == null) {
			return Optional.empty();
		}
		// A unit other than Jahr is divided by 12 with integer division, so 30 gives 2 and 11
		// gives 0.
		return Optional.ofNullable(AgeType.Jahr.equals(ageType) ? deathAge : deathAge / 12);
	}

	@LexiconDoc(key = "label.person.death_age", synonyms = "report.category.person")
	@JsonIgnore
	public Integer getDeathAgeYears() {
		if (deathAge == null) {
			return null;
		}
		return AgeType.Jahr.equals(ageType) ? deathAge : deathAge / 12;
	}

	public void setDeathAge(Integer deathAge) {
		this.deathAge = deathAge;
	}

	public AgeType getAgeType() {
		return ageType;
	}

	public void setAgeType(AgeType ageType) {
		this.ageType = ageType;
	}

	public boolean isDeath() {
		return isDeath;
	}

	public void setDeath(boolean isDeath) {
		// Clearing the flag resets age, unit and estimate to their defaults before the flag itself
		// is stored.
		if (!isDeath) {
			deathAge = null;
			ageType = AgeType.Jahr;
			estimated = false;
		}
		this.isDeath = isDeath;
	}

	@Override
	public String toString() {
		// With age 30 and the estimate set, the argument is ", †~30" followed by the unit's
		// abbreviation; without an age it is an empty string.
		return I18n.translate("format.person.deceased_at", Optional.ofNullable(deathAge)
				.map(i -> ", \u2020" + (estimated ? "~" : "") + i.toString() + ageType.getAbbreviation())
				.orElse(""));
	}
}
