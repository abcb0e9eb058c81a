package de.cydalin.stammbaum.gui.fx.form;

import de.cydalin.stammbaum.controller.I18n;

/**
 * A choice with a fixed code (as written to export files) and a fixed label (as written to older
 * files and questionnaires), shown to the user under a translated display name.
 */
public interface CodedOption {

    /** Translated text shown in the user interface. */
    String getDisplayName();

    /** Short code used in export and import files, e.g. "Y". */
    String getCode();

    /** Fixed (untranslated) label, e.g. as used in PDF forms. */
    String getLabel();

    /**
     * Display text of any enum constant: the display name of a coded option, otherwise the
     * translation of the constant ({@code enum.<class>.<constant>}).
     */
    static String toLabel(Enum<?> constant) {
        // Null gives the empty text, the same as an empty combo box entry.
        if (constant == null) {
            return "";
        }
        // For a coded option only getDisplayName decides the text; the translation key is never
        // used for it.
        return constant instanceof CodedOption option ? option.getDisplayName() : I18n.translateEnumConstant(constant);
    }
}
