package de.cydalin.stammbaum.gui.fx.interactions;

import de.cydalin.stammbaum.data.model.Gender;
import de.cydalin.stammbaum.data.model.GradientPercent;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javafx.scene.input.KeyCode;

/**
 * Digit keys as fill-pattern shortcuts: 0 is the empty symbol, 1 the filled one, 2 to 9 the
 * partial patterns in the order GradientPercent declares them. Digits of the main row and of the
 * number pad count alike. The square variants are returned; callers adapt them to the gender.
 */
public final class GradientShortcuts {

    /** The square patterns in declaration order; the digit is the index. */
    private static final List<GradientPercent> PATTERNS = Arrays.stream(GradientPercent.values())
            .filter(g -> g.forGender(Gender.MALE) == g)
            .limit(10)
            .toList();

    private GradientShortcuts() {}

    /**
     * Returns the pattern for a digit key of either the main row or the number pad, and empty for
     * null, for non-digit keys, and for a digit that has no pattern.
     */
    public static Optional<GradientPercent> forKey(KeyCode key) {
        if (key == null) return Optional.empty();
        int digit = switch (key) {
            case DIGIT0, NUMPAD0 -> 0;
            case DIGIT1, NUMPAD1 -> 1;
            case DIGIT2, NUMPAD2 -> 2;
            case DIGIT3, NUMPAD3 -> 3;
            case DIGIT4, NUMPAD4 -> 4;
            case DIGIT5, NUMPAD5 -> 5;
            case DIGIT6, NUMPAD6 -> 6;
            case DIGIT7, NUMPAD7 -> 7;
            case DIGIT8, NUMPAD8 -> 8;
            case DIGIT9, NUMPAD9 -> 9;
            default -> -1;
        };
        if (digit < 0) return Optional.empty();
        // The list can hold fewer than ten patterns, so a digit past its end gives empty rather
        // than an out-of-range exception.
        return digit < PATTERNS.size() ? Optional.of(PATTERNS.get(digit)) : Optional.empty();
    }
}
