/*
 * Checks the key-to-pattern table behind GradientShortcuts.forKey: each digit on the main row and
 * on the number pad selects one of ten distinct BOX_ patterns, and any other key yields an empty
 * Optional.
 */
package de.cydalin.stammbaum.gui.fx.interactions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydalin.stammbaum.data.model.GradientPercent;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.Test;

class GradientShortcutsTest {

    @Test
    void digitKeysSelectTenDistinctSquarePatterns() {
        assertEquals(Optional.of(GradientPercent.BOX_0_0), GradientShortcuts.forKey(KeyCode.DIGIT0));
        assertEquals(Optional.of(GradientPercent.BOX_100_0), GradientShortcuts.forKey(KeyCode.DIGIT1));
        assertEquals(Optional.of(GradientPercent.BOX_25_0), GradientShortcuts.forKey(KeyCode.DIGIT2));
        // Collecting the patterns in a set shows that no two digits share one: ten keys must give
        // ten set entries.
        Set<GradientPercent> patterns = new HashSet<>();
        KeyCode[] row = {KeyCode.DIGIT0, KeyCode.DIGIT1, KeyCode.DIGIT2, KeyCode.DIGIT3, KeyCode.DIGIT4,
                KeyCode.DIGIT5, KeyCode.DIGIT6, KeyCode.DIGIT7, KeyCode.DIGIT8, KeyCode.DIGIT9};
        KeyCode[] pad = {KeyCode.NUMPAD0, KeyCode.NUMPAD1, KeyCode.NUMPAD2, KeyCode.NUMPAD3, KeyCode.NUMPAD4,
                KeyCode.NUMPAD5, KeyCode.NUMPAD6, KeyCode.NUMPAD7, KeyCode.NUMPAD8, KeyCode.NUMPAD9};
        // Index d picks the same digit from both arrays; orElseThrow fails the test for any
        // unmapped row digit.
        for (int digit = 0; digit < 10; digit++) {
            GradientPercent pattern = GradientShortcuts.forKey(row[digit]).orElseThrow();
            // The number pad gives the same pattern as the digit row.
            assertEquals(Optional.of(pattern), GradientShortcuts.forKey(pad[digit]));
            assertTrue(pattern.name().startsWith("BOX_"), pattern::name);
            patterns.add(pattern);
        }
        assertEquals(10, patterns.size());
    }

    @Test
    void otherKeysSelectNothing() {
        // A letter, Enter, a function key and Space stand for non-digit keys; the key name labels
        // any failure.
        for (KeyCode key : new KeyCode[]{KeyCode.A, KeyCode.ENTER, KeyCode.F1, KeyCode.SPACE}) {
            assertTrue(GradientShortcuts.forKey(key).isEmpty(), key::name);
        }
    }
}
