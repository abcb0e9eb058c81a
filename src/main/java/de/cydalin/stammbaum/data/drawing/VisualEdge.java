package de.cydalin.stammbaum.data.drawing;

import javafx.scene.paint.Color;

/**
 * A line between two visual nodes. A BLOOD edge (consanguineous couple) is drawn as a double line;
 * its route holds, for each end, the far point of the neighbouring blood edge so the two strokes
 * join that edge's strokes with a mitred corner instead of overlapping.
 */
public class VisualEdge {

    public enum EdgeStyle {
        STANDARD,
        BLOOD
    }

    static final double LINE_WIDTH = 2.0;
    /** Half the distance between the strokes of a double line. */
    static final double DOUBLE_OFFSET = 3.0;
    private static final Color selectionColor = Color.rgb(0, 120, 215);

    private final String key;
    private final VisualNode start;
    private final VisualNode end;
    private EdgeStyle style = EdgeStyle.STANDARD;
    private boolean selected;
    private double[] startPass;
    private double[] endPass;

    public VisualEdge(String key, VisualNode start, VisualNode end) {
        this.key = key;
        this.start = start;
        this.end = end;
    }

    public String getKey() { return key; }

    public VisualNode getStart() { return start; }

    public VisualNode getEnd() { return end; }

    public EdgeStyle getStyle() { return style; }

    public void setStyle(EdgeStyle style) { this.style = style; }

    public void setSelected(boolean selected) { this.selected = selected; }

    /** Pass-through points at the start and end; null where the line simply ends. */
    public void setRoute(double[] startPass, double[] endPass) {
        this.startPass = startPass;
        this.endPass = endPass;
    }

    /** Whether a node at either end carries an image whose URL ends with the given path. */
    public boolean hasImage(String path) {
        return start.hasImage(path) || end.hasImage(path);
    }

    /** Distance of the point from the line segment, in drawing units. */
    public double distanceTo(double x, double y) {
        double x1 = start.getDrawX(), y1 = start.getDrawY();
        double dx = end.getDrawX() - x1, dy = end.getDrawY() - y1;
        double len2 = dx * dx + dy * dy;
        // A zero-length edge is a point; otherwise the projection is clamped onto the segment.
        double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - x1) * dx + (y - y1) * dy) / len2));
        return Math.hypot(x - (x1 + t * dx), y - (y1 + t * dy));
    }

    public void draw(DrawingSurface canvas) {
        Color color = selected ? selectionColor : Color.BLACK;
        double x1 = start.getDrawX(), y1 = start.getDrawY();
        double x2 = end.getDrawX(), y2 = end.getDrawY();
        if (style != EdgeStyle.BLOOD) {
            canvas.drawLine(x1, y1, x2, y2, LINE_WIDTH, color);
            return;
        }
        double len = Math.hypot(x2 - x1, y2 - y1);
        // A zero-length blood edge has no direction to offset from, so nothing is drawn; a
        // standard edge of zero length is still passed to drawLine.
        if (len == 0) return;
        // Side 1 and -1 put the two strokes on opposite sides of the centre line, DOUBLE_OFFSET
        // each, so they lie 6 units apart.
        for (int side : new int[]{1, -1}) {
            // This end is computed with the segment reversed, which flips the normal; -side flips
            // it back so both ends of one stroke stay on the same side.
            double[] a = strokeEnd(x2, y2, x1, y1, startPass, -side);
            double[] b = strokeEnd(x1, y1, x2, y2, endPass, side);
            canvas.drawLine(a[0], a[1], b[0], b[1], LINE_WIDTH, color);
        }
    }

    /**
     * End point at (ex, ey) of the stroke offset to one side of the segment from (ox, oy). With a
     * pass-through point the stroke ends where it meets the same-side stroke of the next segment.
     */
    private static double[] strokeEnd(double ox, double oy, double ex, double ey, double[] pass, int side) {
        double[] n1 = normal(ox, oy, ex, ey, side);
        double px = ex + n1[0], py = ey + n1[1];
        if (pass == null) return new double[]{px, py};
        double[] n2 = normal(ex, ey, pass[0], pass[1], side);
        // A pass-through point on the end point gives no second direction, so the stroke ends
        // without a mitre.
        if (n2 == null) return new double[]{px, py};
        // Intersect the offset line through (px, py) along d1 with the one through e + n2 along d2.
        double d1x = ex - ox, d1y = ey - oy, d2x = pass[0] - ex, d2y = pass[1] - ey;
        double cross = d1x * d2y - d1y * d2x;
        // Parallel or collinear segments have no single crossing; the plain offset point already
        // joins a straight continuation.
        if (Math.abs(cross) < 1e-9) return new double[]{px, py};
        double qx = ex + n2[0] - px, qy = ey + n2[1] - py;
        // Solves p + t·d1 = e + n2 + s·d2 for t with 2D cross products: t = (q × d2) / (d1 × d2).
        double t = (qx * d2y - qy * d2x) / cross;
        return new double[]{px + t * d1x, py + t * d1y};
    }

    private static double[] normal(double x1, double y1, double x2, double y2, int side) {
        double len = Math.hypot(x2 - x1, y2 - y1);
        if (len == 0) return null;
        // Left-hand perpendicular (-dy, dx) scaled to DOUBLE_OFFSET; the segment (0,0) to (10,0)
        // with side 1 gives (0, 3).
        return new double[]{-(y2 - y1) / len * DOUBLE_OFFSET * side, (x2 - x1) / len * DOUBLE_OFFSET * side};
    }
}
