package de.cydalin.stammbaum.controller.percentile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydalin.stammbaum.data.model.Gender;
import de.cydalin.stammbaum.data.model.child.MeasurementType;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Percentile lookups on the reference set shipped with the program. */
class PercentileServiceTest {

    @TempDir
    Path folder;

    /**
     * Installs the bundled reference files into the temp folder and loads them; load errors fail
     * the test with the report as message. The first entry for the usage is used.
     */
    private PercentileService shipped(ReferenceUsage usage) throws Exception {
        ReferenceSourceLoader.installBundled(folder);
        ReferenceSourceLoader.LoadResult result = ReferenceSourceLoader.load(folder);
        assertFalse(result.hasErrors(), result.getReport());
        return new PercentileService(PercentileService.entriesFor(result, usage).getFirst());
    }

    @Test
    void growthLookupOnShippedReference() throws Exception {
        PercentileService growth = shipped(ReferenceUsage.GROWTH);
        // Ages are given in days.
        int oneYear = 365;
        // the median of the table is the 50th percentile, z = 0
        double median = growth.valueFor(Gender.MALE, MeasurementType.HEIGHT, oneYear, 50);
        PercentileResult atMedian = growth.percentileFor(Gender.MALE, MeasurementType.HEIGHT, oneYear, median);
        assertEquals(50.0, atMedian.percentile(), 0.01);
        assertEquals(0.0, atMedian.zScore(), 0.001);
        // LMS: a value on the 97th percentile curve comes back as P97 (z = 1.88)
        double p97 = growth.valueFor(Gender.FEMALE, MeasurementType.WEIGHT, 200, 97);
        PercentileResult heavy = growth.percentileFor(Gender.FEMALE, MeasurementType.WEIGHT, 200, p97);
        assertEquals(97.0, heavy.percentile(), 0.05);
        assertEquals(1.881, heavy.zScore(), 0.005);
        // a taller child lies higher; an age outside the table and a diverse gender give no result
        assertTrue(growth.percentileFor(Gender.MALE, MeasurementType.HEIGHT, oneYear, median + 3).percentile() > 80);
        // 20 × 365 = 7300 days lies beyond the table, and DIVERSE has no table; both give NaN, not
        // an exception.
        assertTrue(Double.isNaN(growth.percentileFor(Gender.MALE, MeasurementType.HEIGHT, 20 * 365, 150).percentile()));
        assertTrue(Double.isNaN(growth.percentileFor(Gender.DIVERSE, MeasurementType.HEIGHT, oneYear, median).percentile()));
    }

    @Test
    void birthLookupUsesGestationalAge() throws Exception {
        PercentileService birth = shipped(ReferenceUsage.BIRTH);
        // 40 weeks = 280 days; the birth table is indexed by gestational age in days.
        int term = 40 * 7;
        double median = birth.valueFor(Gender.FEMALE, MeasurementType.WEIGHT, term, 50);
        assertTrue(median > 3000 && median < 3800, "birth weight in grams: " + median);
        // the same weight is heavier for a preterm child
        assertTrue(birth.percentileFor(Gender.FEMALE, MeasurementType.WEIGHT, 34 * 7, median).percentile() > 97);
    }
}
