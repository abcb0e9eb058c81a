/*
 * Test methods for a gene, each with a fixed label and a one-character code, offering lookup by
 * code and a translated display name as a coded form option.
 */
package de.cydalin.stammbaum.data.model.fbrek;

import com.fasterxml.jackson.annotation.JsonAlias;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.gui.fx.form.CodedOption;

public enum Test implements CodedOption {
    /**
     * The alias lets JSON holding "NONE" read as UNTESTED.
     */
    @JsonAlias("NONE") UNTESTED("Ungetestet", "0"),
    MUTATIONS_SEARCH("Mutationssuche", "S"),
    DIRECT_GEN_TEST("Direkter Gen-Test", "T");

    private final String label;
    private final String code;

    Test(String label, String code) {
        this.label = label;
        this.code = code;
    }

    @Override
    public String getDisplayName() {
        return I18n.translateEnumConstant(this);
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getCode() {
        return code;
    }

    /**
     * Anything rendering these values through toString shows the translated name rather than the
     * constant name.
     */
    @Override
    public String toString() {
        return getDisplayName();
    }

    /**
     * Returns null when no code matches, including for null input, e.g. "S" gives MUTATIONS_SEARCH
     * and "X" gives null.
     */
    public static Test fromCode(String code) {
        for (Test value : values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        return null;
    }
}
