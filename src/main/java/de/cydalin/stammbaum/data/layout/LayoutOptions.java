package de.cydalin.stammbaum.data.layout;

import de.cydalin.stammbaum.data.model.PosAlgo;

/**
 * Choices a layout strategy takes from the settings: the positioning procedure.
 * CHILDREN_FIRST centres couples above their children, PARTNER_FIRST centres children below the
 * couple; FREESTYLE keeps every stored position, which the tree builder applies after the layout.
 */
public record LayoutOptions(PosAlgo algorithm) {
}
