package de.cydalin.stammbaum.data.model.child;

/**
 * Which series value to show for numeric values.
 */
public enum SeriesValue {

	/** Measured quantity. */
	MEASURED_VALUE,

	/** Percentile. */
	PERCENTILE,

	/** Z-score. */
	Z_SCORE;
}
