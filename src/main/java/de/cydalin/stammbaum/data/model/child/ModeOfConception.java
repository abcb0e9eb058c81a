package de.cydalin.stammbaum.data.model.child;

/**
 * Enum representing the mode of conception for a child.
 */
public enum ModeOfConception {
	/**
	 * NA is the unset value.
	 */
	NA,
	SPONTANEOUS, INSEMINATION, IVF, ICSI
}
