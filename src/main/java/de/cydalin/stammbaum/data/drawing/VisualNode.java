package de.cydalin.stammbaum.data.drawing;

import de.cydalin.stammbaum.data.model.Gender;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.paint.Color;

/**
 * A node of the drawing: a person, a copy of a person shown a second time, or an invisible helper
 * node where lines meet or bend. Positions are the node's centre in drawing units; images and
 * texts added by the decorator are placed relative to an {@link Anchor}.
 */
public class VisualNode {

    public enum NodeType {
        PERSON,
        PERSON_COPY,
        JUMP,
        BINDING
    }

    /** Side of the square a person symbol occupies. */
    static final double SYMBOL_SIZE = 50;
    private static final Color selectionFill = Color.rgb(0, 120, 215, 0.25);
    private static final Color copyColor = Color.DIMGRAY;

    private record Image(String url, Anchor anchor, double dx, double dy, double w, double h) {}

    private record Text(String text, Anchor anchor, double dx, double dy, double size, Color color, boolean bold) {}

    private final String id;
    private final NodeType type;
    private double x;
    private double y;
    private double offsetX;
    private double offsetY;
    private boolean selected;
    private boolean movable = true;
    private final List<Image> images = new ArrayList<>();
    private final List<Text> texts = new ArrayList<>();
    /** Images drawn by the last draw call with their areas {x, y, w, h}; hit tests use these. */
    private final List<Object[]> drawnIcons = new ArrayList<>();

    public VisualNode(String id, NodeType type, double x, double y) {
        this.id = id;
        this.type = type;
        this.x = x;
        this.y = y;
    }

    public String getId() { return id; }

    public NodeType getType() { return type; }

    public double getX() { return x; }

    public double getY() { return y; }

    public void setX(double x) { this.x = x; }

    public void setY(double y) { this.y = y; }

    public boolean isSelected() { return selected; }

    public void setSelected(boolean selected) { this.selected = selected; }

    /** False for a node the user placed by hand; automatic corrections leave it where it is. */
    public boolean isMovable() { return movable; }

    void setMovable(boolean movable) { this.movable = movable; }

    /** Display shift on top of the position, set per paint by the drawing. */
    public void setOffset(double dx, double dy) {
        this.offsetX = dx;
        this.offsetY = dy;
    }

    /**
     * Painting, hit tests and bounds use the shifted position; getX and getY return the unshifted
     * one.
     */
    double getDrawX() { return x + offsetX; }

    double getDrawY() { return y + offsetY; }

    private boolean isPerson() {
        return type == NodeType.PERSON || type == NodeType.PERSON_COPY;
    }

    /**
     * JUMP and BINDING nodes have zero size: contains matches only their exact centre and their
     * bounds start as a point.
     */
    public double getWidth() { return isPerson() ? SYMBOL_SIZE : 0; }

    public double getHeight() { return isPerson() ? SYMBOL_SIZE : 0; }

    /** Offsets are measured from this point: the centre, or the middle of the lower edge. */
    private double anchorY(Anchor anchor) {
        // A person at y = 100 has its BOTTOM anchor at 125; for zero-height helper nodes both
        // anchors coincide.
        return anchor == Anchor.BOTTOM ? getDrawY() + getHeight() / 2 : getDrawY();
    }

    /** dx, dy place the image's top-left corner relative to the anchor point. */
    public void addImage(String url, Anchor anchor, double dx, double dy, double w, double h) {
        images.add(new Image(url, anchor, dx, dy, w, h));
    }

    /** The text is centred on anchor + dx; anchor + dy is its baseline. */
    public void addText(String text, Anchor anchor, double dx, double dy, double fontSize, Color color, boolean bold) {
        texts.add(new Text(text, anchor, dx, dy, fontSize, color, bold));
    }

    boolean hasImage(String path) {
        // Suffix match, so a full URL is found by its trailing path; false when the node has no
        // images.
        return images.stream().anyMatch(i -> i.url().endsWith(path));
    }

    public boolean contains(double px, double py) {
        // Inclusive on all sides, so a point on the symbol's edge counts as inside.
        return Math.abs(px - getDrawX()) <= getWidth() / 2 && Math.abs(py - getDrawY()) <= getHeight() / 2;
    }

