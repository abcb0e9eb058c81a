package de.cydalin.stammbaum.brickbuilder;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A letter type: a name and the ids of the text modules that make up its text. The name is the
 * letter's key; letter names are unique ignoring case.
 * <p>
 * In the rules file the kind is written as the type of the entry ({@code "kind": "SCORE"} for a
 * {@link ScoreLetter}); entries without a kind are plain letters.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "kind",
        defaultImpl = Letter.class)
@JsonSubTypes({
        // Entries with "kind": "TEXT" and entries with no kind both read as plain letters, since
        // TEXT and defaultImpl name the same class.
        @JsonSubTypes.Type(value = Letter.class, name = "TEXT"),
        @JsonSubTypes.Type(value = ScoreLetter.class, name = "SCORE")
})
public class Letter {

    public enum Kind {
        /** A letter whose modules give sentences. */
        TEXT,
        /** A letter whose modules give score points, see {@link ScoreLetter}. */
        SCORE
    }

    /** Set by the constructors of each letter class; written to the file as the entry type. */
    @JsonIgnore
    protected Kind kind = Kind.TEXT;

    @JsonProperty("name")
    private String name;

    // Without @JsonDeserialize, Jackson reads a Set as a HashSet and loses the order.
    // LinkedHashSet keeps the order the ids were added in and drops duplicate ids.
    @JsonProperty("moduleIds")
    @JsonDeserialize(as = LinkedHashSet.class)
    private Set<Integer> moduleIds = new LinkedHashSet<>();

    public Letter(final String name) {
        this.name = name;
    }

    /** Used for deserialization and by subclasses. */
    protected Letter() {
    }

    public String getName() {
        return name;
    }

    // The kind property in the file comes from the class through @JsonTypeInfo, not from this
    // getter.
    @JsonIgnore
    public Kind getKind() {
        return kind;
    }

    /** Ids of the modules in this letter, in the order they were added. */
    public Set<Integer> getModuleIds() {
        // This is the live set, so changes to it change the letter.
        return moduleIds;
    }

    @Override
    public String toString() {
        return name;
    }
}
