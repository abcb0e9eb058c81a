/*
 * Drives LogicCheckController on two modules, each of which suppresses the other. It checks that
 * the check button gets a style containing #d35400 for the cycle, and that the style returns to
 * empty once one suppression is removed. Each check is started on the FX thread, and the button
 * style is then polled until it reaches the expected state.
 */
package de.cydalin.stammbaum.brickbuilder.ui.editor;

import static de.cydalin.stammbaum.FxTestSupport.onFx;
import static de.cydalin.stammbaum.FxTestSupport.startToolkit;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydalin.stammbaum.brickbuilder.TextModule;

import java.util.function.Predicate;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 80: a suppression cycle marks the check button, and mending it clears the mark. */
class LogicCheckControllerTest {

    @BeforeAll
    static void startFx() {
        startToolkit();
    }

    /** Runs the check and waits (the search runs on its own thread) until the style settles. */
    private static String checkedStyle(final LogicCheckController check, final Button button,
                                       final Predicate<String> expected) throws Exception {
        // runCheck is called on the FX thread, but the result arrives later. The style is read
        // every 50 ms for up to ten seconds until expected accepts it. The last style read is
        // returned even after the deadline, so a timeout shows up as a failed assertion.
        onFx(() -> {
            check.runCheck();
            return null;
        });
        long end = System.currentTimeMillis() + 10_000;
        String style = onFx(button::getStyle);
        while (!expected.test(style) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            style = onFx(button::getStyle);
        }
        return style;
    }

    @Test
    void aSuppressionCycleMarksTheButton() throws Exception {
        TextModule a = new TextModule(1);
        TextModule b = new TextModule(2);
        // Module 1 suppresses 2 and module 2 suppresses 1, which is the smallest possible cycle.
        a.getSuppressedIds().add(2);
        b.getSuppressedIds().add(1);
        ObservableList<TextModule> modules = FXCollections.observableArrayList(a, b);
        Button button = new Button();
        LogicCheckController check = new LogicCheckController(modules, button, null);

        assertTrue(checkedStyle(check, button, s -> !s.isEmpty()).contains("#d35400"));

        // Clearing b's suppressions breaks the 1 → 2 → 1 loop, so the next check must reset the
        // style to the empty string.
        b.getSuppressedIds().clear();
        assertEquals("", checkedStyle(check, button, String::isEmpty));
    }
}
