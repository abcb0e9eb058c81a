package de.cydalin.stammbaum.data.io.web;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.cydalin.stammbaum.controller.Glossary;

/**
 * Eine Erkrankung aus dem Web-Import.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Disease {

    @JsonProperty("name")
    private String name;

    @JsonProperty("ageAtDiagnosis")
    private String ageAtDiagnosis;

    /**
     * Older exports that use "icd10" are also read into this field.
     */
    @JsonProperty("termKey")
    @JsonAlias("icd10")
    private String termKey;

    /**
     * Anzeigename: der freitextliche {@code name}, ersatzweise die Bedeutung des {@code termKey} aus
     * dem Glossar; Fallback ist {@code name}.
     */
    public String getDisplayName() {
        // A free-text name takes precedence over the glossary, even when termKey is set.
        if (name != null && !name.isBlank()) {
            return name;
        }
        final String translated = Glossary.translate(termKey);
        // If the glossary has no entry, name is returned, which may be null or blank.
        return translated != null ? translated : name;
    }

    /** Ob ein nicht leerer {@code name} gesetzt ist. */
    public boolean hasName() {
        // Same rule as the first branch of getDisplayName(), so callers can tell a free-text name
        // from a glossary name.
        return name != null && !name.isBlank();
    }

    public String getAgeAtDiagnosis() {
        return ageAtDiagnosis;
    }

    public String getTermKey() {
        return termKey;
    }
}
