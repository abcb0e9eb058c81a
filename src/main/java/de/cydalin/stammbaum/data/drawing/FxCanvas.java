/*
 * Draws rectangles, ovals, lines, labels, wrapped text and images onto a JavaFX GraphicsContext
 * whose transform already maps drawing millimetres, so each method forwards its coordinates as
 * given. Strokes go through pen, which sets colour, width and dash pattern on the shared context,
 * so each stroke starts from the state pen just set. Images are loaded once per URL into a static
 * cache shared by every instance. The viewport is only read for its scale, which getScale returns
 * and getWidth uses to turn canvas pixels into millimetres.
 */
package de.cydalin.stammbaum.data.drawing;

import de.cydalin.stammbaum.data.text.TextWrapper;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.geometry.VPos;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

/**
 * DrawingSurface on a JavaFX canvas. The graphics context is already translated and scaled to drawing
 * millimetres by the caller, so every coordinate is passed through unchanged; the viewport only
 * tells the zoom.
 */
public class FxCanvas implements DrawingSurface {

    /** 96 / 25.4 pixels per millimetre. */
    static final double PIXELS_PER_MM = 3.7795275590551185;
    private static final double OUTLINE_WIDTH = 0.5;
    /**
     * Keyed by URL and never emptied here, so an image that loaded with an error stays cached and
     * is skipped again on every later paint.
     */
    private static final Map<String, Image> imageCache = new ConcurrentHashMap<>();

    private final GraphicsContext gc;
    private final Viewport viewport;

    public FxCanvas(GraphicsContext gc, Viewport viewport) {
        this.gc = gc;
        this.viewport = viewport;
    }

    /**
     * An empty dashes array becomes null, which JavaFX draws as a solid line, so a call without
     * dashes also clears any earlier pattern.
     */
    private void pen(Color color, double width, double... dashes) {
        gc.setStroke(color);
        gc.setLineWidth(width);
        gc.setLineDashes(dashes.length == 0 ? null : dashes);
    }

    @Override
    public void fillRect(double x, double y, double w, double h, double radius, Color color) {
        gc.setFill(color);
        // JavaFX takes the arc width and height as diameters, so the corner radius is doubled:
        // radius 1 gives 2 by 2 arcs.
        gc.fillRoundRect(x, y, w, h, 2 * radius, 2 * radius);
    }

    @Override
    public void strokeRect(double x, double y, double w, double h, double radius, Color color) {
        // The outline always uses the fixed OUTLINE_WIDTH rather than a width from the caller.
        pen(color, OUTLINE_WIDTH);
        gc.strokeRoundRect(x, y, w, h, 2 * radius, 2 * radius);
    }


    @Override
    public void strokeOval(double x, double y, double w, double h, double width, Color color) {
        pen(color, width);
        gc.strokeOval(x, y, w, h);
    }

    @Override
    public void drawRect(double x, double y, double w, double h, Color fill, Color stroke, double width) {
        if (fill != null) {
            gc.setFill(fill);
            gc.fillRect(x, y, w, h);
        }
        if (stroke != null && width > 0) {
            pen(stroke, width);
            gc.strokeRect(x, y, w, h);
        }
    }


    @Override
    public void drawLabel(String text, double cx, double cy, double fontSize, Color color, boolean angled) {
        // save and restore keep the translation, rotation, font and alignment from leaking into
        // later drawing.
        gc.save();
        gc.translate(cx, cy);
        // Negative angles turn counter-clockwise on screen, as in the PDF.
        if (angled) gc.rotate(-45);
        gc.setFont(Font.font("Liberation Sans", fontSize));
        gc.setFill(color);
        gc.setTextAlign(TextAlignment.CENTER);
        gc.setTextBaseline(VPos.CENTER);
        gc.fillText(text, 0, 0);
        gc.restore();
    }

