package de.cydalin.stammbaum.data.model.child;

/**
 * Enum representing complications during pregnancy.
 */
public enum Complications {
	/**
	 * NO is the value for no complication.
	 */
	NO,
	HEMORRHAGE, GESTATIONAL_DIABETES, PRETERM_LABOR, OLIGOHYDRAMNIOS, POLYHYDRAMNIOS, ABNORMAL_FETAL_MOVEMENTS, ABNORMAL_CTG, OTHER
}
