/*
 * Holds one change entry: the entity it belongs to, a slash-separated path, the old and new value
 * as text, and whether the change was an addition, update or deletion. Jackson reads and writes it
 * under the short JSON keys named on the fields and ignores unknown keys when reading.
 */
package de.cydalin.stammbaum.data.io.snapshot;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
/**
 * Ein einzelner Änderungs-Eintrag in einem AuditBatch.
 */
public class AuditRecord {
    /**
     * SnapshotDiffer stores either an item's id or the marker GLOBAL here, and that value decides
     * where a replay writes the change.
     */
    @JsonProperty("entity") private String entityId;
    @JsonProperty("path") private String path;
    @JsonProperty("oldValue") private String oldValue;
    @JsonProperty("newValue") private String newValue;
    @JsonProperty("type") private ChangeType type;

    public AuditRecord() {}

    public AuditRecord(String entityId, String path, String oldValue, String newValue, ChangeType type) {
        this.entityId = entityId; this.path = path; this.oldValue = oldValue; this.newValue = newValue; this.type = type;
    }

    /**
     * Ändert den neuen Wert eines AuditRecords nachträglich.
     */
    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    /**
     * Ändert den alten Wert eines AuditRecords nachträglich.
     */
    public void setOldValue(String oldValue) {
        this.oldValue = oldValue;
    }

    /**
     * Each constant carries a one-character symbol, which toString prints in its first column.
     */
    public enum ChangeType {
        @JsonProperty("ADD") ADD("+"),
        @JsonProperty("UPDATE") UPDATE("~"),
        @JsonProperty("DELETE") DELETE("-");

        private final String symbol; ChangeType(String s) { this.symbol = s; }
        public String getSymbol() { return symbol; }
    }

    @Override
    public String toString() {
        // Pads the id to at least five and the path to at least 25 characters, left-aligned, so
        // that lines in a list line up. The type must be set, because its symbol is read without a
        // null check.
        return String.format("%s | ID:%-5s | %-25s | %s -> %s", type.getSymbol(), entityId, path, oldValue, newValue);
    }

    public String getEntityId() { return entityId; }
    public String getPath() { return path; }
    public String getOldValue() { return oldValue; }
    public String getNewValue() { return newValue; }
    public ChangeType getType() { return type; }
}
