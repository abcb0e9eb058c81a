package de.cydalin.stammbaum.controller.pdf.template;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDAppearanceContentStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;

/**
 * Helpers for the form pages: images and the appearances of check boxes and radio buttons.
 */
final class PdfUtil {

    private PdfUtil() {
    }

    /**
     * Loads an image file into the document (the format is taken from the content).
     *
     * @param image path of the image file
     * @return the image, or null if {@code image} is null or blank or the file does not exist
     */
    static PDImageXObject loadImage(PDDocument document, String image) throws IOException {
        // A missing file gives null rather than an IOException, so callers must handle null.
        if (image == null || image.isBlank() || !Files.isRegularFile(Path.of(image))) {
            return null;
        }
        // The file extension does not matter, because the format is read from the bytes.
        return PDImageXObject.createFromFileByContent(Path.of(image).toFile(), document);
    }

    /**
     * Gives a check box or radio button widget its two normal appearances: the state
     * {@code onValue} (box with a check mark) and {@code Off} (empty box). The on-state name is
     * the value the field takes when it is ticked.
     */
    static void addOnAppearance(PDDocument document, PDAnnotationWidget widget, String onValue) throws IOException {
        PDRectangle rect = widget.getRectangle();
        COSDictionary normal = new COSDictionary();
        // The on-state name is the field value. Off is the fixed off-state name of PDF check
        // boxes.
        normal.setItem(COSName.getPDFName(onValue), appearance(document, rect, true));
        normal.setItem(COSName.Off, appearance(document, rect, false));
        PDAppearanceDictionary appearance = new PDAppearanceDictionary();
        appearance.setNormalAppearance(new PDAppearanceEntry(normal));
        widget.setAppearance(appearance);
    }

    private static PDAppearanceStream appearance(PDDocument document, PDRectangle rect, boolean on) throws IOException {
        float w = rect.getWidth();
        float h = rect.getHeight();
        PDAppearanceStream stream = new PDAppearanceStream(document);
        // The BBox starts at the origin, so drawing uses local coordinates of the widget size.
        stream.setBBox(new PDRectangle(w, h));
        stream.setResources(new PDResources());
        try (PDAppearanceContentStream cs = new PDAppearanceContentStream(stream)) {
            cs.setStrokingColor(0f, 0f, 0f);
            cs.setLineWidth(1f);
            // This is inset by half the 1-point line so the stroke stays inside the box: for 12x12
            // the rect spans 0.5 to 11.5.
            cs.addRect(0.5f, 0.5f, w - 1, h - 1);
            cs.stroke();
            if (on) {
                // check mark from the lower left over the bottom centre to the upper right
                cs.setLineWidth(Math.max(1.2f, Math.min(w, h) / 8));
                // Points are fractions of the box. For 12x12 the mark runs (2.4,6), (5.04,3),
                // (9.6,9.6).
                cs.moveTo(w * 0.2f, h * 0.5f);
                cs.lineTo(w * 0.42f, h * 0.25f);
                cs.lineTo(w * 0.8f, h * 0.8f);
                cs.stroke();
            }
        }
        return stream;
    }
}