    @Override
    public void drawText(String text, double tx, double ty, double boxW, double fontSize) {
        Font font = Font.font("Liberation Sans", fontSize);
        // Widths are measured with an off-screen Text node in the same font that fillText then
        // draws with.
        TextWrapper wrapper = new TextWrapper(s -> {
            Text probe = new Text(s);
            probe.setFont(font);
            return (float) probe.getLayoutBounds().getWidth();
        });
        gc.setFont(font);
        gc.setFill(Color.BLACK);
        gc.setTextAlign(TextAlignment.LEFT);
        gc.setTextBaseline(VPos.BASELINE);
        try {
            // ty is the first baseline, and each further line sits 1.2 font sizes lower: a 4 mm
            // font gives a 4.8 mm line pitch.
            double lineY = ty;
            for (String line : wrapper.wrap(text, (float) boxW)) {
                gc.fillText(line, tx, lineY);
                lineY += fontSize * 1.2;
            }
        } catch (IOException e) {
            // The checked IOException declared by wrap is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }


    /** Visible width of the canvas in drawing millimetres. */
    @Override
    public double getWidth() {
        // Pixels are divided by pixels per millimetre times zoom: a 1920 px canvas at scale 2
        // gives 1920 / (3.78 × 2), about 254 mm.
        return gc.getCanvas().getWidth() / (PIXELS_PER_MM * viewport.getScale());
    }

    @Override
    public void drawLine(double x1, double y1, double x2, double y2, double width, Color color) {
        pen(color, width);
        gc.strokeLine(x1, y1, x2, y2);
    }

    @Override
    public void drawDashedLine(double x1, double y1, double x2, double y2, double width, Color color, double dash, double space) {
        pen(color, width, dash, space);
        gc.strokeLine(x1, y1, x2, y2);
        gc.setLineDashes((double[]) null);
    }

    @Override
    public void drawDottedLine(double x1, double y1, double x2, double y2, double width, Color color) {
        // The dash is as long as the line is wide and the gap twice that: width 0.5 gives 0.5 on
        // and 1 off.
        pen(color, width, width, 2 * width);
        gc.strokeLine(x1, y1, x2, y2);
        gc.setLineDashes((double[]) null);
    }

    @Override
    public void drawDoubleLine(double x1, double y1, double x2, double y2, double width, Color color) {
        double len = Math.hypot(x2 - x1, y2 - y1);
        // A zero-length line has no direction, so the normal would divide by zero.
        if (len == 0) return;
        // Unit normal times 3 mm, as in the PDF.
        double ox = -(y2 - y1) / len * 3.0;
        double oy = (x2 - x1) / len * 3.0;
        // From (0,0) to (10,0), len is 10, ox is 0 and oy is 3, so the two lines run at y = -3 and
        // y = 3.
        drawLine(x1 - ox, y1 - oy, x2 - ox, y2 - oy, width, color);
        drawLine(x1 + ox, y1 + oy, x2 + ox, y2 + oy, width, color);
    }

    @Override
    public void drawCircle(double cx, double cy, double radius, Color fill, Color stroke, double width) {
        if (fill != null) {
            gc.setFill(fill);
            // The bounding box is derived from the centre: radius 2 at (5,5) gives a 4 by 4 box at
            // (3,3).
            gc.fillOval(cx - radius, cy - radius, 2 * radius, 2 * radius);
        }
        if (stroke != null && width > 0) {
            pen(stroke, width);
            gc.strokeOval(cx - radius, cy - radius, 2 * radius, 2 * radius);
        }
    }

    @Override
    public void drawText(String text, double x, double y, double fontSize, Color color, boolean bold) {
        gc.setFont(Font.font("Liberation Sans", bold ? FontWeight.BOLD : FontWeight.NORMAL, fontSize));
        gc.setFill(color);
        gc.setTextAlign(TextAlignment.CENTER);
        gc.setTextBaseline(VPos.BASELINE);
        gc.fillText(text, x, y);
    }

    @Override
    public void drawImage(String url, double x, double y, double w, double h) {
        Image image;
        try {
            // The Image constructor throws IllegalArgumentException for an invalid URL, and
            // computeIfAbsent then stores nothing, so the node is drawn without an image.
            image = imageCache.computeIfAbsent(url, Image::new);
        } catch (IllegalArgumentException e) {
            return;
        }
        // An image that failed to load is left out rather than stopping the paint.
        if (!image.isError()) gc.drawImage(image, x, y, w, h);
    }

    @Override
    public void drawBlank(double x, double y, double w, double h, Color color, double width) {
        gc.setFill(color);
        gc.fillRect(x, y, w, h);
        if (width > 0) {
            // deriveColor multiplies the opacity, so the outline gets the fill colour made opaque:
            // opacity 0.25 times 4 gives 1. The 0.01 floor prevents division by zero.
            pen(color.deriveColor(0, 1, 1, 1 / Math.max(color.getOpacity(), 0.01)), width);
            gc.strokeRect(x, y, w, h);
        }
    }

    @Override
    public double getScale() {
        return viewport.getScale();
    }
}
