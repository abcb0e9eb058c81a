package de.cydalin.stammbaum.data.io.snapshot;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
/**
 * Ein Batch von AuditRecord-Einträgen für einen bestimmten Zeitstempel.
 */
public class AuditBatch implements Snapshot {
    @JsonProperty("ts") private final LocalDateTime timestamp;
    @JsonProperty("records") private final List<AuditRecord> records = new ArrayList<>();
    /** Optionaler Name des geänderten Objekts */
    @JsonProperty("name") private String entityName="";

    public AuditBatch() {
        // Jeder Batch trägt die Uhrzeit, zu der er entsteht.
        this.timestamp = LocalDateTime.now();
    }
    public void addRecord(AuditRecord r) { records.add(r); }
    public LocalDateTime getTimestamp() { return timestamp; }
    @Override
    public List<AuditRecord> getRecords() { return records; }
    public String getEntityName() { return entityName; }
    public void setEntityName(String entityName) { this.entityName = entityName; }
}
