/*
 * Estimates text width by treating every character as equally wide, e.g. four characters at 6.0
 * give 24.0.
 */
package de.cydalin.stammbaum.data.text;

public class FixedWidthMeasure implements TextMeasure {

    private final float charWidth;

    public FixedWidthMeasure(float charWidth) {
        this.charWidth = charWidth;
    }

    @Override
    public float measure(String text) {
        return text.length() * charWidth;
    }
}
