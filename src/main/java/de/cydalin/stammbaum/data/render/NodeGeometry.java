package de.cydalin.stammbaum.data.render;

import de.cydalin.stammbaum.data.drawing.Drawing;
import de.cydalin.stammbaum.data.drawing.VisualNode;

import java.awt.geom.Point2D;

public class NodeGeometry {

    /**
     * Center of a line between two nodes.
     */
    public static Point2D.Double midpoint(VisualNode first, VisualNode second) {
        // The result is the point halfway between the two node positions, for example (0,0) and
        // (10,4) give (5,2).
        double ax = first.getX(), ay = first.getY();
        double bx = second.getX(), by = second.getY();
        return new Point2D.Double(
                ax + 0.5 * (bx - ax),
                ay + 0.5 * (by - ay));
    }

    /**
     * Creates a BINDING-type node at the given position and registers it in the drawing.
     */
    public static VisualNode createBindingNode(Point2D.Double position, String id, Drawing drawing) {
        // The node is added to the drawing as well as returned, so callers must not add it a
        // second time.
        VisualNode node = new VisualNode(id, VisualNode.NodeType.BINDING, position.getX(), position.getY());
        drawing.addNode(node);
        return node;
    }
}
