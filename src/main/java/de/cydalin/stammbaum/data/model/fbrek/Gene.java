/*
 * Records the test method and result for one gene, identified by a fixed GeneId, and is read from
 * and written to JSON through its annotated fields.
 */
package de.cydalin.stammbaum.data.model.fbrek;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

public class Gene {

    @JsonProperty("GeneId")
    private GeneId id;

    /**
     * Genes created here or read from JSON lacking these keys start as untested with an unknown
     * result.
     */
    @JsonProperty("GeneTest")
    private Test test = Test.UNTESTED;

    @JsonProperty("GeneResult")
    private Result result = Result.UNKNOWN;

    /**
     * No-argument constructor for Jackson, which can call it although it is private; the id is
     * then filled from the GeneId key.
     */
    private Gene() { }

    public Gene(GeneId id) {
        this.id = id;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    /** Derived from the id, so not written to JSON (a written "geneName" could not be read back). */
    @JsonIgnore
    public String getGeneName() {
        return id.getLabel();
    }

    public GeneId getId() {
        return id;
    }

    public Test getTest() {
        return test;
    }

    public void setTest(Test test) {
        this.test = test;
    }

    public enum GeneId {
        BRCA1("BRCA1"),
        BRCA2("BRCA2"),
        PALB2("PALB2"),
        ATM("ATM"),
        CHEK2("CHEK2"),
        BARD1("BARD1"),
        RAD51D("RAD51D"),
        RAD51C("RAD51C"),
        BRIP1("BRIP1"),
        HOXB13("HOXB13");

        private final String label;

        GeneId(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Returns every id except HOXB13, nine in all, in declaration order, as the unmodifiable
         * list Stream.toList produces.
         */
        public static List<GeneId> testableGenes() {
            return Arrays.stream(values()).filter(s -> !s.equals(HOXB13)).toList();
        }
    }
}
