package de.cydalin.stammbaum.data.model.child;

/**
 * Enum representing types of body measurements.
 */
public enum MeasurementType {
	/**
	 * Four measurement kinds, including BMI as its own kind.
	 */
	WEIGHT, HEIGHT, HEAD_CIRCUMFERENCE, BMI
}
