/*
 * Extends a letter with ordered score sections, a final formula and an optional recommendation
 * threshold and text, stored as JSON. Both constructors set kind to SCORE, so letters read back
 * from JSON are marked too. Properties are written in alphabetical order, default values are left
 * out and unknown properties are ignored when reading. ScoreSection keeps its categories in a
 * LinkedHashSet, so they stay in file order. ORDER sorts letters of mixed kinds.
 */
package de.cydalin.stammbaum.brickbuilder;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.cydalin.stammbaum.brickbuilder.ui.Section;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Special {@link Letter} variant for scores: it carries ordered {@link ScoreSection}s,
 * a final formula and an optional recommendation threshold and text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public class ScoreLetter extends Letter {
    /**
     * Plain letters come before score letters, then names are compared ignoring case; a plain
     * "beta" sorts before a score letter "Alpha", and "a" before "B".
     */
    public static final Comparator<Letter> ORDER =
            Comparator.comparing((Letter a) -> a instanceof ScoreLetter ? 1 : 0)
                    .thenComparing(Letter::getName, String.CASE_INSENSITIVE_ORDER);

    /**
     * Starts empty and is handed out as the live list; RuleMerger adds copied sections through
     * getSections().
     */
    @JsonProperty("sections")
    private List<ScoreSection> sections = new ArrayList<>();

    @JsonProperty("finalFormula")
    private String finalFormula;
    /**
     * A boxed Double, so null can stand for no threshold and, being the default, is left out of
     * the JSON.
     */
    @JsonProperty("recommendationThreshold")
    private Double recommendationThreshold;
    @JsonProperty("recommendationText")
    private String recommendationText;
    /** Where the scoring scheme comes from. */
    @JsonProperty("source")
    private String source;

    /**
     * kind is set after the super constructor, so this letter reports SCORE from then on.
     */
    public ScoreLetter(String name) { super(name); kind = Kind.SCORE; }

    /**
     * Used by Jackson when reading; it marks the letter as SCORE before the properties are filled
     * in.
     */
    @SuppressWarnings("unused")
    private ScoreLetter() { kind = Kind.SCORE; }

    /**
     * Returns the live list, not a copy.
     */
    public List<ScoreSection> getSections() {
        return sections;
    }

    public String getFinalFormula() {
        return finalFormula;
    }

    public void setFinalFormula(String finalFormula) {
        this.finalFormula = finalFormula;
    }

    public Double getRecommendationThreshold() {
        return recommendationThreshold;
    }

    public void setRecommendationThreshold(Double recommendationThreshold) {
        this.recommendationThreshold = recommendationThreshold;
    }

    public String getRecommendationText() {
        return recommendationText;
    }

    public void setRecommendationText(String recommendationText) {
        this.recommendationText = recommendationText;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /** One score block with its categories ({@link Section}s). */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPropertyOrder(alphabetic = true)
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public static class ScoreSection {

        @JsonProperty("id")
        private String id;
        /** Human-readable heading. */
        @JsonProperty("label")
        private String label;
        /** The categories of this section, read back in the order of the file. */
        @JsonProperty("categories")
        @JsonDeserialize(as = LinkedHashSet.class)
        private Set<Section> categories = new LinkedHashSet<>();

        /**
         * Used by Jackson when reading.
         */
        private ScoreSection() {}

        /**
         * Keeps the given set itself; RuleMerger passes a new LinkedHashSet so copies don't share
         * it.
         */
        public ScoreSection(String id, String label, Set<Section> categories) {
            this.id = id;
            this.label = label;
            this.categories = categories;
        }

        public String getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }

        /**
         * The live set, not a copy.
         */
        public Set<Section> getCategories() {
            return categories;
        }

        @Override
        public String toString() {
            // For example, id "s1" and label "Weight" give "s1 - Weight".
            return id + " - " + label;
        }
    }
}
