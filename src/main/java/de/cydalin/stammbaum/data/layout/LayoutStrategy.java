package de.cydalin.stammbaum.data.layout;

import de.cydalin.stammbaum.data.drawing.VisualNode;
import de.cydalin.stammbaum.data.model.Person;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Strategy interface for laying out the nodes of the family tree.
 */
public interface LayoutStrategy {

    /** Computes the offsets per generation for all nodes reachable from {@code root}. */
    Map<Integer, NodeOffsets> computeOffsets(Person root);

    /**
     * Returns a double computed from the person, its visual node and y.
     */
    double placeNode(Person person, VisualNode node, double y);

    /** Computes the initial shift used for the subtree of {@code root}. */
    double computeRootShift(Person root, Map<Integer, NodeOffsets> offsets);

    /** Comparator used to order the nodes. */
    Comparator<Person> nodeOrder();

    /** Returns the root nodes for the layout computation. */
    List<Person> rootNodes();

    /** Returns whether the layout is symmetric; {@code false} by default. */
    default boolean isSymmetric() {
        // Implementations that lay out symmetrically override this.
        return false;
    }

    /** Applies layout options; does nothing by default. */
    default void applyOptions(LayoutOptions options) { }
}
