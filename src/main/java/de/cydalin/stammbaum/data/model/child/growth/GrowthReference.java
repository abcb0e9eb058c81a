package de.cydalin.stammbaum.data.model.child.growth;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A growth reference description. Contains a column mapping that tells which
 * column holds the age and which hold L/M/S (or SD directly), and a list of
 * tables, each with its file, gender and measurement.
 */
public class GrowthReference {

    @JsonProperty("formatVersion")
    public Integer formatVersion;

    @JsonProperty("id")
    public String id;

    @JsonProperty("name")
    public String name;

    @JsonProperty("usage")
    public String usage;

    @JsonProperty("method")
    public String method;

    @JsonProperty("citation")
    public String citation;

    @JsonProperty("description")
    public String description;

    @JsonProperty("license")
    public String license;

    @JsonProperty("url")
    public String url;

    @JsonProperty("separator")
    public String separator;

    @JsonProperty("ageUnit")
    public String ageUnit;

    @JsonProperty("columns")
    public Columns columns = new Columns();

    @JsonProperty("tables")
    public List<Table> tables = new ArrayList<>();

    /** Unrecognized top-level keys from the JSON, except those starting with '_'. */
    public final Map<String, Object> extraFields = new LinkedHashMap<>();

    /**
     * Jackson calls this for every top-level key without a matching property; insertion order is
     * kept by the LinkedHashMap, and a repeated key keeps only its last value.
     */
    @JsonAnySetter
    public void unknown(String key, Object value) {
        // Keys starting with '_' are ignored rather than stored.
        if (!key.startsWith("_")) {
            extraFields.put(key, value);
        }
    }

    public static class Columns {

        @JsonProperty("age")
        public String age;

        @JsonProperty("ageUnit")
        public String ageUnit;

        @JsonProperty("L")
        public String l;

        @JsonProperty("M")
        public String m;

        @JsonProperty("S")
        public String s;

        @JsonProperty("SD")
        public String sd;

        /** Unrecognized keys inside a {@code columns} block. */
        public final Map<String, Object> extraFields = new LinkedHashMap<>();

        /**
         * Same rule as the top-level setter: underscore-prefixed keys are dropped, all other
         * unknown keys are kept in arrival order.
         */
        @JsonAnySetter
        public void unknown(String key, Object value) {
            if (!key.startsWith("_")) {
                extraFields.put(key, value);
            }
        }

        /**
         * Returns a copy that takes each non-blank value from {@code defaults}
         * and falls back to this instance's value otherwise.
         */
        public GrowthReference.Columns merge(GrowthReference.Columns defaults) {
            // Each field prefers the value from defaults when it is non-blank, so the table-level
            // columns passed in as defaults override this instance; a null defaults simply yields
            // a field-by-field copy of this instance.
            GrowthReference.Columns merged = new GrowthReference.Columns();
            merged.age = firstNonBlank(defaults == null ? null : defaults.age, age);
            merged.ageUnit = firstNonBlank(defaults == null ? null : defaults.ageUnit, ageUnit);
            merged.l = firstNonBlank(defaults == null ? null : defaults.l, l);
            merged.m = firstNonBlank(defaults == null ? null : defaults.m, m);
            merged.s = firstNonBlank(defaults == null ? null : defaults.s, s);
            merged.sd = firstNonBlank(defaults == null ? null : defaults.sd, sd);
            return merged;
        }

        private static String firstNonBlank(String first, String fallback) {
            // Blank means empty or whitespace only; a blank first value falls back to the second,
            // which itself may be null or blank.
            return first != null && !first.isBlank() ? first : fallback;
        }
    }

    public static class Table {
        @JsonProperty("file")
        public String file;

        @JsonProperty("gender")
        public String gender;

        @JsonProperty("measurement")
        public String measurement;

        @JsonProperty("ageUnit")
        public String ageUnit;

        /**
         * May be null when a table has no own columns block; merge accepts null as its argument.
         */
        @JsonProperty("columns")
        public Columns columns;

        /** Unrecognized keys inside a single table entry. */
        public final Map<String, Object> extraFields = new LinkedHashMap<>();

        @JsonAnySetter
        public void unknown(String key, Object value) {
            if (!key.startsWith("_")) {
                extraFields.put(key, value);
            }
        }
    }
}
