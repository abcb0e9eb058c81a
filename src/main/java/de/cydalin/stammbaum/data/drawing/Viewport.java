/*
 * Holds the pan offset in screen pixels and the zoom factor that map the drawing's plane onto the
 * canvas: the offset is applied first, then the scale, and getTransform adds the
 * pixels-per-millimetre factor. pan and zoomAt run the onChange callback before changing the view,
 * while setView does not. toModelX and toModelY invert the offset and scale only.
 */
package de.cydalin.stammbaum.data.drawing;

import javafx.scene.transform.Affine;

import de.cydalin.stammbaum.controller.DocumentController;

/**
 * Owns pan/zoom. Drawing items are in a local (canvas) coordinate space. This is the "model" space of the graph.
 */
public class Viewport {

    private double scale = 0.5;
    private double offsetX = 0;
    private double offsetY = 0;

    private static final double minScale = 0.05;
    private static final double maxScale = 10.0;

    /**
     * No-op by default, so a Viewport works without a listener.
     */
    private Runnable onChange = () -> {};

    public void setOnChange(Runnable r) {
        this.onChange = r;
    }

    public void pan(double dx, double dy) {
        onChange.run();
        this.offsetX += dx;
        this.offsetY += dy;
    }

    public Affine getTransform() {
        Affine affine = new Affine();
        affine.appendTranslation(offsetX, offsetY);
        double dots = scale * FxCanvas.PIXELS_PER_MM;
        affine.appendScale(dots, dots);
        return affine;
    }

    /**
     * Zooms around the centre of the canvas held by the current document's drawing.
     */
    public void zoom(double factor) {
        zoomAt(factor,
                DocumentController.getInstance().getTreeBuilder().getDrawing().getCanvas().getWidth() / 2,
                DocumentController.getInstance().getTreeBuilder().getDrawing().getCanvas().getHeight() / 2
        );
    }

    /**
     * Keeps the pivot's screen point fixed while zooming. The scale is clamped to [0.01, 10], and
     * the offsets use the ratio actually applied. For example, scale 2 × 10 clamps to 10, a ratio
     * of 5, so a pivot at 400 with offset 100 gives 400 − 300 × 5 = −1100.
     */
    public void zoomAt(double factor, double pivotX, double pivotY) {
        this.onChange.run();

        double previousScale = this.scale;
        this.scale *= factor;
        this.scale = Math.max(0.01, Math.min(this.scale, maxScale));

        double currentFactor = this.scale / previousScale;
        this.offsetX = pivotX - (pivotX - this.offsetX) * currentFactor;
        this.offsetY = pivotY - (pivotY - this.offsetY) * currentFactor;


    }

    public double getScale() { return scale; }

    public double toModelX(double canvasX) {
        // The result excludes the millimetre factor. Callers divide by FxCanvas.PIXELS_PER_MM to get
        // millimetres.
        return (canvasX - offsetX) / scale;
    }

    public double toModelY(double canvasY) {
        return (canvasY - offsetY) / scale;
    }

    /**
     * A zero or negative scale is replaced by 1, which keeps the divisions in toModelX and
     * toModelY finite.
     */
    public void setView(double newOffsetX, double newOffsetY, double newScale) {
        this.offsetX = newOffsetX;
        this.offsetY = newOffsetY;
        this.scale = newScale;
        if(this.scale <= 0) this.scale = 1;
    }

    public double getOffsetX() { return offsetX; }
    public double getOffsetY() { return offsetY; }

}
