/*
 * Renders drawing primitives given in millimetres into a PDFBox page content stream. Every
 * coordinate passes through toPdfX or toPdfY, which add a margin, multiply by points per
 * millimetre and the scale, and flip Y because the PDF origin is at the bottom left. Each drawing
 * method wraps its operators in saveGraphicsState and restoreGraphicsState, so the colour, width,
 * dash and alpha set through applyPen do not carry over into the next call. Two fonts embedded in
 * the constructor serve text output and width measurement, and images read from a URL are embedded
 * once and reused through a cache keyed by path.
 */
package de.cydalin.stammbaum.data.drawing;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.paint.Color;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.util.Matrix;

import de.cydalin.stammbaum.data.text.FontWidthMeasure;
import de.cydalin.stammbaum.data.text.TextWrapper;

/**
 * The content stream is supplied by the caller and is written to but never closed here.
 */
public class PdfCanvas implements DrawingSurface {

    /**
     * The document is needed to embed the fonts and images, and getWidth reads the media box of
     * its last page.
     */
    private final PDDocument document;
    private final PDPageContentStream contentStream;
    /**
     * Height of the page in points; toPdfY subtracts from it to turn the downward drawing Y into
     * the upward PDF Y.
     */
    private final float pageHeight;
    /**
     * 72 points per inch divided by 25.4 millimetres per inch; every length in millimetres is
     * multiplied by this and by scale.
     */
    public static final double POINTS_PER_MM = 2.834645669291339;
    private final double scale;
    /**
     * Margins in millimetres, added before scaling so that they grow and shrink together with the
     * drawing.
     */
    private final double offsetX, offsetY;

    // PDFBox
    private PDFont regularFont;
    private PDFont boldFont;
    /**
     * Images that fail to load are not stored here, so the same path is fetched again on every
     * later call.
     */
    private final Map<String, PDImageXObject> imageCache = new HashMap<>();

