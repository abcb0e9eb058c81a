package de.cydalin.stammbaum.data.model;

import de.cydalin.stammbaum.controller.I18n;

import java.util.Arrays;

/**
 * Füllmuster eines Personensymbols. Je Konstante gibt es das Bild
 * {@code /images/<name().toLowerCase()>.png}. Der Name beschreibt das Muster: Form (BOX = eckig,
 * CIRCLE = rund), Füllgrad in Prozent je Segment und die Winkel der gefüllten Segmente, z.B.
 * BOX_25_90 = ein Viertel, rechts oben; SCHRAFFIERT = schraffiert statt voll.
 */
public enum GradientPercent {
    BOX_0_0,
    BOX_100_0,
    BOX_25_0,
    BOX_25_90,
    BOX_25_180,
    BOX_25_270,
    BOX_25_0_90_180_270,
    BOX_25_0_90_180_270_SCHRAFFIERT,
    BOX_25_45_135_225_315,
    BOX_25_45_135_225_315_SCHRAFFIERT,
    CIRCLE_100_0;

    private static final String BOX = "BOX_";
    private static final String CIRCLE = "CIRCLE_";

    /**
     * Filled share of the symbol in percent: segment share times number of segments, at most 100.
     * BOX_0_0 gives 0, BOX_25_90 gives 25, BOX_25_0_90_180_270 gives 100.
     */
    public int getPercent() {
        // Example: BOX_25_0_90_180_270_SCHRAFFIERT splits into BOX, 25, 0, 90, 180, 270,
        // SCHRAFFIERT.
        String[] parts = name().split("_");
        int share = Integer.parseInt(parts[1]);
        // Only numeric parts after the share count as segments, so SCHRAFFIERT is not counted: 4
        // segments here.
        long segments = Arrays.stream(parts).skip(2).filter(p -> p.matches("\\d+")).count();
        // At least one segment is counted. 25 × 4 = 100, and BOX_100_0 gives 100 × 1; the result
        // is capped at 100.
        return (int) Math.min(100, share * Math.max(1, segments));
    }

    /**
     * The same pattern for the symbol of the given gender: the round variant for FEMALE where an
     * image exists, otherwise the square one.
     */
    public GradientPercent forGender(Gender gender) {
        // The suffix is everything after the shape prefix, e.g. "25_90" for BOX_25_90.
        String suffix = name().startsWith(CIRCLE) ? name().substring(CIRCLE.length()) : name().substring(BOX.length());
        String wanted = (Gender.FEMALE.equals(gender) ? CIRCLE : BOX) + suffix;
        // CIRCLE_100_0 is the only round pattern. FEMALE with BOX_25_90 falls back to BOX_25_90,
        // and MALE with CIRCLE_100_0 gets BOX_100_0; if neither exists, the pattern stays
        // unchanged.
        return Arrays.stream(values()).filter(v -> v.name().equals(wanted)).findFirst()
                .orElseGet(() -> Arrays.stream(values()).filter(v -> v.name().equals(BOX + suffix)).findFirst().orElse(this));
    }

    /** Name of the pattern image below /images/. */
    public String getImageName() {
        // Image file names follow the constant names, so renaming a constant requires renaming its
        // image.
        return name().toLowerCase() + ".png";
    }

    public String getDisplayText() {
        return I18n.translateEnumConstant(this);
    }
}
