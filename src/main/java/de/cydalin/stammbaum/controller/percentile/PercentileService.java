package de.cydalin.stammbaum.controller.percentile;

import de.cydalin.stammbaum.controller.AppContext;
import de.cydalin.stammbaum.data.io.AppStorage;
import de.cydalin.stammbaum.data.model.Gender;
import de.cydalin.stammbaum.data.model.child.MeasurementType;
import de.cydalin.stammbaum.data.model.options.Settings;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

/**
 * Percentiles of child measurements against growth references (LMS method).
 * <p>
 * The references are read from the folder that {@code Settings.percentilePath} names (the
 * default folder {@link #getDefaultPath()} when none is set). The settings remember which
 * reference is used for growth after birth and which for birth measurements; an instance of this
 * class computes against one of them.
 */
public final class PercentileService {

    /** Folder name of the default reference folder inside the data folder. */
    static final String DEFAULT_FOLDER = "percentiles";

    /**
     * Load result shared by all callers; null until first use. It is only read and replaced
     * through the synchronized reload() and loaded().
     */
    private static ReferenceSourceLoader.LoadResult loaded;

    private final PercentileEntry reference;

    PercentileService(PercentileEntry reference) {
        this.reference = reference;
    }

    // ---------------------------------------------------------------- folders

    /** The default reference folder in the program's data folder. */
    public static Path getDefaultPath() {
        return AppStorage.getDataDirectory().resolve(DEFAULT_FOLDER);
    }

    /** The folder a path setting names; a blank setting means the default folder. */
    public static Path resolvePath(String path) {
        // The setting is trimmed, so blanks around the path do not change the folder.
        return path == null || path.isBlank() ? getDefaultPath() : Path.of(path.trim());
    }

    /** Reads the references again from the folder the settings name. */
    public static synchronized void reload() {
        // Replaces the cached result as a whole. Services already created keep their
        // PercentileEntry and do not see tables read later.
        loaded = ReferenceSourceLoader.load(resolvePath(settings().getPercentilePath()));
    }

    private static synchronized ReferenceSourceLoader.LoadResult loaded() {
        if (loaded == null) {
            reload();
        }
        return loaded;
    }

    private static Settings settings() {
        return AppContext.getInstance().getSettings();
    }

    // ---------------------------------------------------------------- references

    /** The references of a load result that serve the given usage. */
    public static List<PercentileEntry> entriesFor(ReferenceSourceLoader.LoadResult result, ReferenceUsage usage) {
        return result.getEntries().stream().filter(e -> e.getUsage() == usage).toList();
    }

    /** The available references for the given usage. */
    public static List<PercentileEntry> getReferences(ReferenceUsage usage) {
        return entriesFor(loaded(), usage);
    }

    /**
     * The growth reference in use: the one whose id the settings hold, otherwise the first
     * available one; empty if there is none.
     */
    public static Optional<PercentileEntry> getSelectedReference() {
        return selected(ReferenceUsage.GROWTH, settings().getGrowthSourceId());
    }

    /** Makes {@code entry} the growth reference in use and saves the choice in the settings. */
    public static void setSelectedReference(PercentileEntry entry) {
        // Only the id is stored, so the choice is found again by id after a reload.
        settings().setGrowthSourceId(entry.getId());
        settings().save();
    }

    private static Optional<PercentileEntry> selected(ReferenceUsage usage, String id) {
        List<PercentileEntry> available = getReferences(usage);
        return available.stream()
                .filter(e -> e.getId().equalsIgnoreCase(id == null ? "" : id))
                .findFirst()
                .or(() -> available.stream().findFirst());
    }

    /** Computes against the growth reference in use; null if there is none. */
    public static PercentileService getReferenceService() {
        return getSelectedReference().map(PercentileService::new).orElse(null);
    }

    /** Computes against the birth reference in use (age = gestational age in days); null if there is none. */
    public static PercentileService getBirthService() {
        return selected(ReferenceUsage.BIRTH, settings().getBirthSourceId()).map(PercentileService::new).orElse(null);
    }

    // ---------------------------------------------------------------- computing

    /**
     * Percentile and z-score of a measurement.
     *
     * @param ageDays age in days (gestational age in days for a birth reference)
     * @return NaN values when the reference has no table for gender and measurement or the age
     * lies outside it
     */
    public PercentileResult percentileFor(Gender gender, MeasurementType type, int ageDays, double value) {
        // The loader keeps at most one table per gender and measurement, so the first match is the
        // only one.
        return table(gender, type).map(t -> t.lookup(ageDays, value)).orElse(PercentileResult.NONE);
    }

    /**
     * The measurement that lies on the given percentile (0..100), e.g. for drawing the P3, P50
     * and P97 curves; NaN where the reference does not cover gender, measurement or age.
     */
    public double valueFor(Gender gender, MeasurementType type, int ageDays, double percentile) {
        return table(gender, type).map(t -> t.valueAt(ageDays, percentile)).orElse(Double.NaN);
    }

    private Optional<PercentileTable> table(Gender gender, MeasurementType type) {
        return reference.getTables().stream()
                .filter(t -> t.getGender() == gender && t.getMeasurement() == type)
                .findFirst();
    }

    /** Name of the reference, followed by its citation if it has one. */
    public String describe() {
        String citation = reference.getCitation();
        return citation == null || citation.isBlank()
                ? reference.getDisplayName()
                : reference.getDisplayName() + " (" + citation.trim() + ")";
    }
}
