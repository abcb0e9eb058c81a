package de.cydalin.stammbaum.brickbuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 80: suppression cycles between text modules are found. */
class CycleFinderTest {

    @Test
    void findsASuppressionCycleAndNoneInAChain() {
        TextModule a = new TextModule(1);
        TextModule b = new TextModule(2);
        TextModule c = new TextModule(3);
        // a suppresses b (id 2) and b suppresses c (id 3). That is a chain a→b→c with no cycle.
        a.getSuppressedIds().add(2);
        b.getSuppressedIds().add(3);
        assertTrue(CycleFinder.findCycles(List.of(a, b, c)).isEmpty());

        // c suppressing a (id 1) closes the cycle a→b→c→a.
        c.getSuppressedIds().add(1);
        List<List<TextModule>> cycles = CycleFinder.findCycles(List.of(a, b, c));
        assertFalse(cycles.isEmpty());
        assertTrue(cycles.get(0).containsAll(List.of(a, b, c)), cycles.toString());

        // b and c suppress each other: one cycle, also with a as lead-in, and a is no member
        c.getSuppressedIds().set(0, 2);
        assertEquals(1, CycleFinder.findCycles(List.of(b, c)).size());
        assertEquals(List.of(List.of(b, c, b)), CycleFinder.findCycles(List.of(a, b, c)));
    }
}
