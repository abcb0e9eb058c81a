package de.cydalin.stammbaum.data.drawing;

import javafx.scene.paint.Color;

/**
 * Neutral drawing surface in millimetres on a grid with the origin on the top-left coordinates increasing to the
 * bottom-right. The renderer itself only needs to provide getWidth() and all primitives used here. At the moment
 * there are implementations for JavaFX and PDFBox.
 */
public interface DrawingSurface {

    /**
     * radius is the corner radius in millimetres.
     */
    void fillRect(double x, double y, double w, double h, double radius, Color color);

    /**
     * Draws only the outline, in the given colour.
     */
    void strokeRect(double x, double y, double w, double h, double radius, Color color);

    /**
     * dash and space are stroke lengths. The jump line passes 10/10 and the guide passes 3/3.
     */
    default void drawLine(double x1, double y1, double x2, double y2, double width, Color color, double dash, double space) {
        // Without a dash length the line is solid.
        if (dash > 0 && space > 0) {
            drawDashedLine(x1, y1, x2, y2, width, color, dash, space);
        } else {
            drawLine(x1, y1, x2, y2, width, color);
        }
    }

    void strokeOval(double x, double y, double w, double h, double width, Color color);

    /**
     * Callers pass Color.TRANSPARENT as fill to draw an outline only.
     */
    void drawRect(double x, double y, double w, double h, Color fill, Color stroke, double width);

    /**
     * Markers pass a null stroke with width 0.
     */
    default void drawDot(double cx, double cy, double radius, Color fill, Color stroke, double width) {
        // Renderers only need to implement drawCircle; a dot is a circle with the same arguments.
        drawCircle(cx, cy, radius, fill, stroke, width);
    }

    void drawLabel(String text, double cx, double cy, double fontSize, Color color, boolean angled);

    void drawText(String text, double tx, double ty, double boxW, double fontSize);

    default void fillRectWidth(double x, double y, double w, double h, Color color, double width) {
        // Fill and outline use the same colour, so the rectangle grows by half the stroke width on
        // every side.
        drawRect(x, y, w, h, color, color, width);
    }

    /**
     * The only measurement a renderer must provide.
     */
    double getWidth();

    // The primitives below are the ones the PDF export draws with; every renderer provides them.

    void drawLine(double x1, double y1, double x2, double y2, double width, Color color);

    /**
     * dash and space alternate along the line, in the same units as the coordinates.
     */
    void drawDashedLine(double x1, double y1, double x2, double y2, double width, Color color, double dash, double space);

    void drawDottedLine(double x1, double y1, double x2, double y2, double width, Color color);

    /** Two parallel strokes 6 mm apart, centred on the given line. */
    void drawDoubleLine(double x1, double y1, double x2, double y2, double width, Color color);

    void drawCircle(double cx, double cy, double radius, Color fill, Color stroke, double width);

    /** Text centred horizontally on x; y is the baseline. */
    void drawText(String text, double x, double y, double fontSize, Color color, boolean bold);

    /** Image from a URL; x, y is the top-left corner. */
    void drawImage(String url, double x, double y, double w, double h);

    /** Screen-only surface (e.g. a selection mark); printed output leaves it out. */
    void drawBlank(double x, double y, double w, double h, Color color, double width);

    /** Zoom of the surface; 1 for printed output. */
    double getScale();

}
