package de.cydalin.stammbaum.data.model.child;

/**
 * Enum representing preschool attendance type.
 */
public enum PreschoolSetting {
	/**
	 * NA is the unset value.
	 */
	NA,
	REGULAR, INCLUSION
}
