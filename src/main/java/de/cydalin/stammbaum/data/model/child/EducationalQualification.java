/*
 * Lists the educational qualifications a person can hold, from none up to a university degree.
 */
package de.cydalin.stammbaum.data.model.child;

/**
 * Enum representing educational qualifications.
 */
public enum EducationalQualification {
	NONE, LOWER_SECONDARY, INTERMEDIATE_SECONDARY, UPPER_SECONDARY, UNIVERSITY_DEGREE
}
