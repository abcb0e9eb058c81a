package de.cydalin.stammbaum.controller;

import java.awt.image.BufferedImage;

/**
 * Plans how the family tree is spread over printed pages ("poster" printing).
 * <p>
 * All page measures are in PDF points. The tiles form a poster: tile {@code (col,row)} covers the
 * poster area from {@link TilingPlan#columnX(int)} / {@link TilingPlan#rowY(int)} on, one printable
 * page wide and high, with a footer band of {@link TilingPlan#getHeaderHeight()} at its bottom.
 * Neighbouring tiles overlap by twice the margin, so the cut guides that {@link TreePrinter} draws
 * at {@code margin} from the shared edges of two tiles meet on the same poster line. The drawing
 * (measured in mm) sits at {@link TilingPlan#getOffsetX()}/{@link TilingPlan#getOffsetY()} of the
 * poster, enlarged by {@link TilingPlan#getScale()} (1 = 1 mm of the drawing is 1 mm of paper).
 */
public final class PrintTiling {

    /** Points per millimetre (72 / 25.4). */
    static final double POINTS_PER_MM = 72.0 / 25.4;

    private PrintTiling() {
    }

    /** Printable width and height of one page in points. */
    public record PageSize(double width, double height) {
        public PageSize {
            // Written as !(x > 0) so that NaN is rejected as well.
            if (!(width > 0) || !(height > 0)) {
                throw new IllegalArgumentException("page size must be positive: " + width + " x " + height);
            }
        }
    }

    /**
     * Turns the rendered tree into an ink map used to leave out empty tiles.
     */
    public static final class ImageTiler {

        private ImageTiler() {
        }

        /**
         * Reduces a rendering of the whole drawing to one pixel per millimetre of the drawing:
         * the result is {@code ceil(widthMm) x ceil(heightMm)} pixels, black where any pixel of the
         * rendering in that square millimetre is not white, white elsewhere.
         *
         * @param rendered the drawing rendered over its full extent
         * @param widthMm  drawing width in mm
         * @param heightMm drawing height in mm
         */
        public static BufferedImage tile(BufferedImage rendered, double widthMm, double heightMm) {
            // The map is at least 1x1 because BufferedImage refuses a zero size, so a zero or
            // negative drawing size still yields a map.
            int mapW = Math.max(1, (int) Math.ceil(widthMm));
            int mapH = Math.max(1, (int) Math.ceil(heightMm));
            // A new TYPE_BYTE_BINARY image starts with every pixel at index 0, which is black,
            // hence the explicit white fill below. setRGB stores each colour as the nearer of
            // black and white.
            BufferedImage map = new BufferedImage(mapW, mapH, BufferedImage.TYPE_BYTE_BINARY);
            // start all white
            for (int y = 0; y < mapH; y++) {
                for (int x = 0; x < mapW; x++) {
                    map.setRGB(x, y, 0xFFFFFF);
                }
            }
            // Example: a rendering 2000 px wide for 500 mm gives 4 px per mm, so pixel 1999 falls
            // into millimetre 499. The 1e-9 avoids division by zero.
            double pxPerMmX = rendered.getWidth() / Math.max(widthMm, 1e-9);
            double pxPerMmY = rendered.getHeight() / Math.max(heightMm, 1e-9);
            for (int py = 0; py < rendered.getHeight(); py++) {
                // The index is clamped so that rounding at the last pixel row or column never
                // points one past the map.
                int my = Math.min(mapH - 1, (int) (py / pxPerMmY));
                for (int px = 0; px < rendered.getWidth(); px++) {
                    int rgb = rendered.getRGB(px, py);
                    int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
                    // anything darker than near-white counts as ink (anti-aliasing leaves light grey)
                    if (r < 245 || g < 245 || b < 245) {
                        int mx = Math.min(mapW - 1, (int) (px / pxPerMmX));
                        map.setRGB(mx, my, 0x000000);
                    }
                }
            }
            return map;
        }

