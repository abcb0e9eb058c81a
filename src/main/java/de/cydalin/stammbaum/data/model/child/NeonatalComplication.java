/*
 * Lists NO plus seven complications that can be recorded for a newborn.
 */
package de.cydalin.stammbaum.data.model.child;

/**
 * Enum representing neonatal complications.
 */
public enum NeonatalComplication {
	NO,
	NEONATAL_INFECTION, PROLONGED_JAUNDICE, FEEDING_DIFFICULTY, RESPIRATORY_INSUFFICIENCY,
	CONGENITAL_HEART_DEFECT, ABNORMAL_MUSCLE_TONE, PROLONGED_HOSPITALIZATION
}
