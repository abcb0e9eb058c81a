package de.cydalin.stammbaum.data.model.child;

import java.util.List;

/**
 * A chronological series of values of one measurement (measured value, percentile or z-score).
 * Positions are 1-based: position 1 is the first (oldest) value; a position of 0 or below counts
 * from the end, so 0 is the latest value and -1 the one before it.
 */
public class MeasurementSeries {

    private final List<Double> values;

    public MeasurementSeries(List<Double> values) {
        // List.copyOf rejects a null list or null elements, and later changes to the caller's list
        // do not show here.
        this.values = List.copyOf(values);
    }

    public int count() {
        return values.size();
    }

    /** The value at the position, or null outside the series. */
    public Double valueAt(int position) {
        int index = toIndex(position);
        return index < 0 || index >= values.size() ? null : values.get(index);
    }

    /**
     * Change from the previous value to the value at the position (value minus predecessor), or
     * null when either does not exist.
     */
    public Double changeAt(int position) {
        int index = toIndex(position);
        // Index 0 has no predecessor, so the first value never has a change.
        if (index < 1 || index >= values.size()) {
            return null;
        }
        return values.get(index) - values.get(index - 1);
    }

    /** Smallest value, or null for an empty series. */
    public Double min() {
        return values.stream().min(Double::compare).orElse(null);
    }

    /** Largest value, or null for an empty series. */
    public Double max() {
        // Double.compare ranks NaN above every number, so a NaN in the series is returned here and
        // never by min.
        return values.stream().max(Double::compare).orElse(null);
    }

    /** Number of steps from one value to the next that rise, by at least the given amount. */
    public int stepsUp(double increase) {
        int steps = 0;
        for (int i = 1; i < values.size(); i++) {
            double rise = values.get(i) - values.get(i - 1);
            // rise > 0 keeps a zero or negative threshold from counting flat or falling steps.
            if (rise > 0 && rise >= increase) {
                steps++;
            }
        }
        return steps;
    }

    /** Number of steps from one value to the next that fall, by at least the given amount. */
    public int stepsDown(double decrease) {
        int steps = 0;
        for (int i = 1; i < values.size(); i++) {
            double fall = values.get(i - 1) - values.get(i);
            if (fall > 0 && fall >= decrease) {
                steps++;
            }
        }
        return steps;
    }

    private int toIndex(int position) {
        // For 3 values: position 1 gives index 0, position 0 gives 2, position -1 gives 1, and
        // position -3 gives -1, which callers treat as outside.
        return position > 0 ? position - 1 : values.size() - 1 + position;
    }
}
