/*
 * Jackson-bound holder for birth measurements and a list of later examinations, using capitalised
 * JSON keys and ignoring unknown ones. Scalar getters wrap the nullable fields in Optional, so a
 * missing value stays distinct from zero.
 */
package de.cydalin.stammbaum.data.io.web;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BirthData {

    @JsonProperty("BirthWeeks")
    private Integer birthWeeks;

    @JsonProperty("BirthDays")
    private Integer birthDays;

    @JsonProperty("BirthWeight")
    private Double birthWeight;

    @JsonProperty("BirthLength")
    private Double birthLength;

    @JsonProperty("BirthHead")
    private Double birthHead;

    /**
     * Starts as an empty list, so getExaminations is not null when the key is absent;
     * setExaminations replaces it with exactly the reference it is given.
     */
    @JsonProperty("Examinations")
    private List<Examination> examinations = new ArrayList<>();

    public Optional<Integer> getBirthWeeks() {
        return Optional.ofNullable(birthWeeks);
    }

    public Optional<Integer> getBirthDays() {
        return Optional.ofNullable(birthDays);
    }

    public Optional<Double> getBirthWeight() {
        return Optional.ofNullable(birthWeight);
    }

    public Optional<Double> getBirthLength() {
        return Optional.ofNullable(birthLength);
    }

    public Optional<Double> getBirthHead() {
        return Optional.ofNullable(birthHead);
    }

    /**
     * Returns the stored list itself, so changes made by the caller show up in this object.
     */
    public List<Examination> getExaminations() {
        return examinations;
    }

    public void setExaminations(final List<Examination> examinations) {
        this.examinations = examinations;
    }
}
