package de.cydalin.stammbaum.data.model.child;

/**
 * Enum representing development milestones.
 */
public enum DevelopmentMilestones {
	/** Responds to address. */
	RESPONSE_TO_ADDRESS,
	/** Sits independently. */
	SITTING_INDEPENDENTLY,
	/** Pincer grasp (thumb–index). */
	PINCER_GRASP,
	/** Achieves any locomotion (crawling, cruising, walking). */
	ANY_LOCOMOTION,
	/** First recognizable word. */
	FIRST_WORD,
	/** Walks independently. */
	WALKING;

	// Upper bound of the age scale in months.
	public static final int MAX_AGE_MONTHS = 72;
}
