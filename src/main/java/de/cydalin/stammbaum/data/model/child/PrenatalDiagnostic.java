package de.cydalin.stammbaum.data.model.child;

/**
 * Enum representing prenatal diagnostic procedures.
 */
public enum PrenatalDiagnostic {
	/**
	 * Prenatal procedures; the constant names are used as they stand.
	 */
	ETS, NIPT, CVS, AC
}
