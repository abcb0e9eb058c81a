package de.cydalin.stammbaum.gui.fx.pane.child;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;

/**
 * Horizontal scale from percentile 0 to 100 with a marker at the child's percentile and the
 * numbers beside it. The zones below P3 and above P97 are red, P3 to P10 and P90 to P97 orange,
 * the rest green. Negative values ({@code setValues(-1, -1)}) mean "no result": the marker is
 * hidden and a dash is shown.
 */
public class PercentileBar extends HBox {

	/**
	 * ZONE_LIMITS has one entry more than ZONE_COLORS: zone i runs from limit i to limit i + 1.
	 * For example, at a width of 200 the orange zone 1 spans x = 6 to x = 20.
	 */
	private static final double[] ZONE_LIMITS = { 0, 3, 10, 90, 97, 100 };
	private static final Color[] ZONE_COLORS = { Color.web("#e57373"), Color.web("#ffb74d"), Color.web("#81c784"),
			Color.web("#ffb74d"), Color.web("#e57373") };
	private static final double BAR_HEIGHT = 10;

	private final Pane scale = new Pane();
	private final Line marker = new Line();
	private final Label text = new Label("\u2013");
	private double percentile = -1;

	public PercentileBar() {
		super(10);
		setAlignment(Pos.CENTER_LEFT);
		scale.setMinWidth(100);
		scale.setPrefHeight(BAR_HEIGHT + 6);
		scale.setMinHeight(BAR_HEIGHT + 6);
		HBox.setHgrow(scale, Priority.ALWAYS);
		marker.setStrokeWidth(3);
		marker.setStroke(Color.BLACK);
		text.setMinWidth(150);
		// The zones are in absolute pixels, so every change of width rebuilds them.
		scale.widthProperty().addListener((obs, o, n) -> layoutScale());
		getChildren().addAll(scale, text);
		layoutScale();
	}

	/**
	 * Shows a percentile (0..100) with its z-score; a negative percentile clears the display.
	 */
	public void setValues(double percentile, double zScore) {
		this.percentile = percentile;
		// NaN counts as "no result" as well as any negative value.
		if (percentile < 0 || Double.isNaN(percentile)) {
			text.setText("\u2013");
		} else {
			text.setText(String.format("P. %.1f | z. %+.2f", percentile, zScore));
		}
		layoutScale();
	}

	private void layoutScale() {
		// Before the first layout pass the width is still 0, so the minimum width of 100 is used
		// instead.
		double width = Math.max(scale.getWidth(), scale.getMinWidth());
		// All shapes are removed and added again on each call; the marker is added only when there
		// is a valid percentile.
		scale.getChildren().clear();
		for (int i = 0; i < ZONE_COLORS.length; i++) {
			double x = width * ZONE_LIMITS[i] / 100;
			Rectangle zone = new Rectangle(x, 3, width * (ZONE_LIMITS[i + 1] - ZONE_LIMITS[i]) / 100, BAR_HEIGHT);
			zone.setFill(ZONE_COLORS[i]);
			scale.getChildren().add(zone);
		}
		if (percentile >= 0 && !Double.isNaN(percentile)) {
			// A percentile above 100 is pinned to the right edge.
			double x = width * Math.min(percentile, 100) / 100;
			marker.setStartX(x);
			marker.setEndX(x);
			marker.setStartY(0);
			marker.setEndY(BAR_HEIGHT + 6);
			scale.getChildren().add(marker);
		}
	}
}