    /** URL of the drawn image under the point, or null. */
    public String getIconAt(double px, double py) {
        // The first match in drawing order wins, so with overlapping images the one drawn
        // underneath is returned.
        for (Object[] icon : drawnIcons) {
            double[] r = (double[]) icon[1];
            if (px >= r[0] && px <= r[0] + r[2] && py >= r[1] && py <= r[1] + r[3]) return (String) icon[0];
        }
        return null;
    }

    /** Forgets the image areas of the previous paint. */
    public void reset() {
        // draw only appends, so without this call before each paint the list grows and areas from
        // earlier positions stay hittable.
        drawnIcons.clear();
    }

    /** {minX, minY, maxX, maxY} of the symbol, its images and (estimated) texts. */
    public double[] getBounds() {
        double[] b = {getDrawX() - getWidth() / 2, getDrawY() - getHeight() / 2,
                getDrawX() + getWidth() / 2, getDrawY() + getHeight() / 2};
        for (Image i : images) {
            double ix = getDrawX() + i.dx(), iy = anchorY(i.anchor()) + i.dy();
            include(b, ix, iy, ix + i.w(), iy + i.h());
        }
        for (Text t : texts) {
            // Average glyph width of a sans-serif font is about 0.55 of its size.
            double half = t.text().length() * t.size() * 0.55 / 2;
            double tx = getDrawX() + t.dx(), ty = anchorY(t.anchor()) + t.dy();
            // The estimated box reaches one font size above the baseline and a quarter of it
            // below.
            include(b, tx - half, ty - t.size(), tx + half, ty + t.size() * 0.25);
        }
        return b;
    }

    private static void include(double[] b, double x1, double y1, double x2, double y2) {
        b[0] = Math.min(b[0], x1);
        b[1] = Math.min(b[1], y1);
        b[2] = Math.max(b[2], x2);
        b[3] = Math.max(b[3], y2);
    }

    /**
     * Paints the node. A copy gets the outline symbol of the given gender; persons show their
     * images and texts. Texts that would be smaller than two pixels on screen are left out.
     */
    public void draw(DrawingSurface canvas, Gender gender) {
        double cx = getDrawX(), cy = getDrawY();
        double half = SYMBOL_SIZE / 2;
        // The highlight is drawn first so the symbol and images paint over it; helper nodes never
        // show one.
        if (selected && isPerson()) {
            // Screen only: a print of the tree shows no selection.
            canvas.drawBlank(cx - half - 5, cy - half - 5, SYMBOL_SIZE + 10, SYMBOL_SIZE + 10, selectionFill, 1);
        }
        // Only copies get a symbol here, and only with a known gender; a person's look comes from
        // its images.
        if (type == NodeType.PERSON_COPY && gender != null) {
            switch (gender) {
                case MALE -> canvas.drawRect(cx - half, cy - half, SYMBOL_SIZE, SYMBOL_SIZE, Color.WHITE, copyColor, VisualEdge.LINE_WIDTH);
                case FEMALE -> canvas.drawCircle(cx, cy, half, Color.WHITE, copyColor, VisualEdge.LINE_WIDTH);
                case DIVERSE -> {
                    canvas.drawLine(cx, cy - half, cx + half, cy, VisualEdge.LINE_WIDTH, copyColor);
                    canvas.drawLine(cx + half, cy, cx, cy + half, VisualEdge.LINE_WIDTH, copyColor);
                    canvas.drawLine(cx, cy + half, cx - half, cy, VisualEdge.LINE_WIDTH, copyColor);
                    canvas.drawLine(cx - half, cy, cx, cy - half, VisualEdge.LINE_WIDTH, copyColor);
                }
            }
        }
        for (Image i : images) {
            double ix = cx + i.dx(), iy = anchorY(i.anchor()) + i.dy();
            canvas.drawImage(i.url(), ix, iy, i.w(), i.h());
            // The area is recorded at the shifted position so getIconAt matches what is on screen
            // now.
            drawnIcons.add(new Object[]{i.url(), new double[]{ix, iy, i.w(), i.h()}});
        }
        // 3.7795... pixels per millimetre at scale 1.
        double pixelsPerUnit = canvas.getScale() * FxCanvas.PIXELS_PER_MM;
        for (Text t : texts) {
            // At scale 0.5 one unit is about 1.89 pixels, so a text of size 1 is skipped; empty
            // texts are never drawn.
            if (t.text().isEmpty() || t.size() * pixelsPerUnit < 2) continue;
            canvas.drawText(t.text(), cx + t.dx(), anchorY(t.anchor()) + t.dy(), t.size(), t.color(), t.bold());
        }
    }
}
