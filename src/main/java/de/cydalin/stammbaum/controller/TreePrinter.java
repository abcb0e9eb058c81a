package de.cydalin.stammbaum.controller;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import javafx.embed.swing.SwingFXUtils;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.Paper;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

import de.cydalin.stammbaum.data.drawing.Drawing;
import de.cydalin.stammbaum.data.drawing.FontNames;
import de.cydalin.stammbaum.data.drawing.PdfCanvas;
import de.cydalin.stammbaum.gui.fx.MainWindow;
import de.cydalin.stammbaum.gui.fx.interactions.TilingDialog;

/**
 * Handles printing of the family tree drawing.
 * Converts the Drawing to a PDDocument once and renders the images for the
 * fitting dialog and the printer from it.
 */
public class TreePrinter {

    public static final double MARGIN = 20;
    public static final double HEADER_HEIGHT = 14;
    private static final int DPI = 300;

    /** Largest side, in pixels, of the image rendered for the tiler. */
    private static final int MAX_PIXELS = 3000;

    /** Font size of the footer line on each tile. */
    private static final float FONT_SIZE = 8.0F;

    /**
     * Shows the printer dialog preset to A4 (landscape when the tree is wider than high),
     * then the fitting dialog, and prints the chosen tiles.
     */
    public static void print() {
        PrinterJob job = PrinterJob.createPrinterJob();
        if (job == null) {
            return; // no printer available
        }

        // Extents of the drawing, used for the page-fit decisions
        Drawing drawing = DocumentController.getInstance().getTreeBuilder().getDrawing();
        double[] bounds = drawing.getBounds();
        double w = bounds[2] - bounds[0];
        double h = bounds[3] - bounds[1];

        // Preselect page format for the dialog
        Printer printer = job.getPrinter();
        PageOrientation prefOrientation = (w > h) ? PageOrientation.LANDSCAPE : PageOrientation.PORTRAIT;
        PageLayout a4Layout = printer.createPageLayout(Paper.A4, prefOrientation, Printer.MarginType.HARDWARE_MINIMUM);
        job.getJobSettings().setPageLayout(a4Layout);

        // Show printer dialog and wait for it (user may Cancel)
        boolean ok = job.showPrintDialog(MainWindow.mainStage);
        if (!ok) return; // user cancelled — do not print

        // After dialog, get the selected printer
        printer = job.getPrinter();

        // Get the selected paper from the dialog (user may have changed it)
        Paper paper = job.getJobSettings().getPageLayout().getPaper();

        // Both orientations, so the fitting dialog can switch between them
        PageLayout portraitLayout = printer.createPageLayout(paper, PageOrientation.PORTRAIT, Printer.MarginType.HARDWARE_MINIMUM);
        PageLayout landscapeLayout = printer.createPageLayout(paper, PageOrientation.LANDSCAPE, Printer.MarginType.HARDWARE_MINIMUM);

        // Convert the drawing to a single-page PDF
        try (PDDocument doc = createSinglePageDocument(drawing, bounds)) {
            final var renderer = new PDFRenderer(doc);
            final float mediaW = doc.getPage(0).getMediaBox().getWidth();
            final float mediaH = doc.getPage(0).getMediaBox().getHeight();

            // Image for the tiler, rendered with at most MAX_PIXELS on its longer side
            final Supplier<BufferedImage> tilerImage = () -> {
                try {
                    // 72 * MAX_PIXELS / longer side gives the DPI that makes the longer side
                    // MAX_PIXELS pixels; a 2000 pt page gives 108 DPI. The clamp to 5..150 DPI
                    // keeps very large trees readable and very small ones from rendering huge
                    // images.
                    float tilerScale = Math.clamp(72.0f * MAX_PIXELS / Math.max(mediaW, mediaH),
                            5.0f, 150.0f);
                    return PrintTiling.ImageTiler.tile(
                            renderer.renderImageWithDPI(0, tilerScale, ImageType.RGB), w, h);
                } catch (IOException ex) {
                    // The supplier cannot throw a checked exception, so the IOException is
                    // wrapped.
                    throw new UncheckedIOException(ex);
                }
            };

            // Preview image for the fitting dialog, sized to the requested pixel width (at most 300 DPI)
            IntFunction<Image> fxImage = targetPixels -> {
                try {
                    // The DPI that makes the image targetPixels wide; 800 pixels on a 400 pt page
                    // gives 144 DPI. It is clamped to 1..300 so a tiny request still renders and a
                    // wide request stays bounded.
                    float dpi = (float) Math.clamp(72.0 * targetPixels / mediaW, 1.0, 300.0);
                    return SwingFXUtils.toFXImage(renderer.renderImageWithDPI(0, dpi, ImageType.RGB), null);
                } catch (IOException ex) {
                    throw new UncheckedIOException(ex);
                }
            };
            // The tiler and the preview render lazily from the same document, so the document must
            // stay open until the dialog returns; that is why this call is inside the
            // try-with-resources.
            PrintTiling.TilingPlan plan = new TilingDialog(fxImage, tilerImage,
                    w, h,
                    pageSizeOf(portraitLayout), pageSizeOf(landscapeLayout)).open();
            if (plan == null) return; // user cancelled the fitting dialog
            // The job's layout must match the orientation the plan was computed for, or the
            // printed pages would not fit the tiles.
            job.getJobSettings().setPageLayout(plan.isLandscape() ? landscapeLayout : portraitLayout);

            printTiles(job, drawing, bounds, plan);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static PrintTiling.PageSize pageSizeOf(PageLayout layout) {
        return new PrintTiling.PageSize(layout.getPrintableWidth(), layout.getPrintableHeight());
    }

    /** Create a PDDocument with a single page sized to the drawing (mm converted to points) and draw it at scale 1. */
    private static PDDocument createSinglePageDocument(Drawing drawing, double bounds[]) throws IOException {
        // 2.834645669291339 is 72/25.4, the points per millimetre; a 297 mm wide drawing gives a
        // page about 842 pt wide.
        float wPt = (float) ((bounds[2] - bounds[0]) * 2.834645669291339);
        float hPt = (float) ((bounds[3] - bounds[1]) * 2.834645669291339);

        PDDocument doc = new PDDocument();
        // A zero-width or zero-height drawing still gets a 1 x 1 pt page, because PDFBox cannot
        // render an empty media box.
        PDPage page = new PDPage(new PDRectangle(Math.max(wPt, 1f), Math.max(hPt, 1f)));
        doc.addPage(page);

        try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
            // The canvas shifts by the negated lower bounds so the drawing's top-left corner lands
            // at the page origin, at scale 1.
            PdfCanvas canvas = new PdfCanvas(doc, cs, page.getMediaBox().getHeight(), 1.0, -bounds[0], -bounds[1]);
            drawing.layout(canvas);
        }

        return doc;
    }

    /**
     * Create a tiled PDDocument according to the given plan: one page per tile that is not
     * skipped (row by row), each drawn at the plan's scale, clipped above the footer band,
     * with a footer line in that band.
     */
    static PDDocument createTiledDocument(Drawing drawing, double[] bounds, PrintTiling.TilingPlan plan) throws IOException {
        PDDocument doc = new PDDocument();
        float pageW = (float) plan.getPageWidth();
        float pageH = (float) plan.getPageHeight();
        float headerH = (float) plan.getHeaderHeight();
        float margin = (float) plan.getMargin();
        // Converts millimetres to points at the plan's scale; at scale 0.5 one millimetre is about
        // 1.417 pt.
        double pt_per_mm = 2.834645669291339 * plan.getScale();
        String footer = FontNames.buildTitle();

        for (int row = 0; row < plan.getRowCount(); row++) {
            for (int col = 0; col < plan.getColumnCount(); col++) {
                if (plan.isSkipped(col, row)) continue; // empty cell: no tile, no page

                PDPage page = new PDPage(new PDRectangle(pageW, pageH));
                doc.addPage(page);

                // Canvas origin maps drawing coordinates to the tile's paper position:
                // drawingX(0) + ox = bounds.left + (columnX - offset) / pt_per_mm
                double ox = bounds[0] + (plan.columnX(col) - plan.getOffsetX()) / pt_per_mm;
                double oy = bounds[1] + (plan.rowY(row) - plan.getOffsetY()) / pt_per_mm;

                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    // Clip the tile content to the area above the footer band
                    cs.saveGraphicsState();
                    // PDF y runs upward, so the band from 0 to headerH is at the bottom of the
                    // page; the clip keeps the drawing out of the footer.
                    cs.addRect(0, headerH, pageW, pageH - headerH);
                    cs.clip();

                    PdfCanvas canvas = new PdfCanvas(doc, cs, pageH, plan.getScale(), -ox, -oy);
                    drawing.layout(canvas);
                    // Restoring the state drops the clip, so the guides and footer drawn after it
                    // are not cut off.
                    cs.restoreGraphicsState();

                    // Dashed cutting guides along the margins shared with neighbouring tiles
                    if (plan.getTileCount() > 1) {
                        drawTileGuides(cs, plan, col, row, pageW, pageH, headerH, margin);
                    }

                    int pageCount = plan.getPageCount();
                    drawFooter(cs, canvas.getBoldFont(), footer,
                            pageCount > 1 ? I18n.translate("format.print.page_info",
                                    plan.getPageNumber(col, row), pageCount) : null,
                            pageW, headerH);
                }
            }
        }
        return doc;
    }