        /** True if the ink map has a black pixel in the given millimetre rectangle of the drawing. */
        static boolean hasInk(BufferedImage inkMap, double x0, double y0, double x1, double y1) {
            // floor and ceil widen the rectangle to whole millimetres, so x from 2.3 to 5.1 checks
            // columns 2 to 5. A rectangle wholly outside the map leaves the loops empty and yields
            // false.
            int fromX = Math.max(0, (int) Math.floor(x0));
            int fromY = Math.max(0, (int) Math.floor(y0));
            int toX = Math.min(inkMap.getWidth(), (int) Math.ceil(x1));
            int toY = Math.min(inkMap.getHeight(), (int) Math.ceil(y1));
            for (int y = fromY; y < toY; y++) {
                for (int x = fromX; x < toX; x++) {
                    // The mask drops the alpha byte, so only the colour decides. Black is 0.
                    if ((inkMap.getRGB(x, y) & 0xFFFFFF) == 0) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * The tiling chosen in the fitting dialog: page format, orientation, scale and the grid of
     * tiles, with empty tiles left out.
     */
    public static final class TilingPlan {
        private final double pageWidth;
        private final double pageHeight;
        private final boolean landscape;
        private final double margin;
        private final double headerHeight;
        private final int columnCount;
        private final int rowCount;
        private final double scale;
        private final double offsetX;
        private final double offsetY;
        private final boolean[][] skipped;
        private final int[][] pageNumbers;
        private final int pageCount;

        private TilingPlan(PageSize page, boolean landscape, double margin, double headerHeight,
                           int columns, int rows, double scale, double drawingWidthMm, double drawingHeightMm,
                           BufferedImage inkMap) {
            this.pageWidth = page.width();
            this.pageHeight = page.height();
            this.landscape = landscape;
            this.margin = margin;
            this.headerHeight = headerHeight;
            this.columnCount = columns;
            this.rowCount = rows;
            this.scale = scale;
            // Drawing size in points: 100 mm at scale 1 is about 283.5 points.
            double drawingW = drawingWidthMm * POINTS_PER_MM * scale;
            double drawingH = drawingHeightMm * POINTS_PER_MM * scale;
            // centre the drawing in the usable poster area (inside the outer margins)
            this.offsetX = margin + (columns * cellWidth(page, margin) - drawingW) / 2;
            this.offsetY = margin + (rows * cellHeight(page, margin, headerHeight) - drawingH) / 2;

            // Both arrays are indexed [col][row], the same order as isSkipped and getPageNumber.
            this.skipped = new boolean[columns][rows];
            this.pageNumbers = new int[columns][rows];
            int number = 0;
            double mmPerPoint = 1 / (POINTS_PER_MM * scale);
            // The loop runs row by row, so page numbers run along a row first. Only printed tiles
            // take a number.
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < columns; col++) {
                    // the part of the poster this tile shows between its guides, in drawing mm
                    double x0 = (columnX(col) + margin - offsetX) * mmPerPoint;
                    double x1 = (columnX(col) + pageWidth - margin - offsetX) * mmPerPoint;
                    double y0 = (rowY(row) + margin - offsetY) * mmPerPoint;
                    double y1 = (rowY(row) + pageHeight - headerHeight - margin - offsetY) * mmPerPoint;
                    // Using <= and >= means a tile that only touches the drawing's edge counts as
                    // outside.
                    boolean outside = x1 <= 0 || y1 <= 0 || x0 >= drawingWidthMm || y0 >= drawingHeightMm;
                    // Without an ink map, only tiles fully outside the drawing are skipped.
                    boolean empty = outside || (inkMap != null && !ImageTiler.hasInk(inkMap, x0, y0, x1, y1));
                    skipped[col][row] = empty;
                    pageNumbers[col][row] = empty ? 0 : ++number;
                }
            }
            this.pageCount = number;
        }

        private static double cellWidth(PageSize page, double margin) {
            return page.width() - 2 * margin;
        }

        private static double cellHeight(PageSize page, double margin, double headerHeight) {
            return page.height() - headerHeight - 2 * margin;
        }

        /**
         * The plan that fits the drawing onto {@code columns x rows} pages as large as possible.
         *
         * @param inkMap the result of {@link ImageTiler#tile}, or null to print every tile
         */
        public static TilingPlan fit(PageSize page, boolean landscape, double drawingWidthMm, double drawingHeightMm,
                                     int columns, int rows, BufferedImage inkMap) {
            checkGrid(page, columns, rows);
            double availW = columns * cellWidth(page, TreePrinter.MARGIN);
            double availH = rows * cellHeight(page, TreePrinter.MARGIN, TreePrinter.HEADER_HEIGHT);
            // The smaller ratio keeps the aspect ratio and makes the drawing fit in both
            // directions. The 1e-9 keeps a zero-size drawing from dividing by zero.
            double scale = Math.min(availW / (Math.max(drawingWidthMm, 1e-9) * POINTS_PER_MM),
                    availH / (Math.max(drawingHeightMm, 1e-9) * POINTS_PER_MM));
            return new TilingPlan(page, landscape, TreePrinter.MARGIN, TreePrinter.HEADER_HEIGHT,
                    columns, rows, scale, drawingWidthMm, drawingHeightMm, inkMap);
        }

        /**
         * The plan that prints the drawing at the given scale on as many pages as it needs.
         *
         * @param inkMap the result of {@link ImageTiler#tile}, or null to print every tile
         */
        public static TilingPlan atScale(PageSize page, boolean landscape, double drawingWidthMm, double drawingHeightMm,
                                         double scale, BufferedImage inkMap) {
            if (!(scale > 0)) {
                throw new IllegalArgumentException("scale must be positive: " + scale);
            }
            // With a 1x1 grid this only checks that the page leaves room after the margins and
            // footer.
            checkGrid(page, 1, 1);
            // Subtracting 1e-9 keeps a drawing that is exactly two cells wide, give or take
            // rounding, at 2 columns instead of 3.
            int columns = Math.max(1, (int) Math.ceil(drawingWidthMm * POINTS_PER_MM * scale
                    / cellWidth(page, TreePrinter.MARGIN) - 1e-9));
            int rows = Math.max(1, (int) Math.ceil(drawingHeightMm * POINTS_PER_MM * scale
                    / cellHeight(page, TreePrinter.MARGIN, TreePrinter.HEADER_HEIGHT) - 1e-9));
            return new TilingPlan(page, landscape, TreePrinter.MARGIN, TreePrinter.HEADER_HEIGHT,
                    columns, rows, scale, drawingWidthMm, drawingHeightMm, inkMap);
        }

        private static void checkGrid(PageSize page, int columns, int rows) {
            if (columns < 1 || rows < 1) {
                throw new IllegalArgumentException("at least one column and row: " + columns + " x " + rows);
            }
            if (cellWidth(page, TreePrinter.MARGIN) <= 0
                    || cellHeight(page, TreePrinter.MARGIN, TreePrinter.HEADER_HEIGHT) <= 0) {
                throw new IllegalArgumentException("page too small for margins and footer: " + page);
            }
        }

        /** Poster x of the left edge of the tiles in column {@code col}. */
        public double columnX(int col) {
            // The step is the page width less both margins, so neighbouring tiles overlap by 2 *
            // margin. With page 595 and margin 20, column 1 starts at 555 while column 0 ends at
            // 595.
            return col * (pageWidth - 2 * margin);
        }

        /** Poster y of the top edge of the tiles in row {@code row}. */
        public double rowY(int row) {
            // The step also leaves out the footer band, so only the margins overlap vertically.
            return row * (pageHeight - headerHeight - 2 * margin);
        }

        /** True for a tile that shows nothing of the tree; it gets no page. */
        public boolean isSkipped(int col, int row) {
            // col must be below getColumnCount and row below getRowCount. There is no range check.
            return skipped[col][row];
        }

        /** 1-based number of the page that prints tile {@code (col,row)}, counted row by row; 0 if skipped. */
        public int getPageNumber(int col, int row) {
            return pageNumbers[col][row];
        }

        /** Number of pages that are printed (tiles not skipped). */
        public int getPageCount() {
            return pageCount;
        }

        /** Number of tiles in the grid, skipped ones included. */
        public int getTileCount() {
            return columnCount * rowCount;
        }

        public int getColumnCount() {
            return columnCount;
        }

        public int getRowCount() {
            return rowCount;
        }

        public double getPageWidth() {
            return pageWidth;
        }

        public double getPageHeight() {
            return pageHeight;
        }

        public boolean isLandscape() {
            return landscape;
        }

        public double getMargin() {
            return margin;
        }

        public double getHeaderHeight() {
            return headerHeight;
        }

        /** Enlargement of the drawing: 1 prints 1 mm of the drawing on 1 mm of paper. */
        public double getScale() {
            return scale;
        }

        /** Poster x of the drawing's left edge. */
        public double getOffsetX() {
            return offsetX;
        }

        /** Poster y of the drawing's top edge. */
        public double getOffsetY() {
            return offsetY;
        }
    }
}
