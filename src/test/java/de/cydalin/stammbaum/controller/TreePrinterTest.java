package de.cydalin.stammbaum.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydalin.stammbaum.FxTestSupport;
import de.cydalin.stammbaum.data.drawing.Drawing;
import de.cydalin.stammbaum.gui.fx.TreeWindowFixture;
import de.cydalin.stammbaum.gui.fx.menu.FileJobsSupport;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Job 14: print with tiling. The printer is a host these machines lack; the last step in the
 * program is the tiled PDF document that is rendered for it, one A4 page per tile.
 */
@ExtendWith(FileJobsSupport.class)
class TreePrinterTest {

    @BeforeEach
    void open() throws Exception {
        // Each test starts from a fresh family named "Muster".
        FileJobsSupport.newFamily("Muster");
    }

    @Test
    void tiledDocumentHasOnePageWithFooterAndPageNumberPerTile() throws Exception {
        String[] pages = FxTestSupport.onFx(() -> {
            Drawing drawing = TreeWindowFixture.drawing();
            // Bounds as minX, minY, maxX, maxY; width and height are taken as differences.
            double[] bounds = drawing.getBounds();
            // A4 portrait in points, passed with landscape false.
            PrintTiling.PageSize a4 = new PrintTiling.PageSize(595, 842);
            // twice the natural size: the tree needs several pages
            PrintTiling.TilingPlan plan = PrintTiling.TilingPlan.atScale(a4, false,
                    bounds[2] - bounds[0], bounds[3] - bounds[1], 2.0, null);
            // try-with-resources closes the PDF document, also when an assertion fails.
            try (PDDocument doc = TreePrinter.createTiledDocument(drawing, bounds, plan)) {
                assertEquals(plan.getPageCount(), doc.getNumberOfPages());
                assertTrue(doc.getNumberOfPages() > 1, "pages: " + doc.getNumberOfPages());
                String[] texts = new String[doc.getNumberOfPages()];
                for (int p = 0; p < texts.length; p++) {
                    // Media box sizes are floats, so the width is rounded before comparing.
                    assertEquals(595, Math.round(doc.getPage(p).getMediaBox().getWidth()));
                    PDFTextStripper stripper = new PDFTextStripper();
                    // PDFTextStripper counts pages from 1.
                    stripper.setStartPage(p + 1);
                    stripper.setEndPage(p + 1);
                    texts[p] = stripper.getText(doc);
                }
                return texts;
            }
        });
        for (int p = 0; p < pages.length; p++) {
            // Each footer carries the tree name and "page p of n" in the current language.
            assertTrue(pages[p].contains("Muster") && pages[p].contains(I18n.translate("format.print.page_info", p + 1, pages.length)), pages[p]);
        }
        // the persons are drawn on the tiles
        assertTrue(String.join("", pages).contains("Tim"), String.join("|", pages));
    }
}
