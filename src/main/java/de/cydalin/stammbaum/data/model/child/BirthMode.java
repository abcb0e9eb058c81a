package de.cydalin.stammbaum.data.model.child;

/**
 * Enum representing the possible birth modes for a child.
 */
public enum BirthMode {
	/**
	 * NA is the unset value.
	 */
	NA,
	SPONTANEOUS_VAGINAL, INDUCED, CESAREAN_SECTION, FORCEPS_DELIVERY, VACUUM_EXTRACTION
}
