package de.cydalin.stammbaum.brickbuilder.preview;

import de.cydalin.stammbaum.brickbuilder.TextModule;

/**
 * One piece of a generated letter: the text a module gave, or a separator between module texts
 * (then the module is null).
 */
public class LetterPreview {
    /**
     * Null marks a separator, so check getModule before using it.
     */
    private final TextModule module;
    private final String text;

    public LetterPreview(final TextModule module, final String text) {
        this.module = module;
        this.text = text;
    }

    /** The module the text comes from, or null for a separator. */
    public TextModule getModule() {
        return module;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        // The preview text itself is what lists display.
        return text;
    }
}
