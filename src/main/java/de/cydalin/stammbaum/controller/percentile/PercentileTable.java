package de.cydalin.stammbaum.controller.percentile;

import de.cydalin.stammbaum.data.model.Gender;
import de.cydalin.stammbaum.data.model.child.MeasurementType;

/**
 * One table of a growth reference: for one gender and one measurement, the L, M and S values (or
 * M and SD) by age, ages ascending, in days. Values between two ages are interpolated linearly;
 * ages outside the table give no result.
 */
public final class PercentileTable {

    private final Gender gender;
    private final MeasurementType measurement;
    /**
     * All arrays have the same length and are indexed together. ageDays is strictly ascending,
     * because the loader sorts the rows and rejects repeated ages.
     */
    private final double[] ageDays;
    private final double[] l;
    private final double[] m;
    /** S (coefficient of variation) for LMS tables, SD for tables without L and S. */
    private final double[] spread;
    private final boolean lms;

    PercentileTable(Gender gender, MeasurementType measurement, double[] ageDays,
                    double[] l, double[] m, double[] spread, boolean lms) {
        this.gender = gender;
        this.measurement = measurement;
        this.ageDays = ageDays;
        this.l = l;
        this.m = m;
        this.spread = spread;
        this.lms = lms;
    }

    Gender getGender() {
        return gender;
    }

    MeasurementType getMeasurement() {
        return measurement;
    }

    /** Number of age rows. */
    int size() {
        return ageDays.length;
    }

    /** Percentile and z-score of {@code value} at the age. */
    PercentileResult lookup(double age, double value) {
        double[] lmsAt = at(age);
        // An LMS table needs a positive value for the power and logarithm of value / M. An SD
        // table accepts any value.
        if (lmsAt == null || Double.isNaN(value) || (lms && value <= 0)) {
            return PercentileResult.NONE;
        }
        double lAt = lmsAt[0], mAt = lmsAt[1], sAt = lmsAt[2];
        double z;
        if (!lms) {
            z = (value - mAt) / sAt;
        } else if (Math.abs(lAt) < 1e-9) {
            z = Math.log(value / mAt) / sAt;
        } else {
            // Example: L = 1, M = 50, S = 0.04, value 52 gives (1.04 - 1) / 0.04 = 1, so z = 1,
            // about percentile 84.1.
            z = (Math.pow(value / mAt, lAt) - 1) / (lAt * sAt);
        }
        return PercentileResult.ofZScore(z);
    }

    /** The measurement that lies on the given percentile (0..100) at the age; NaN outside the table. */
    double valueAt(double age, double percentile) {
        double[] lmsAt = at(age);
        if (lmsAt == null) {
            return Double.NaN;
        }
        double z = PercentileResult.Normal.inverseCdf(percentile / 100.0);
        double lAt = lmsAt[0], mAt = lmsAt[1], sAt = lmsAt[2];
        if (!lms) {
            return mAt + z * sAt;
        }
        if (Math.abs(lAt) < 1e-9) {
            return mAt * Math.exp(sAt * z);
        }
        // For a base of zero or below, no real power with exponent 1 / L exists, so such extreme
        // percentiles give NaN.
        double base = 1 + lAt * sAt * z;
        return base <= 0 ? Double.NaN : mAt * Math.pow(base, 1 / lAt);
    }

    /** Interpolated {L, M, S}, or null when the age lies outside the table. */
    private double[] at(double age) {
        // Ages before the first row or after the last are not extrapolated.
        if (Double.isNaN(age) || ageDays.length == 0 || age < ageDays[0] || age > ageDays[ageDays.length - 1]) {
            return null;
        }
        int hi = 0;
        // The loop stays in bounds because age is at most the last age. It stops at hi, the first
        // row at or above age.
        while (ageDays[hi] < age) {
            hi++;
        }
        // hi == 0 here only when age equals the first age.
        if (ageDays[hi] == age || hi == 0) {
            return new double[]{l[hi], m[hi], spread[hi]};
        }
        int lo = hi - 1;
        // Example: rows at days 30 and 60 and age 40 give f = 1/3, so each value lies a third of
        // the way from row lo to row hi.
        double f = (age - ageDays[lo]) / (ageDays[hi] - ageDays[lo]);
        return new double[]{
                l[lo] + f * (l[hi] - l[lo]),
                m[lo] + f * (m[hi] - m[lo]),
                spread[lo] + f * (spread[hi] - spread[lo])};
    }
}
