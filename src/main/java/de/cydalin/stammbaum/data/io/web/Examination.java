/*
 * One examination entry read from JSON with unknown keys ignored; the measurements are exposed as
 * Optional, while getDate returns null when no date was set.
 */
package de.cydalin.stammbaum.data.io.web;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.LocalDate;
import java.util.Optional;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Examination {

    private LocalDate date;

    private Double weight;

    private Double length;

    private Double headCircumference;

    public LocalDate getDate() {
        return date;
    }

    public Optional<Double> getWeight() {
        return Optional.ofNullable(weight);
    }

    public Optional<Double> getLength() {
        return Optional.ofNullable(length);
    }

    public Optional<Double> getHeadCircumference() {
        return Optional.ofNullable(headCircumference);
    }
}
