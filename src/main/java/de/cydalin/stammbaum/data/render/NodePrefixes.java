package de.cydalin.stammbaum.data.render;

/*
 * Id prefixes of the nodes created to visualize the document.
 */
public class NodePrefixes {
	public static final String rootIdPrefix = "opma";
	/**
	 * Base length in drawing units; every spacing below is a multiple of it, so changing it
	 * rescales all three.
	 */
	public static double baseUnit = 20.571;

	public static double spacingSmall = 8.75 * baseUnit;
	/**
	 * Equal to spacingSmall (8.75 × 20.571 ≈ 180.0); spacingLarge is 10 × 20.571 = 205.71.
	 */
	public static double spacingMedium = 8.75 * baseUnit;
	public static double spacingLarge = 10 * baseUnit;

	public static String topPrefix = "TOP_";
	public static String groupPrefix = "GROUP_";
	/**
	 * Unlike the other prefixes this one has no trailing underscore, so ids built from it join the
	 * rest directly.
	 */
	public static String jumpPrefix = "JUMP";
	public static String multiplePrefix = "MULTIPLE_";
	public static String distancePrefix = "DISTANCE_";
	public static String progenyStatusPrefix = "PROGENYSTATUS_";
	public static String diagonalPrefix = "DIAGONAL_";
	public static String bloodPrefix = "BLOOD_";
	public static String duplicatePrefix = "DUPLICATE_";
	public static String partnerPrefix = "PARTNER_";

	/** Prefixes of the helper nodes EdgeRouter inserts where a line bends around persons. */
	public static final String BEND_PREFIX = "BEND_";
	public static final String LEVEL_PREFIX = "LEVEL_";
	public static final String MIDDLE_PREFIX = "MIDDLE_";
	/**
	 * Width of a line lane beside a person; half of it must clear half a person symbol (25 units),
	 * so a line passing at LANE_WIDTH / 2 never crosses the symbol.
	 */
	public static double LANE_WIDTH = 3 * baseUnit;
	/** Vertical distance between two generations. */
	public static double ROW_SPACING = 12 * baseUnit;

	/**
	 * Id of the node between two partners. The ids are sorted, so both partners name the same
	 * node: pairId("7", "3") is "PARTNER_3,7".
	 */
	public static String pairId(String idA, String idB) {
		return idA.compareTo(idB) <= 0 ? partnerPrefix + idA + "," + idB : partnerPrefix + idB + "," + idA;
	}
}
