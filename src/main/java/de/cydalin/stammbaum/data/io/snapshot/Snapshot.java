package de.cydalin.stammbaum.data.io.snapshot;

import java.util.List;

/**
 * Ein festgehaltener Satz von Änderungen, etwa ein {@link AuditBatch} der laufenden Sitzung oder
 * aus der Änderungshistorie einer Datei.
 */
public interface Snapshot {
    /**
     * ChangeAnalyzer groups and orders its output by the order of this list.
     */
    List<AuditRecord> getRecords();
}
