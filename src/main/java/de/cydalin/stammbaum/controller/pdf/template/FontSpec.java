/*
 * Holds a mutable font and size pair that remembers its starting size. setSize changes the size
 * for a while, and resetSize returns it to the value given to the constructor.
 */
package de.cydalin.stammbaum.controller.pdf.template;

import org.apache.pdfbox.pdmodel.font.PDFont;

public class FontSpec {

    private int size;
    private final int defaultSize;
    private PDFont font;

    public FontSpec(int size, PDFont font) {
        this.size = size;
        this.defaultSize = size;
        this.font = font;
    }

    public void resetSize() {
        size = defaultSize;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public PDFont getFont() {
        return font;
    }

    public void setFont(PDFont font) {
        this.font = font;
    }
}
