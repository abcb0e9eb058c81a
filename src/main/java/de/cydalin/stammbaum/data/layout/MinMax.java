package de.cydalin.stammbaum.data.layout;

/**
 * Mutable range of a minimum and a maximum value.
 */
class MinMax {

    /**
     * Nothing enforces min being at most max; the two-argument constructor stores whatever it is
     * given.
     */
    private double min;
    private double max;

    /**
     * Starts as an empty range at a single point.
     */
    public MinMax(double depth) {
        this.min = depth;
        this.max = depth;
    }

    public MinMax(double min, double max) {
        this.min = min;
        this.max = max;
    }

    /** Translates both extremes by {@code tickness} in place. */
    public void shift(double tickness) {
        this.min += tickness;
        this.max += tickness;
    }

    /** Returns a new range spanning both {@code this} and {@code other}. */
    public MinMax merge(MinMax other) {
        // Leaves both inputs unchanged.
        return new MinMax(Math.min(this.min, other.min), Math.max(this.max, other.max));
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    @Override
    public String toString() {
        return "MinMax{min=" + min + ", max=" + max + '}';
    }
}
