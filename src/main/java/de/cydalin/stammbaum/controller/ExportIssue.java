package de.cydalin.stammbaum.controller;

import java.util.List;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.control.Alert;

/**
 * A problem found while preparing an export, shown in the export validation window: what is wrong
 * ({@link #getDescription()}), how serious it is, which topic it belongs to and which persons or
 * items it concerns, optionally with a detail view per item.
 */
public final class ExportIssue {

    private final Alert.AlertType severity;
    private final String subject;
    private final String description;
    private final List<String> entries;
    private final Map<String, Node> detailNodes;

    /**
     * @param severity    ERROR or WARNING stop the export until the user retries; INFORMATION only informs
     * @param subject     topic the issue is grouped under (e.g. a diagnosis or "Parents")
     * @param description what is wrong, in one sentence
     * @param entries     the affected items, usually person names
     * @param detailNodes optional detail view per entry (may be empty)
     */
    public ExportIssue(Alert.AlertType severity, String subject, String description, List<String> entries,
                       Map<String, Node> detailNodes) {
        this.severity = severity;
        this.subject = subject;
        this.description = description;
        // The copies throw on a null list or map and on null members. Later changes by the caller
        // do not show here. Map.copyOf keeps no order, so the order shown comes from the entries.
        this.entries = List.copyOf(entries);
        this.detailNodes = Map.copyOf(detailNodes);
    }

    public Alert.AlertType getSeverity() {
        return severity;
    }

    public String getSubject() {
        return subject;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getEntries() {
        return entries;
    }

    /** Detail view per entry; an entry without one is shown as a plain line. */
    public Map<String, Node> getDetailNodes() {
        return detailNodes;
    }
}
