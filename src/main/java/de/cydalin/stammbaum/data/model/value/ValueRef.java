/*
 * Holds an immutable name, optional integer value and optional term key. Jackson reads it through
 * the annotated constructor and writes it without null fields, and instances compare by all three
 * fields.
 */
package de.cydalin.stammbaum.data.model.value;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Ein benannter Wert mit optionalem Begriffsschlüssel, z.B. eine Diagnose mit Erkrankungsalter
 * ("Mammakarzinom", 45, "C50") oder ein einzelnes Alter. Der Wert fehlt (null), wenn er nicht
 * bekannt ist.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ValueRef {

    @JsonProperty("name")
    private final String name;

    @JsonProperty("value")
    private final Integer value;

    @JsonProperty("termKey")
    private final String termKey;

    /**
     * Jackson builds instances through this constructor because the fields are final; any argument
     * may be null, and nothing is checked.
     */
    @JsonCreator
    public ValueRef(@JsonProperty("name") String name, @JsonProperty("value") Integer value,
                    @JsonProperty("termKey") String termKey) {
        this.name = name;
        this.value = value;
        this.termKey = termKey;
    }

    public String getName() {
        return name;
    }

    public Integer getValue() {
        return value;
    }

    public String getTermKey() {
        return termKey;
    }

    @Override
    public boolean equals(Object o) {
        // Null-safe equality over all three fields, matching hashCode, so two refs with equal name
        // and value but different term keys stay distinct.
        return o instanceof ValueRef other && Objects.equals(name, other.name)
                && Objects.equals(value, other.value) && Objects.equals(termKey, other.termKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value, termKey);
    }

    @Override
    public String toString() {
        // The term key is left out, so ("Mammakarzinom", 45, "C50") prints "Mammakarzinom 45", and
        // null name and value print "".
        return (name == null ? "" : name) + (value == null ? "" : " " + value);
    }
}
