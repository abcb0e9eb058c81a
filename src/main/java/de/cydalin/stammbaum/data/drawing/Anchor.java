package de.cydalin.stammbaum.data.drawing;

/**
 * Point of a visual node that image and text offsets are measured from.
 */
public enum Anchor {
    /** The centre of the node. */
    CENTER,
    /** The middle of the node's lower edge. */
    BOTTOM
}
