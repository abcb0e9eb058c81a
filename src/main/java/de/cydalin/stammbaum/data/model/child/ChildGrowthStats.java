/*
 * Exposes statistics over a child's measurement series as annotated methods. Each method looks up
 * the series for the given measurement type and series value in the wrapped history, then returns
 * one figure from that series. The only state is the history reference, and nothing is cached, so
 * every call repeats the lookup. The @LexiconDoc annotations attach label and help keys to each
 * method and name its parameters in declaration order.
 */
package de.cydalin.stammbaum.data.model.child;

import de.cydalin.stammbaum.brickbuilder.LexiconDoc;

/**
 * Statistics over the measurement series of a {@link ChildMedicalHistory},
 * exposed through annotated methods.
 */
public class ChildGrowthStats {

    /**
     * History that every method queries. It is set once by the constructor and is not null-checked
     * here.
     */
    private final ChildMedicalHistory history;

    public ChildGrowthStats(ChildMedicalHistory history) {
        this.history = history;
    }

    /**
     * allowedValues names the parameters in order, and excludedValues gives their Java types in
     * the same order.
     */
    @LexiconDoc(
        key = "label.bio.series_count",
        help = "label.bio.series_count.description",
        allowedValues = { "MeasurementType", "SeriesValue" },
        excludedValues = { MeasurementType.class, SeriesValue.class },
        synonyms = { "label.dev.title", "label.view.tab_physical" })
    public int seriesCount(MeasurementType type, SeriesValue value) {
        // Counting is left to the series, so the result for a type/value pair with no entries
        // depends on what measurementSeries returns.
        return history.measurementSeries(type, value).count();
    }

    /**
     * The int position parameter is listed as Integer.class in excludedValues.
     */
    @LexiconDoc(
        key = "label.bio.series_value",
        help = "label.bio.series_value.description",
        allowedValues = { "MeasurementType", "SeriesValue", "Position" },
        excludedValues = { MeasurementType.class, SeriesValue.class, Integer.class },
        synonyms = { "label.dev.title", "label.view.tab_physical" })
    public Double seriesValueAt(MeasurementType type, SeriesValue value, int position) {
        // Position indexing and out-of-range handling are left to the series' valueAt.
        return history.measurementSeries(type, value).valueAt(position);
    }

    /**
     * "Threshold" in allowedValues names the increase argument, which is passed straight through
     * to the series.
     */
    @LexiconDoc(
        key = "label.bio.series_steps_up",
        help = "label.bio.series_steps_up.description",
        allowedValues = { "MeasurementType", "SeriesValue", "Threshold" },
        excludedValues = { MeasurementType.class, SeriesValue.class, Double.class },
        synonyms = { "label.dev.title", "label.view.tab_physical" })
    public int stepsUp(MeasurementType type, SeriesValue value, double increase) {
        // The threshold semantics belong to the series' stepsUp, and stepsDown below mirrors it
        // with a decrease.
        return history.measurementSeries(type, value).stepsUp(increase);
    }

    @LexiconDoc(
        key = "label.bio.series_steps_down",
        help = "label.bio.series_steps_down.description",
        allowedValues = { "MeasurementType", "SeriesValue", "Threshold" },
        excludedValues = { MeasurementType.class, SeriesValue.class, Double.class },
        synonyms = { "label.dev.title", "label.view.tab_physical" })
    public int stepsDown(MeasurementType type, SeriesValue value, double decrease) {
        return history.measurementSeries(type, value).stepsDown(decrease);
    }

    /**
     * Unlike seriesValueAt, this reports the change at a position rather than the raw value, as
     * computed by the series.
     */
    @LexiconDoc(
        key = "label.bio.series_change",
        help = "label.bio.series_change.description",
        allowedValues = { "MeasurementType", "SeriesValue", "Position" },
        excludedValues = { MeasurementType.class, SeriesValue.class, Integer.class },
        synonyms = { "label.dev.title", "label.view.tab_physical" })
    public Double changeAt(MeasurementType type, SeriesValue value, int position) {
        return history.measurementSeries(type, value).changeAt(position);
    }

    @LexiconDoc(
        key = "label.bio.series_min",
        help = "label.bio.series_min.description",
        allowedValues = { "MeasurementType", "SeriesValue" },
        excludedValues = { MeasurementType.class, SeriesValue.class },
        synonyms = { "label.dev.title", "label.view.tab_physical" })
    public Double seriesMin(MeasurementType type, SeriesValue value) {
        // Minimum and maximum each come from a fresh lookup, so calling both does the lookup
        // twice.
        return history.measurementSeries(type, value).min();
    }

    @LexiconDoc(
        key = "label.bio.series_max",
        help = "label.bio.series_max.description",
        allowedValues = { "MeasurementType", "SeriesValue" },
        excludedValues = { MeasurementType.class, SeriesValue.class },
        synonyms = { "label.dev.title", "label.view.tab_physical" })
    public Double seriesMax(MeasurementType type, SeriesValue value) {
        return history.measurementSeries(type, value).max();
    }
}
