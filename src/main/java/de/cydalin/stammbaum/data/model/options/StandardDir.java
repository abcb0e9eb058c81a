/*
 * Lists the two ways the file dialogs pick their start folder: the last opened folder or the
 * standard folder. Each constant has a stored label, a one-letter code and a display name
 * translated through I18n.
 */
package de.cydalin.stammbaum.data.model.options;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.gui.fx.form.CodedOption;

public enum StandardDir implements CodedOption {
    LAST_OPEN("zuletzt geöffnet", "L"),
    DEFAULT("Standard Ordner öffnen", "D");
    private final String label;
    private final String code;

    StandardDir(String label, String code) {
        this.label = label;
        this.code = code;
    }

    @Override
    public String getDisplayName() {
        return I18n.translateEnumConstant(this);
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getLabel() {
        return label;
    }

    /**
     * Looks up by exact stored label, not by code or display name; an unknown label throws
     * RuntimeException.
     */
    public static StandardDir fromLabel(String label) {
        for (StandardDir value : StandardDir.values()) {
            if (value.getLabel().equals(label))
                return value;
        }
        throw new RuntimeException("Wert kann nicht verarbeitet werden: " + label);
    }
}
