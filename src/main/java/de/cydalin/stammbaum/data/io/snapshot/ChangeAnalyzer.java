package de.cydalin.stammbaum.data.io.snapshot;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.TextNode;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.data.io.FamilyTreeFile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Bereitet die Records eines {@link Snapshot} für die Anzeige auf: je geänderter Person (bzw. für
 * das Dokument selbst) eine Gruppe mit lesbaren alten und neuen Werten.
 *
 * <p>Ältere Historien enthalten statt mancher Werte nur Platzhaltertexte (siehe
 * {@link SnapshotDiffer#PLACEHOLDER_PATTERN}). Ein solcher neuer Wert wird aus dem Dokumentstand
 * direkt nach dem Batch gelesen. Liegt der Pfad unter den Schlüsseln, die beim Zurückrechnen
 * übersprungen wurden ({@link SnapshotDiffer#revertRecords}), kann dieser Stand von einer späteren
 * Änderung stammen: der Wert gilt dann als ungefähr, ebenso ein nicht wiederherstellbarer alter
 * Platzhalterwert.
 */
public class ChangeAnalyzer {

    /**
     * Entity ID of document-wide records; their paths resolve from the document root.
     */
    private static final String GLOBAL = "GLOBAL";
    private static final String PERSON = "PERSON";
    /**
     * Shown for a missing value, as the new value of a deleted person, and for an empty path.
     */
    private static final String EMPTY = "Ø";

    private final Function<String, String> nameResolver;
    private final JsonNode state;
    private final Set<String> skippedKeys;

    /**
     * @param nameResolver liefert zu einer Personen-Id den Anzeigenamen oder {@code null}
     * @param state        Dokumentstand unmittelbar nach dem Batch; {@code null}, wenn unbekannt
     * @param skippedKeys  "Id|Pfad"-Schlüssel, die beim Zurückrechnen nicht hergestellt werden konnten
     */
    public ChangeAnalyzer(Function<String, String> nameResolver, JsonNode state, Set<String> skippedKeys) {
        this.nameResolver = nameResolver;
        this.state = state;
        this.skippedKeys = skippedKeys;
    }

    public ChangeResult analyze(Snapshot batch) {
        // Linked maps keep the groups in the order of each entity's first record in the batch.
        Map<String, List<ChangeItem>> itemsByEntity = new LinkedHashMap<>();
        Map<String, String> recordNames = new LinkedHashMap<>();
        for (AuditRecord rec : batch.getRecords()) {
            ChangeItem item = toItem(rec);
            // Records that change nothing visible are dropped, and an entity whose records are all
            // dropped gets no group.
            if (item == null) continue;
            itemsByEntity.computeIfAbsent(rec.getEntityId(), k -> new ArrayList<>()).add(item);
            if (PERSON.equals(rec.getPath())) {
                // A deleted person only has an old value, so the name is taken from that.
                String name = nameFromJson(rec.getNewValue() != null ? rec.getNewValue() : rec.getOldValue());
                if (name != null) recordNames.put(rec.getEntityId(), name);
            }
        }
        List<ChangeGroup> groups = new ArrayList<>();
        itemsByEntity.forEach((entityId, items) ->
                groups.add(new ChangeGroup(titleOf(entityId, recordNames.get(entityId)), items)));
        return new ChangeResult(groups);
    }

    private ChangeItem toItem(AuditRecord rec) {
        String key = rec.getEntityId() + "|" + rec.getPath();
        if (PERSON.equals(rec.getPath())) {
            String label = I18n.translate("label.log.person");
            // A deletion shows the old person in the old text and Ø as the new value. Creations
            // and updates show only the new value.
            return rec.getType() == AuditRecord.ChangeType.DELETE
                    ? new ChangeItem(rec.getType(), label + ": " + display(rec.getOldValue()), EMPTY, false)
                    : new ChangeItem(rec.getType(), label, display(rec.getNewValue()), false);
        }
        boolean approximate = false;
        String oldText = display(rec.getOldValue());
        String newText = display(rec.getNewValue());
        // An old placeholder value cannot be restored, so the change is only approximate.
        if (isPlaceholder(rec.getOldValue())) {
            approximate = true;
        }
        if (isPlaceholder(rec.getNewValue())) {
            // For keys skipped while reverting, the state may hold a later change. If the value is
            // missing, the placeholder text stays and the change is approximate.
            JsonNode current = lookup(rec.getEntityId(), rec.getPath());
            if (current != null) {
                newText = SnapshotDiffer.describeNode(current);
                approximate |= skippedKeys.contains(key);
            } else {
                approximate = true;
            }
        }
        // This compares the raw stored strings, and only for exact items, so an approximate change
        // is always shown.
        if (!approximate && sameValue(rec.getOldValue(), rec.getNewValue())) {
            // e.g. 3 -> 3.0 after replaying a record: nothing a user would call a change
            return null;
        }
        return new ChangeItem(rec.getType(), fieldLabel(rec.getPath()) + ": " + oldText, newText, approximate);
    }

    private String titleOf(String entityId, String nameFromRecord) {
        if (GLOBAL.equals(entityId)) {
            return I18n.translate("label.log.document");
        }
        // Names are tried in this order: the resolver, the name from this batch's person record,
        // the name in the state after the batch, and finally "ID:" plus the ID.
        String name = nameResolver.apply(entityId);
        if (name == null) name = nameFromRecord;
        if (name == null) name = nameFromJson(itemOf(entityId));
        return name != null ? name : "ID:" + entityId;
    }

    /** Feldpfad wie "riskProfile/height" als "riskProfile › height". */
    private static String fieldLabel(String path) {
        return path == null || path.isEmpty() ? EMPTY : path.replace("/", " › ");
    }

    private static boolean isPlaceholder(String value) {
        return value != null && SnapshotDiffer.PLACEHOLDER_PATTERN.matcher(value.strip()).matches();
    }

    private static boolean sameValue(String oldValue, String newValue) {
        // Both null counts as equal; exactly one null does not.
        if (oldValue == null || newValue == null) return oldValue == newValue;
        if (oldValue.equals(newValue)) return true;
        try {
            // Numeric text compares by value, so "3" and "3.0" are equal.
            return Double.parseDouble(oldValue) == Double.parseDouble(newValue);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Lesbarer Text eines gespeicherten Record-Werts (JSON-Text, Zahl, Wahrheitswert oder Text). */
    private static String display(String raw) {
        if (raw == null) return EMPTY;
        String trimmed = raw.strip();
        // Object and array text is parsed and described; unparsable text is shown as stored.
        if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
            try {
                return SnapshotDiffer.describeNode(FamilyTreeFile.jsonMapper.readTree(trimmed));
            } catch (Exception e) {
                return raw;
            }
        }
        // Booleans match in any case, such as "TRUE". All other values, including numbers, are
        // described as untrimmed text.
        if ("true".equalsIgnoreCase(trimmed) || "false".equalsIgnoreCase(trimmed)) {
            return SnapshotDiffer.describeNode(BooleanNode.valueOf(Boolean.parseBoolean(trimmed)));
        }
        return SnapshotDiffer.describeNode(TextNode.valueOf(raw));
    }

    private static String nameFromJson(String json) {
        if (json == null) return null;
        try {
            return nameFromJson(FamilyTreeFile.jsonMapper.readTree(json));
        } catch (Exception e) {
            return null;
        }
    }

    private static String nameFromJson(JsonNode node) {
        if (node == null || !node.hasNonNull("name")) return null;
        // A blank name counts as missing, so the title falls back to the next source.
        String name = node.get("name").asText().trim();
        return name.isEmpty() ? null : name;
    }

    private JsonNode itemOf(String entityId) {
        if (state == null) return null;
        // Persons are the entries of the state's item array, matched by their id as text.
        for (JsonNode item : state.path("item")) {
            if (item.path("id").asText().equals(entityId)) return item;
        }
        return null;
    }

    /** Der Wert unter dem Pfad im Stand nach dem Batch; {@code null}, wenn er fehlt. */
    private JsonNode lookup(String entityId, String path) {
        if (state == null || path == null) return null;
        JsonNode base = GLOBAL.equals(entityId) ? state : itemOf(entityId);
        if (base == null) return null;
        JsonNode node = base;
        // Each slash-separated segment descends one level, as in riskProfile/height. A missing
        // segment ends as a missing node instead of null.
        for (String part : path.split("/")) {
            node = node.path(part);
        }
        // A JSON null counts as missing, so the caller treats the value as unknown.
        return node.isMissingNode() || node.isNull() ? null : node;
    }

    /** Die aufbereiteten Änderungen eines Batches. */
    public static final class ChangeResult {
        private final List<ChangeGroup> groups;

        ChangeResult(List<ChangeGroup> groups) {
            // Unmodifiable copy, so later changes to the caller's list do not show here.
            this.groups = List.copyOf(groups);
        }

        public List<ChangeGroup> getGroups() {
            return groups;
        }

        public boolean isEmpty() {
            return groups.isEmpty();
        }

        /** Z. B. "5 Änderungen bei 2 Einträgen". */
        public String getSummary() {
            // Counts the items across all groups; for example, groups of 3 and 2 items give 5
            // changes in 2 entries.
            int count = groups.stream().mapToInt(g -> g.getItems().size()).sum();
            return I18n.translate("format.log.change_summary", count, groups.size());
        }
    }

    /** Die Änderungen an einer Person oder am Dokument. */
    public static final class ChangeGroup {
        private final String title;
        private final List<ChangeItem> items;

        ChangeGroup(String title, List<ChangeItem> items) {
            this.title = title;
            this.items = List.copyOf(items);
        }

        public String getTitle() {
            return title;
        }

        public List<ChangeItem> getItems() {
            return items;
        }
    }

    /** Eine Änderung: Art, "Feld: alter Wert", neuer Wert und ob der Wert nur ungefähr stimmt. */
    public static final class ChangeItem {
        private final AuditRecord.ChangeType type;
        private final String oldText;
        private final String newText;
        private final boolean approximate;

        ChangeItem(AuditRecord.ChangeType type, String oldText, String newText, boolean approximate) {
            this.type = type;
            this.oldText = oldText;
            this.newText = newText;
            this.approximate = approximate;
        }

        public AuditRecord.ChangeType getType() {
            return type;
        }

        public String getOldText() {
            return oldText;
        }

        public String getNewText() {
            return newText;
        }

        public boolean isApproximate() {
            return approximate;
        }
    }
}
