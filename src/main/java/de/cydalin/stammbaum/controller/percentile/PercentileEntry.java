package de.cydalin.stammbaum.controller.percentile;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

/**
 * One growth reference found in the reference folder: its description and its tables.
 */
public final class PercentileEntry {

    private final String id;
    private final String name;
    private final String description;
    private final String citation;
    private final ReferenceUsage usage;
    private final Path source;
    private final List<PercentileTable> tables;

    PercentileEntry(String id, String name, String description, String citation, ReferenceUsage usage, Path source,
                    List<PercentileTable> tables) {
        // Only the id is required; the other fields may be null, and getDisplayName and
        // PercentileService.describe handle a missing name and citation.
        this.id = Objects.requireNonNull(id);
        this.name = name;
        this.description = description;
        this.citation = citation;
        this.usage = usage;
        this.source = source;
        // The list is copied, so later changes to the caller's list do not reach the entry.
        // List.copyOf also rejects a null list or null tables.
        this.tables = List.copyOf(tables);
    }

    /** The id from the description; the settings store it to remember the choice. */
    public String getId() {
        return id;
    }

    /** The name from the description, or the id when it has none. */
    public String getDisplayName() {
        return name == null || name.isBlank() ? id : name;
    }

    /** Description, citation, licence and address of the reference, one per line. */
    public String getDescription() {
        return description;
    }

    /** The citation from the description, or null. */
    String getCitation() {
        return citation;
    }

    ReferenceUsage getUsage() {
        return usage;
    }

    /** The description file the reference was read from. */
    Path getSource() {
        return source;
    }

    List<PercentileTable> getTables() {
        return tables;
    }

    @Override
    public String toString() {
        return getDisplayName();
    }
}
