/*
 * Exports a Drawing onto a single A4 PDF page and builds the page's title text. export picks
 * landscape when the drawing's bounds are wider than tall and scales the drawing to fit inside 15
 * mm margins, centred. It paints a white background, lets Drawing.layout draw through a PdfCanvas
 * set up with that scale and offset, and writes a bold title footer. The finished document goes to
 * a callback while it is still open.
 */
package de.cydalin.stammbaum.data.drawing;

import java.awt.Color;
import java.io.IOException;
import java.util.function.Consumer;

import org.apache.commons.io.FilenameUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;

import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.gui.fx.pane.stage.AboutWindow;

public class FontNames {

    /**
     * Renders {@code drawing} into a freshly created A4 {@link PDDocument} and hands the
     * document to {@code onComplete}. The document is closed once {@code onComplete} returns.
     */
    public void export(Drawing drawing, Consumer<PDDocument> onComplete) {
        double[] bounds = drawing.getBounds();
        double w = bounds[2] - bounds[0];
        double h = bounds[3] - bounds[1];

        double a4Short = 210.0, a4Long = 297.0;
        double margin = 15.0;
        boolean landscape = w > h;
        double pageW = landscape ? a4Long : a4Short;
        double pageH = landscape ? a4Short : a4Long;

        double availW = pageW - 2 * margin;
        double availH = pageH - 2 * margin;
        // For example, a 400×200 mm drawing turns landscape, with 267×180 mm available, so the
        // scale is min(0.6675, 0.9) = 0.6675.
        double pdfScale = Math.min(availW / w, availH / h);

        // The offsets are in drawing units before scaling, so the margin and centring gaps are
        // divided by the scale. In the example, x gets 15/0.6675 ≈ 22.5 and y an additional 34.8
        // of centring.
        double pdfOffX = -bounds[0] + (availW - w * pdfScale) / (2 * pdfScale) + margin / pdfScale;
        double pdfOffY = -bounds[1] + (availH - h * pdfScale) / (2 * pdfScale) + margin / pdfScale;

        try (PDDocument doc = new PDDocument()) {
            // Landscape swaps A4's width and height.
            PDRectangle pageSize = landscape
                    ? new PDRectangle(PDRectangle.A4.getHeight(), PDRectangle.A4.getWidth())
                    : PDRectangle.A4;
            PDPage page = new PDPage(pageSize);
            doc.addPage(page);

            // Handed to PdfCanvas because PDF user space has its origin at the bottom left, while
            // DrawingSurface uses the top left.
            float pageHeight = pageSize.getHeight();

            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.setNonStrokingColor(Color.WHITE);
                cs.addRect(0, 0, pageSize.getWidth(), pageSize.getHeight());
                cs.fill();

                PdfCanvas canvas = new PdfCanvas(doc, cs, pageHeight, pdfScale, pdfOffX, pdfOffY);
                drawing.layout(canvas);
                writeFooter(cs, canvas.getBoldFont());
            }

            // Called inside the try, so the document is still open for the callback; it is closed
            // when the block exits.
            onComplete.accept(doc);
        } catch (Exception e) {
            // Checked PDF and IO errors, and anything the callback throws, come out as a
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

    /**
     * File name without its extension, or the translated "unknown" when no path is set, then the
     * translated last-change text if there is one, then the application version in brackets.
     */
    public static String buildTitle() {
        String fileName = I18n.translate("common.unknown");
        if (DocumentController.getInstance().getDocumentPath().get() != null) {
            fileName = FilenameUtils.removeExtension(DocumentController.getInstance().getDocumentPath().get().getFileName().toString());
        }
        String modified = "";
        if(DocumentController.getInstance().getModifiedText()!=null){
            modified = I18n.translate("format.file.last_change", DocumentController.getInstance().getModifiedText().getText());
        }
        return fileName + modified + " (v" + AboutWindow.getAppVersion() + ")";
    }

    /**
     * Placed 12 units from the page's bottom-left corner in PDF user space, outside the drawing's
     * scale and offset.
     */
    private void writeFooter(PDPageContentStream cs, PDFont boldFont) throws IOException {
        String text = buildTitle();

        float fontSize = 12f;
        float margin = 12f;

        cs.beginText();
        cs.newLineAtOffset(margin, margin);
        cs.setFont(boldFont, fontSize);
        cs.setNonStrokingColor(Color.BLACK);
        cs.showText(text);
        cs.endText();
    }

}
