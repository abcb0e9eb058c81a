package de.cydalin.stammbaum.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** Poster printing: the tree spread over several pages, empty pages left out. */
class PrintTilingTest {

    /**
     * A4 in PostScript points (1/72 inch), landscape: wider than high.
     */
    private static final PrintTiling.PageSize A4_LANDSCAPE = new PrintTiling.PageSize(842, 595);

    @Test
    void tilesOverlapAtTheCutLinesAndEmptyTilesAreSkipped() {
        // a 600 x 150 mm tree that only has content in its left third
        BufferedImage rendering = new BufferedImage(600, 150, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rendering.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 600, 150);
        g.setColor(Color.BLACK);
        g.fillRect(10, 10, 150, 100);
        g.dispose();
        BufferedImage ink = PrintTiling.ImageTiler.tile(rendering, 600, 150);

        // Fits the 600 mm width onto three columns in one row, scaling the drawing down.
        PrintTiling.TilingPlan plan = PrintTiling.TilingPlan.fit(A4_LANDSCAPE, true, 600, 150, 3, 1, ink);
        assertEquals(3, plan.getTileCount());
        assertFalse(plan.isSkipped(0, 0));
        assertTrue(plan.isSkipped(2, 0), "the right third is empty");
        assertEquals(1, plan.getPageNumber(0, 0));
        // A skipped tile gets no page number, so fewer pages are printed than there are tiles.
        assertTrue(plan.getPageCount() < 3);
        // the right cut line of one tile is the left cut line of the next
        assertEquals(plan.columnX(0) + plan.getPageWidth() - plan.getMargin(), plan.columnX(1) + plan.getMargin(), 1e-9);
        // the drawing fits into the three pages
        double drawingWidth = 600 * 72 / 25.4 * plan.getScale();
        assertTrue(plan.getOffsetX() >= plan.getMargin() - 1e-9);
        assertTrue(plan.getOffsetX() + drawingWidth <= plan.columnX(2) + plan.getPageWidth() - plan.getMargin() + 1e-9);
    }

    @Test
    void atScaleUsesAsManyPagesAsNeeded() {
        // at scale 1, a 297 mm wide tree needs two landscape columns (each column holds less than 297 mm)
        PrintTiling.TilingPlan plan = PrintTiling.TilingPlan.atScale(A4_LANDSCAPE, true, 297, 100, 1.0, null);
        assertEquals(2, plan.getColumnCount());
        assertEquals(1, plan.getRowCount());
        assertEquals(2, plan.getPageCount());
    }
}
