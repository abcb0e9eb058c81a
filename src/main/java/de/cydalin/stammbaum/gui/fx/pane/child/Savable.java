/*
 * One callback; the form tabs implement it by saving their controls.
 */
package de.cydalin.stammbaum.gui.fx.pane.child;

public interface Savable {
	void refreshSummary();
}
