/*
 * Checks the index rules on one four-value series. valueAt counts from 1 at the start, 0 means the
 * last value, a negative counts back from the last, and an index out of range gives null.
 * changeAt(n) is value n minus value n-1, so changeAt(4) = 60 - 54 = 6, and changeAt(1) has no
 * predecessor.
 */
package de.cydalin.stammbaum.data.model.child;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Statistics over a measurement series (child development text modules). */
class MeasurementSeriesTest {

    @Test
    void positionsChangesAndSteps() {
        MeasurementSeries series = new MeasurementSeries(List.of(50.0, 55.0, 54.0, 60.0));
        assertEquals(4, series.count());
        assertEquals(50.0, series.valueAt(1));
        assertEquals(60.0, series.valueAt(0));
        assertEquals(54.0, series.valueAt(-1));
        assertNull(series.valueAt(5));
        assertEquals(6.0, series.changeAt(4));
        assertNull(series.changeAt(1));
        // A rise counts when it is at least the threshold: 50→55 and 54→60 pass 1.0, only 54→60
        // passes 6.0, and 55→54 is the single drop of at least 0.5.
        assertEquals(2, series.stepsUp(1.0));
        assertEquals(1, series.stepsUp(6.0));
        assertEquals(1, series.stepsDown(0.5));
        assertEquals(50.0, series.min());
        assertEquals(60.0, series.max());
        assertNull(new MeasurementSeries(List.of()).min());
    }
}
