/*
 * Measures text width with a PDFBox font at a given font size.
 */
package de.cydalin.stammbaum.data.text;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.font.PDFont;

public class FontWidthMeasure implements TextMeasure {

    private final PDFont font;
    private final int fontSize;

    public FontWidthMeasure(PDFont font, int fontSize) {
        this.font = font;
        this.fontSize = fontSize;
    }

    @Override
    public float measure(String text) throws IOException {
        // PDFBox widths come in thousandths of the font size, so e.g. 5000 at size 10 gives 50.
        return font.getStringWidth(text) / 1000f * fontSize;
    }
}