    /** Draw dashed cutting guides along the margins a tile shares with its neighbours. */
    private static void drawTileGuides(PDPageContentStream cs, PrintTiling.TilingPlan plan, int col, int row,
                                       float pageW, float pageH, float headerH, float margin) throws IOException {
        cs.saveGraphicsState();
        cs.setStrokingColor(Color.GRAY);
        cs.setLineWidth(0.3f);
        cs.setLineDashPattern(new float[]{3f, 3f}, 0);
        // A guide is drawn only on a side that has a neighbouring tile, so outer edges stay clean;
        // the top and bottom guides are measured from the page top and from the footer band.
        if (col > 0) drawLine(cs, margin, headerH, margin, pageH);                        // left
        if (col < plan.getColumnCount() - 1) drawLine(cs, pageW - margin, headerH, pageW - margin, pageH); // right
        if (row > 0) drawLine(cs, 0, pageH - margin, pageW, pageH - margin);              // top
        if (row < plan.getRowCount() - 1) drawLine(cs, 0, headerH + margin, pageW, headerH + margin);      // bottom
        cs.restoreGraphicsState();
    }

    private static void drawLine(PDPageContentStream cs, float x1, float y1, float x2, float y2) throws IOException {
        cs.moveTo(x1, y1);
        cs.lineTo(x2, y2);
        cs.stroke();
    }

