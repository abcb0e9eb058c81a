package de.cydalin.stammbaum.data.model.child;

/**
 * Enum representing teratogen exposure during pregnancy.
 */
public enum Teratogen {
	/**
	 * NO is the value for no exposure.
	 */
	NO,
	INFECTION, MEDICATION, DRUGS, ALCOHOL, SMOKING, OTHER
}
