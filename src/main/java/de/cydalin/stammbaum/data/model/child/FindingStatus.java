package de.cydalin.stammbaum.data.model.child;

/**
 * Generic status for examinations and tests.
 */
public enum FindingStatus {
	/** Examination not performed / no specific result yet. */
	NO,
	/** Normal finding. */
	NORMAL,
	/** Abnormal finding. */
	ABNORMAL
}
