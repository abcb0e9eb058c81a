package de.cydalin.stammbaum.data.drawing;

import de.cydalin.stammbaum.data.render.NodePrefixes;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

/**
 * Snaps the x of a dragged person: onto the x of another person (a vertical guide is shown there),
 * onto the jump line, or to the standard spacing beside a person of the same row.
 */
public final class SnapCalculator {

    /** Snapping reaches this far, in drawing units. */
    static final double SNAP_DISTANCE = NodePrefixes.baseUnit / 2;

    private SnapCalculator() {}

    /** The snapped x and, when it lines up with something, the x of the guide to show. */
    public static final class SnapResult {
        private final double x;
        private final Optional<Double> line;

        SnapResult(double x, Optional<Double> line) {
            this.x = x;
            this.line = line;
        }

        public double getX() { return x; }

        public Optional<Double> getLine() { return line; }
    }

    /**
     * @param x          wanted x of the pressed node
     * @param pressed    the node under the cursor
     * @param dragged    every node moving with it; these are no targets
     * @param nodes      all nodes of the drawing
     * @param excludeIds ids that are no targets (the moved person's partners)
     * @param jumpLineX  x of the jump line, if one is shown
     */
    public static SnapResult snapTo(double x, VisualNode pressed, Set<VisualNode> dragged, Collection<VisualNode> nodes,
                                    Set<String> excludeIds, Optional<Double> jumpLineX) {
        double bestX = x;
        Double bestLine = null;
        // Only targets strictly closer than the snap distance count, so with nothing in reach x is
        // returned unchanged.
        double bestDistance = SNAP_DISTANCE;
        // The jump line is checked first. Because all comparisons are strict, a person at exactly
        // the same distance does not take over.
        if (jumpLineX.isPresent() && Math.abs(jumpLineX.get() - x) < bestDistance) {
            bestDistance = Math.abs(jumpLineX.get() - x);
            bestX = jumpLineX.get();
            bestLine = bestX;
        }
        for (VisualNode other : nodes) {
            if (other == pressed || dragged.contains(other) || excludeIds.contains(other.getId())) continue;
            // Only persons and their copies are snap targets. Line and jump nodes are ignored.
            if (other.getType() != VisualNode.NodeType.PERSON && other.getType() != VisualNode.NodeType.PERSON_COPY) continue;
            // Same x as any person: a vertical guide marks the alignment.
            double d = Math.abs(other.getX() - x);
            if (d < bestDistance) {
                bestDistance = d;
                bestX = other.getX();
                bestLine = bestX;
            }
            // Standard spacing beside a person of the same row; no guide.
            if (Math.abs(other.getY() - pressed.getY()) < 1) {
                // One candidate on each side at the large spacing. The nearer one wins, and no
                // guide is shown for it.
                for (double candidate : new double[]{other.getX() - NodePrefixes.spacingLarge, other.getX() + NodePrefixes.spacingLarge}) {
                    if (Math.abs(candidate - x) < bestDistance) {
                        bestDistance = Math.abs(candidate - x);
                        bestX = candidate;
                        bestLine = null;
                    }
                }
            }
        }
        return new SnapResult(bestX, Optional.ofNullable(bestLine));
    }
}
