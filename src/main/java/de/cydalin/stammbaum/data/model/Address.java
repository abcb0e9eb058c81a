/*
 * Keeps a person's address as four strings that Jackson reads and writes by the given names, and
 * joins them into one display line.
 */
package de.cydalin.stammbaum.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.cydalin.stammbaum.brickbuilder.LexiconDoc;

/**
 * Anschrift einer Person (Wohnort). Leere Felder werden nicht geschrieben.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class Address {

    /**
     * Each field starts as "" so a field missing from the JSON keeps an empty value that toString
     * can join without null checks.
     */
    @JsonProperty("street")
    private String street = "";

    @JsonProperty("postalCode")
    private String postalCode = "";

    @JsonProperty("city")
    @LexiconDoc(key = "label.address.city", synonyms = "report.category.person")
    private String city = "";

    @JsonProperty("country")
    @LexiconDoc(key = "label.address.country", synonyms = "report.category.person")
    private String country = "";

    public String getCountry() {
        return country;
    }

    /** One line, e.g. "Hauptstr. 1, 12345 Berlin, Deutschland"; empty parts are left out. */
    @Override
    public String toString() {
        // Postal code and city form one part; strip removes the joining space when either is
        // empty, so " Berlin" becomes "Berlin".
        String place = (postalCode + " " + city).strip();
        // Blank parts are filtered out before joining, so no stray ", " appears.
        return java.util.stream.Stream.of(street, place, country).filter(s -> !s.isBlank())
                .collect(java.util.stream.Collectors.joining(", "));
    }
}
