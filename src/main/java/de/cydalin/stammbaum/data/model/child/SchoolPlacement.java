package de.cydalin.stammbaum.data.model.child;

/**
 * Enum representing school placement type.
 */
public enum SchoolPlacement {
	/**
	 * NA is the unset value.
	 */
	NA,
	REGULAR_MAINSTREAM, INCLUSION_SUPPORT, SPECIAL_EDUCATION
}