    /**
     * Both fonts are embedded into the document as Type0 fonts; a read failure aborts construction
     * as a RuntimeException.
     */
    public PdfCanvas(PDDocument document, PDPageContentStream cs, float pageHeight,
                     double scale, double marginLeftMm, double marginTopMm) {
        this.document = document;
        this.contentStream = cs;
        this.pageHeight = pageHeight;
        this.scale = scale;
        this.offsetX = marginLeftMm;
        this.offsetY = marginTopMm;

        try {
            InputStream fontNormalStream = this.getClass().getResourceAsStream("/fonts/LiberationSans-Regular.ttf");
            InputStream fontNormalStream2 = this.getClass().getResourceAsStream("/fonts/LiberationSans-Bold.ttf");

            // Laden der Fonts in das PDDocument
            regularFont = PDType0Font.load(document, fontNormalStream);
            boldFont = PDType0Font.load(document, fontNormalStream2);
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    /**
     * Returns the bold font embedded by the constructor.
     */
    public PDFont getBoldFont() {
        return boldFont;
    }

    /**
     * Example: x = 10 mm with a 15 mm left margin at scale 1 gives (10 + 15) * 2.8346 = 70.87 pt.
     */
    private float toPdfX(double mm) {
        return (float) ((mm + offsetX) * POINTS_PER_MM * scale);
    }

    /**
     * Example: on an 842 pt page, y = 0 with a 10 mm top margin at scale 1 gives 842 - 28.35 =
     * 813.65 pt, near the top edge.
     */
    private float toPdfY(double mm) {
        return (float) (pageHeight - (mm + offsetY) * POINTS_PER_MM * scale);
    }

    // ── applyPen ────────────────────────────────────────────────

    private void applyPen(Color color, double strokeMm) throws IOException {
        // Farbe setzen
        contentStream.setStrokingColor(toAwtColor(color));
        contentStream.setNonStrokingColor(toAwtColor(color));

        // Strichstärke setzen
        contentStream.setLineWidth((float) (strokeMm * POINTS_PER_MM * scale));


        // Falls die Farbe Transparenz besitzt, ExtendedGraphicsState nutzen
        if (color.getOpacity() < 1.0) {
            // PDF colours carry no alpha, so opacity below 1 is applied through an extended
            // graphics state for both fill and stroke; the caller's restoreGraphicsState discards
            // it again.
            PDExtendedGraphicsState gs = new PDExtendedGraphicsState();
            gs.setNonStrokingAlphaConstant((float) color.getOpacity());
            gs.setStrokingAlphaConstant((float) color.getOpacity());
            contentStream.setGraphicsStateParameters(gs);
        }
    }

    // ── Linien ───────────────────────────────────────────────

    @Override
    public void drawLine(double x1, double y1, double x2, double y2,
                         double mm, Color color) {
        try {
            // Saving first lets restoreGraphicsState undo the pen colour, width and alpha set
            // below.
            contentStream.saveGraphicsState();

            applyPen(color, mm);

            contentStream.setLineWidth((float) (mm * POINTS_PER_MM * scale));
            contentStream.setStrokingColor(toAwtColor(color));

            // Both end points go through the same conversion, so a line given in drawing
            // millimetres lands at the matching spot on the page.
            contentStream.moveTo(toPdfX(x1), toPdfY(y1));
            contentStream.lineTo(toPdfX(x2), toPdfY(y2));
            contentStream.stroke();

            contentStream.restoreGraphicsState();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void drawDashedLine(double x1, double y1, double x2, double y2,
                               double mm, Color color,
                               double spaceMm, double emptyMm) {
        try {
            contentStream.saveGraphicsState();

            applyPen(color, mm);

            contentStream.setLineWidth((float) (mm * POINTS_PER_MM * scale));
            contentStream.setStrokingColor(toAwtColor(color));

            // In PDFBox wird das Muster direkt als Array übergeben: {Strich, Lücke}
            // Umrechnung in Punkte
            float dash = (float) (spaceMm * POINTS_PER_MM * scale);
            // Dash and gap are converted like every other length, so the pattern scales with the
            // drawing; a 2 mm dash at scale 1 becomes 5.67 pt.
            float gap = (float) (emptyMm * POINTS_PER_MM * scale);

            // Setzt das Dash-Pattern mit 0 Startverschiebung
            contentStream.setLineDashPattern(new float[]{dash, gap}, 0);

            contentStream.moveTo(toPdfX(x1), toPdfY(y1));
            contentStream.lineTo(toPdfX(x2), toPdfY(y2));
            contentStream.stroke();

            // Wichtig: Dash-Pattern zurücksetzen (oder Grafikstatus wiederherstellen)
            contentStream.setLineDashPattern(new float[]{}, 0);

            contentStream.restoreGraphicsState();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void drawDottedLine(double x1, double y1, double x2, double y2,
                               double mm, Color color) {
        // Unlike drawDashedLine, the dot pattern is fixed at 3 pt on and 3 pt off in page units,
        // so it does not follow scale.
        try {
            contentStream.saveGraphicsState();

            applyPen(color, mm);

            contentStream.setLineWidth((float) (mm * POINTS_PER_MM * scale));
            contentStream.setStrokingColor(toAwtColor(color));

            // 1. Dash-Pattern für gepunktete Linien setzen
            // Beispiel: {1.0, 3.0} bedeutet 1pt Strich, 3pt Lücke
            // Die erste Zahl steuert die Länge des "Punktes", die zweite den Abstand
            contentStream.setLineDashPattern(new float[]{3.0f, 3.0f}, 0);



            // 2. Pfad zeichnen
            contentStream.moveTo(toPdfX(x1), toPdfY(y1));
            contentStream.lineTo(toPdfX(x2), toPdfY(y2));
            contentStream.stroke();

            // 3. Dash-Pattern für nachfolgende Operationen zurücksetzen
            // (Ebenso wichtig, falls kein restoreGraphicsState folgt)
            contentStream.setLineDashPattern(new float[]{}, 0);

            contentStream.restoreGraphicsState();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void drawDoubleLine(double x1, double y1, double x2, double y2,
                               double mm, Color color) {
        try {
            contentStream.saveGraphicsState();

            applyPen(color, mm);

            contentStream.setLineWidth((float) (mm * POINTS_PER_MM * scale));
            contentStream.setStrokingColor(toAwtColor(color));

            // Verschiebung (3mm seitlich)
            double dx = x2 - x1;
            // The offset is the unit normal (-dy, dx) / len times 3 mm, placing the two strokes 6
            // mm apart around the given line.
            double dy = y2 - y1;
            double len = Math.sqrt(dx * dx + dy * dy);
            // A zero length line has no direction for the normal, so nothing is drawn.
            if (len == 0) return;
            double oxMm = -dy / len * 3.0;
            // Example: a horizontal line with dx = 10 and dy = 0 gives an offset of (0, 3), so the
            // strokes run 3 mm above and 3 mm below.
            double oyMm = dx / len * 3.0;

            // Erste Linie
            contentStream.moveTo(toPdfX(x1 - oxMm), toPdfY(y1 - oyMm));
            contentStream.lineTo(toPdfX(x2 - oxMm), toPdfY(y2 - oyMm));
            contentStream.stroke();

            // Zweite Linie
            contentStream.moveTo(toPdfX(x1 + oxMm), toPdfY(y1 + oyMm));
            contentStream.lineTo(toPdfX(x2 + oxMm), toPdfY(y2 + oyMm));
            contentStream.stroke();

            contentStream.restoreGraphicsState();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    // ── Rechteck ─────────────────────────────────────────────

    @Override
    public void drawRect(double x, double y, double w, double h,
                         Color fill, Color stroke, double strokeMm) {
        try {
            // Width and height become points with the same factor as the coordinates.
            float width = (float) (w * POINTS_PER_MM * scale);
            float height = (float) (h * POINTS_PER_MM * scale);
            // PDFBox nutzt Y-Up, toPdfY rechnet bereits um (pageHeight - y)
            // Das Rechteck wird ab der linken unteren Ecke angegeben
            float x0 = toPdfX(x);
            // y is the top edge in drawing coordinates, while addRect wants the lower left corner,
            // hence the subtraction of the height.
            float y0 = toPdfY(y) - height;

            // Füllen
            if (fill != null) {
                // Fill and outline are each drawn in their own saved state, so the fill's alpha
                // never applies to the outline.
                contentStream.saveGraphicsState();
                applyPen(fill, strokeMm);
                contentStream.setNonStrokingColor(toAwtColor(fill));
                contentStream.addRect(x0, y0, width, height);
                contentStream.fill();
                contentStream.restoreGraphicsState();
            }

            // Linie
            if (stroke != null && strokeMm > 0) {
                // The outline is drawn only when a colour and a positive width are given, and
                // after the fill so that it lies on top.
                contentStream.saveGraphicsState();
                applyPen(stroke, strokeMm);
                contentStream.setStrokingColor(toAwtColor(stroke));
                contentStream.setLineWidth((float) (strokeMm * POINTS_PER_MM * scale));
                contentStream.addRect(x0, y0, width, height);
                contentStream.stroke();
                contentStream.restoreGraphicsState();
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    // ── Kreis ────────────────────────────────────────────────

    @Override
    public void drawCircle(double cx, double cy, double rMm, Color fill, Color stroke, double strokeMm) {
        try {
            float r = (float) (rMm * POINTS_PER_MM * scale);
            float xc = toPdfX(cx);
            float yc = toPdfY(cy);
            // Offset of the Bezier control points, as a fraction of the radius, for which four
            // cubic curves closely follow a circle.
            float k = 0.5522848f; // Magische Zahl für Bezier-Approximation

            // Zuerst Füllen
            if (fill != null) {
                contentStream.saveGraphicsState();

                applyPen(fill, strokeMm);
                contentStream.setNonStrokingColor(toAwtColor(fill));
                drawCirclePath(xc, yc, r, k);
                contentStream.fill();
                contentStream.restoreGraphicsState();
            }

            // Dann Linie
            if (stroke != null && strokeMm > 0) {
                contentStream.saveGraphicsState();

                applyPen(stroke, strokeMm);
                contentStream.setStrokingColor(toAwtColor(stroke));
                contentStream.setLineWidth((float) (strokeMm * POINTS_PER_MM * scale));
                drawCirclePath(xc, yc, r, k);
                contentStream.stroke();

                contentStream.restoreGraphicsState();
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    // Hilfsmethode für den Pfad
    private void drawCirclePath(float xc, float yc, float r, float k) throws IOException {
        // The path starts at the rightmost point and runs counter-clockwise through four quarter
        // arcs back to it.
        contentStream.moveTo(xc + r, yc);
        contentStream.curveTo(xc + r, yc + r * k, xc + r * k, yc + r, xc, yc + r);
        contentStream.curveTo(xc - r * k, yc + r, xc - r, yc + r * k, xc - r, yc);
        contentStream.curveTo(xc - r, yc - r * k, xc - r * k, yc - r, xc, yc - r);
        contentStream.curveTo(xc + r * k, yc - r, xc + r, yc - r * k, xc + r, yc);
    }

    // Text horizontal zentriert auf x, y ist die Grundlinie
    @Override
    public void drawText(String text, double x, double y, double mm, Color color, boolean bold) {
        try {
            contentStream.saveGraphicsState();

            // The text size is given in millimetres like every other length and becomes points
            // here.
            float size = (float) (mm * POINTS_PER_MM * scale);
            PDFont font = bold ? boldFont : regularFont;

            // getStringWidth is in thousandths of the font size, so a width of 5000 at 10 pt gives
            // 50 pt and the text starts 25 pt left of x.
            float w = font.getStringWidth(text);
            w = (w / 1000f) * size;

            float xText = toPdfX(x) - (w / 2f);
            contentStream.beginText();

            // Text-Füllfarbe setzen
            contentStream.setNonStrokingColor(toAwtColor(color));

            // Schriftart und Größe (Punkte)
            contentStream.setFont(font, size);

            // The offset from the text origin sets the start of the baseline at the centred x and
            // the given y.
            contentStream.newLineAtOffset(xText, toPdfY(y));
            contentStream.showText(text);
            contentStream.endText();

            contentStream.restoreGraphicsState();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    // ── Bild ─────────────────────────────────────────────────

    @Override
    public void drawImage(String path, double x, double y, double w, double h) {
        try {
            // Bild über die URL laden (mit Cache)
            PDImageXObject imageXObject = imageCache.get(path);
            if (imageXObject == null) {
                // The path is opened as a URL; ImageIO.read gives null for formats it cannot
                // decode, in which case nothing is drawn or cached.
                try (InputStream inputStream = new URL(path).openStream()) {
                    BufferedImage bufferedImage = ImageIO.read(inputStream);
                    if (bufferedImage != null) {
                        imageXObject = LosslessFactory.createFromImage(document, bufferedImage);
                        imageCache.put(path, imageXObject);
                    }
                }
            }
            if (imageXObject == null) {
                return;
            }
            float imgWidth = (float) (w * POINTS_PER_MM * scale);
            float imgHeight = (float) (h * POINTS_PER_MM * scale);

            // x links, y oben -> drawImage braucht x, y für linke untere Ecke
            float targetY = toPdfY(y);
            // toPdfY(y) is the top edge of the image, so the height is subtracted to reach the
            // lower left corner that drawImage expects.
            contentStream.drawImage(imageXObject, toPdfX(x), targetY - imgHeight, imgWidth, imgHeight);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    // ── Weiß ─────────────────────────────────────────────────

    @Override
    public void drawBlank(double x, double y, double w, double h, Color color, double strokeMm) {
        // wird im PDF nicht gezeichnet
    }

    // ── Skalierung ───
    @Override
    public double getScale() { return 1; }

    // ── Grundformen der Bildschirmdarstellung ───────────────

    /** Line width of outlines drawn without an explicit width (strokeRect). */
    private static final double OUTLINE_MM = 0.5;

    /**
     * Without a stroke colour roundRect fills the shape; the width of 0 only reaches applyPen.
     */
    @Override
    public void fillRect(double x, double y, double w, double h, double radius, Color color) {
        roundRect(x, y, w, h, radius, color, null, 0);
    }

    @Override
    public void strokeRect(double x, double y, double w, double h, double radius, Color color) {
        // Outlines use the fixed OUTLINE_MM width because this call has no width parameter.
        roundRect(x, y, w, h, radius, null, color, OUTLINE_MM);
    }




    /**
     * x and y are the top left corner of the bounding box; the centre and both radii are derived
     * from it, so unequal w and h give an ellipse.
     */
    @Override
    public void strokeOval(double x, double y, double w, double h, double width, Color color) {
        try {
            contentStream.saveGraphicsState();
            applyPen(color, width);
            float rx = (float) (w / 2 * POINTS_PER_MM * scale);
            float ry = (float) (h / 2 * POINTS_PER_MM * scale);
            float xc = toPdfX(x + w / 2);
            float yc = toPdfY(y + h / 2);
            float k = 0.5522848f;
            contentStream.moveTo(xc + rx, yc);
            contentStream.curveTo(xc + rx, yc + ry * k, xc + rx * k, yc + ry, xc, yc + ry);
            contentStream.curveTo(xc - rx * k, yc + ry, xc - rx, yc + ry * k, xc - rx, yc);
            contentStream.curveTo(xc - rx, yc - ry * k, xc - rx * k, yc - ry, xc, yc - ry);
            contentStream.curveTo(xc + rx * k, yc - ry, xc + rx, yc - ry * k, xc + rx, yc);
            contentStream.stroke();
            contentStream.restoreGraphicsState();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Text centred on (cx, cy); an angled label is turned 45 degrees counter-clockwise about that
     * point.
     */
    @Override
    public void drawLabel(String text, double cx, double cy, double fontSize, Color color, boolean angled) {
        try {
            contentStream.saveGraphicsState();
            float size = (float) (fontSize * POINTS_PER_MM * scale);
            float w = regularFont.getStringWidth(text) / 1000f * size;
            contentStream.beginText();
            contentStream.setNonStrokingColor(toAwtColor(color));
            contentStream.setFont(regularFont, size);
            // The text matrix moves the origin to the converted point and, for angled labels,
            // turns it by pi/4; in the upward PDF Y axis a positive angle is counter-clockwise.
            contentStream.setTextMatrix(Matrix.getRotateInstance(angled ? Math.PI / 4 : 0, toPdfX(cx), toPdfY(cy)));
            // Half the width left and about a third of the size down puts the text's middle on
            // the point.
            contentStream.newLineAtOffset(-w / 2f, -size / 3f);
            contentStream.showText(text);
            contentStream.endText();
            contentStream.restoreGraphicsState();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Black text wrapped (and hyphenated) to boxW, left aligned at tx; ty is the first baseline
     * and each further line sits 1.2 font sizes lower.
     */
    @Override
    public void drawText(String text, double tx, double ty, double boxW, double fontSize) {
        try {
            // The measure works at size 1, so the box width is given in font sizes.
            TextWrapper wrapper = new TextWrapper(new FontWidthMeasure(regularFont, 1));
            double lineY = ty;
            // Dividing the box width by the font size matches the size 1 measure; a 40 mm box with
            // a 4 mm font wraps at 10 font units.
            for (String line : wrapper.wrap(text, (float) (boxW / fontSize))) {
                // Each line is its own text object, positioned absolutely at tx and the current
                // baseline.
                float size = (float) (fontSize * POINTS_PER_MM * scale);
                contentStream.beginText();
                contentStream.setNonStrokingColor(java.awt.Color.BLACK);
                contentStream.setFont(regularFont, size);
                contentStream.newLineAtOffset(toPdfX(tx), toPdfY(lineY));
                contentStream.showText(line);
                contentStream.endText();
                // lineY grows downward in drawing coordinates and toPdfY flips it; a 4 mm font
                // puts the baselines 4.8 mm apart.
                lineY += fontSize * 1.2;
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /** Width of the current page in drawing millimetres. */
    @Override
    public double getWidth() {
        // The last page is taken as the current page; an A4 page 595 pt wide at scale 1 gives
        // about 210 mm.
        float pageWidth = document.getPage(document.getNumberOfPages() - 1).getMediaBox().getWidth();
        return pageWidth / (POINTS_PER_MM * scale);
    }

    private void roundRect(double x, double y, double w, double h, double radius,
                           Color fill, Color stroke, double strokeMm) {
        try {
            contentStream.saveGraphicsState();
            // The pen takes whichever colour is drawn, so its opacity controls the alpha of the
            // shape.
            applyPen(fill != null ? fill : stroke, strokeMm);
            float x0 = toPdfX(x);
            // The drawing top edge y maps to the higher PDF value y1 and the bottom edge y + h to
            // y0.
            float y1 = toPdfY(y);
            float x1 = toPdfX(x + w);
            float y0 = toPdfY(y + h);
            // The radius is limited to half the shorter side so that opposite corners never
            // overlap; w = 10, h = 4 and radius 5 give 2 mm.
            float r = (float) (Math.min(radius, Math.min(w, h) / 2) * POINTS_PER_MM * scale);
            // Control point offset for each quarter-circle corner, the same circle constant as in
            // drawCircle scaled by r.
            float k = 0.5522848f * r;
            // The path starts on the bottom edge just right of the lower left corner and runs
            // counter-clockwise around all four corners.
            contentStream.moveTo(x0 + r, y0);
            contentStream.lineTo(x1 - r, y0);
            contentStream.curveTo(x1 - r + k, y0, x1, y0 + r - k, x1, y0 + r);
            contentStream.lineTo(x1, y1 - r);
            contentStream.curveTo(x1, y1 - r + k, x1 - r + k, y1, x1 - r, y1);
            contentStream.lineTo(x0 + r, y1);
            contentStream.curveTo(x0 + r - k, y1, x0, y1 - r + k, x0, y1 - r);
            contentStream.lineTo(x0, y0 + r);
            contentStream.curveTo(x0, y0 + r - k, x0 + r - k, y0, x0 + r, y0);
            contentStream.closePath();
            // A shape is either filled or stroked, never both; fillRect passes a fill colour and
            // strokeRect does not.
            if (fill != null) {
                contentStream.fill();
            } else {
                contentStream.stroke();
            }
            contentStream.restoreGraphicsState();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    // ── Farbe umwandeln ──────────────────────────────────────

    private java.awt.Color toAwtColor(Color color) {
        // JavaFX Color hat Werte von 0.0 bis 1.0
        // awt.Color Konstruktor erwartet float von 0.0 bis 1.0
        return new java.awt.Color(
                (float) color.getRed(),
                (float) color.getGreen(),
                (float) color.getBlue(),
                (float) color.getOpacity()
        );
    }
}