    /** Draw the in-tile footer: footer text left-aligned, optional page info right-aligned, both 2 pt from the edges. */
    private static void drawFooter(PDPageContentStream cs, org.apache.pdfbox.pdmodel.font.PDFont font,
                                   String footer, String pageInfo, float pageW, float headerH) throws IOException {
        float fontSize = FONT_SIZE;
        // This centres the 8 pt font in the band; with HEADER_HEIGHT 14 the baseline is at 5 pt.
        float baseline = (headerH - fontSize) / 2 + 2; // vertically centred in the band

        cs.setNonStrokingColor(Color.BLACK);
        cs.beginText();
        cs.setFont(font, fontSize);
        cs.newLineAtOffset(2, baseline);
        cs.showText(footer);
        cs.endText();

        if (pageInfo != null) {
            // PDFBox string widths are in thousandths of the font size, so dividing by 1000 and
            // multiplying by the size gives points.
            float textWidth = font.getStringWidth(pageInfo) / 1000 * fontSize;
            cs.beginText();
            cs.setFont(font, fontSize);
            cs.newLineAtOffset(pageW - textWidth - 2, baseline);
            cs.showText(pageInfo);
            cs.endText();
        }
    }

    /** Render the tiled document page by page at printer resolution and send it to the driver. */
    private static void printTiles(PrinterJob job, Drawing drawing, double[] bounds, PrintTiling.TilingPlan plan) throws IOException {
        try (PDDocument doc = createTiledDocument(drawing, bounds, plan)) {
            final var renderer = new PDFRenderer(doc);
            for (int p = 0; p < doc.getNumberOfPages(); p++) {
                // Each page is rasterised at 300 DPI and the view is fitted back to the page size
                // in points, so the printer gets a high-resolution image at the right physical
                // size.
                BufferedImage bi = renderer.renderImageWithDPI(p, DPI, ImageType.RGB);
                ImageView destinationNode = new ImageView(SwingFXUtils.toFXImage(bi, null));
                destinationNode.setFitWidth(plan.getPageWidth());
                destinationNode.setFitHeight(plan.getPageHeight());
                boolean printed = job.printPage(destinationNode);
                bi.flush(); // release the rendered page image
                // A false result ends printing, and the remaining pages are not sent.
                if (!printed) {
                    // printing was cancelled or failed
                    System.err.println(I18n.translate("msg.info.print_canceled"));
                    break;
                }
            }
        }

        // This runs even after a cancel, so the job is always ended once tiles were printed.
        job.endJob(); // finish/cleanup the PrinterJob
    }
}
