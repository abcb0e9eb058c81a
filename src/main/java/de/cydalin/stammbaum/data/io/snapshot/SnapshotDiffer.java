/*
 * Turns two JSON snapshots of the family tree into an AuditBatch of path-level changes, and
 * replays such batches forward or backward on a JSON tree. diffSnapshots parses both strings
 * without their bookkeeping fields. It matches entries of the item array by id and records all
 * other top-level fields under the entity id GLOBAL, then appends a non-empty batch to the
 * controller's snapshot list. applyAuditRecords writes each record's new value back through
 * setAtPath, while revertRecords walks a batch in reverse and writes old values into a copy.
 * compress and decompress store snapshots as Base64-encoded GZIP text.
 */
package de.cydalin.stammbaum.data.io.snapshot;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.data.io.FamilyTreeFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Kapselt alle JSON-basierten Operationen auf Snapshot-Strings:
 *  <ul>
 *    <li>Diff zweier Snapshots → AuditBatch</li>
 *    <li>Rekonstruktion: Audit-Records rückwärts anwenden → vorherigen State herstellen</li>
 *    <li>Rekonstruktion: Audit-Records vorwärts anwenden → nachfolgenden State herstellen</li>
 *  </ul>
 *
 * Alle Methoden sind static.
 */
public class SnapshotDiffer {

    // -------------------------------------------------------------------------
    // Kompression / Dekompression
    // -------------------------------------------------------------------------

    /**
     * Komprimiert einen JSON-Snapshot in einen Base64-String (GZIP).
     */
    public static String compress(String json) throws IOException {
        // Null or empty input gives null rather than a compressed empty string.
        if (json == null || json.isEmpty()) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the GZIP stream in try-with-resources writes its trailer before the bytes are
        // read out; reading inside the block would give incomplete data.
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /**
     * Dekomprimiert einen Base64-String in einen JSON-Snapshot.
     */
    public static String decompress(String base64) throws IOException {
        if (base64 == null || base64.isEmpty()) {
            return null;
        }
        // Falls bereits echtes JSON drinsteht, einfach zurückgeben
        String stripped = base64.stripLeading();
        // Leading whitespace is ignored for this check, but the original string is returned
        // unchanged. Base64 output never starts with { or [, so uncompressed snapshots can pass
        // through without being mistaken for encoded ones.
        if (stripped.startsWith("{") || stripped.startsWith("[")) {
            return base64;
        }
        // Malformed Base64 throws IllegalArgumentException here, and bytes that are not GZIP make
        // the stream throw an IOException.
        byte[] compressed = Base64.getDecoder().decode(base64);
        try (ByteArrayInputStream in = new ByteArrayInputStream(compressed);
             GZIPInputStream gz = new GZIPInputStream(in)) {
            return new String(gz.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // -------------------------------------------------------------------------
    // Diff zweier Snapshots → AuditBatch
    // -------------------------------------------------------------------------

    /**
     * Vergleicht zwei JSON-Snapshot-Strings und schreibt den Unterschied als neuen
     * AuditBatch in {@code DocumentController.getInstance().getSnapshots()}.
     *
     * @param oldJson Snapshot vor der Änderung
     * @param newJson Snapshot nach der Änderung
     */
    public static void diffSnapshots(String oldJson, String newJson) {
        // Any failure is printed and swallowed, so no batch is added and the caller gets no
        // signal.
        try {
            JsonNode oldRoot = parseSnapshot(oldJson);
            JsonNode newRoot = parseSnapshot(newJson);

            AuditBatch batch = new AuditBatch();

            // Names from both roots are merged, so a field present on only one side still reaches
            // diffNode as an add or a delete.
            Set<String> allFields = new HashSet<>();
            oldRoot.fieldNames().forEachRemaining(allFields::add);
            newRoot.fieldNames().forEachRemaining(allFields::add);

            for (String field : allFields) {
                JsonNode oldVal = oldRoot.get(field);
                JsonNode newVal = newRoot.get(field);

                // The item array is compared entry by entry through diffItems; every other field
                // goes through diffNode under GLOBAL, which applyRecord and revertRecords route
                // back to the root.
                if (field.equals("item")) {
                    diffItems(oldVal, newVal, batch);
                } else {
                    diffNode(field, oldVal, newVal, "GLOBAL", batch);
                }
            }

            // A batch without records is dropped, so a save that changes no content leaves the
            // snapshot list untouched.
            if (!batch.getRecords().isEmpty()) {
                DocumentController.getInstance().getSnapshots().add(batch);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // -------------------------------------------------------------------------
    // Interne Diff-Helfer
    // -------------------------------------------------------------------------

    private static void diffItems(JsonNode oldItems, JsonNode newItems, AuditBatch batch) {
        // Entries without an id are left out of both maps, so changes to them are never recorded.
        Map<String, JsonNode> oldById = indexById(oldItems);
        Map<String, JsonNode> newById = indexById(newItems);

        Set<String> allIds = new HashSet<>(oldById.keySet());
        allIds.addAll(newById.keySet());

        for (String id : allIds) {
            JsonNode o = oldById.get(id);
            JsonNode n = newById.get(id);
            String name = null;
            JsonNode name_n=n != null && n.has("name")?n.get("name"): (o != null && o.has("name")?o.get("name"):null);
            if(name_n!=null && !name_n.asText().isEmpty()){
                name=name_n.asText();
            }

            // An entry that appears or disappears becomes a single record at path PERSON that
            // holds the entry's full JSON text; applyRecord and revertRecords parse that text back
            // into a node.
            if (o == null) {
                batch.addRecord(new AuditRecord(id, "PERSON", null, n.toString(), AuditRecord.ChangeType.ADD));
            } else if (n == null) {
                batch.addRecord(new AuditRecord(id, "PERSON", o.toString(), null, AuditRecord.ChangeType.DELETE));
            } else if (!o.equals(n)) {
                // With several changed entries, the last one the HashSet iteration reaches sets
                // the batch name.
                batch.setEntityName("("+id+")");
                // An empty path makes the entry's top-level field names the paths, with no leading
                // slash.
                diffNode("", o, n, id, batch);
            }
        }
    }

    private static void diffNode(String path, JsonNode old, JsonNode neu, String entityId, AuditBatch batch) {
        // Missing and JSON null count as equal, so a field that goes from absent to null records
        // nothing.
        if ((old == null || old.isNull()) && (neu == null || neu.isNull())) return;
        if (old != null && old.equals(neu)) return;

        if (old == null || old.isNull()) {
            batch.addRecord(new AuditRecord(entityId, path, null, toText(neu), AuditRecord.ChangeType.ADD));
        } else if (neu == null || neu.isNull()) {
            batch.addRecord(new AuditRecord(entityId, path, toText(old), null, AuditRecord.ChangeType.DELETE));
        } else if (neu.isObject()) {
            Set<String> fields = new HashSet<>();
            old.fieldNames().forEachRemaining(fields::add);
            neu.fieldNames().forEachRemaining(fields::add);
            for (String f : fields) {
                // Nested names are joined with slashes, so child date of field birth gives
                // birth/date, which setAtPath splits again.
                diffNode(path.isEmpty() ? f : path + "/" + f, old.get(f), neu.get(f), entityId, batch);
            }
        } else if (neu.isArray()) {
            // Arrays werden als Ganzes in einem Record erfasst
            AuditRecord.ChangeType arrayType = (old != null && !old.isNull())
                    ? AuditRecord.ChangeType.UPDATE
                    : AuditRecord.ChangeType.ADD;

            // By this point old is neither missing nor null, so arrayType comes out as UPDATE.
            // Both sides are stored as full JSON text, so a single changed element rewrites the
            // whole array.
            batch.addRecord(new AuditRecord(entityId, path, toText(old), toText(neu), arrayType));
        } else {
            // Scalars are stored through asText, so the number 3 and the string "3" both become 3;
            // setAtPath decides on replay whether the value becomes a number again.
            batch.addRecord(new AuditRecord(entityId, path, old.asText(), neu.asText(), AuditRecord.ChangeType.UPDATE));
        }
    }

    /** Wandelt einen JsonNode in einen lesbaren (rohen) String für den AuditRecord um. */
    private static String toText(JsonNode node) {
        // A missing node, JSON null and Java null all give null, which setAtPath treats as
        // removal.
        if (node == null || node.isMissingNode() || node.isNull()) return null;
        // Containers keep their JSON syntax so they can be parsed back; asText on a container
        // would return an empty string.
        return node.isContainerNode() ? node.toString() : node.asText();
    }

    /** Kurze, lesbare Beschreibung eines Knotens. */
    static String describeNode(JsonNode node) {
        // Ø is also the marker that setAtPath treats as a removal.
        if (node == null || node.isNull()) return "Ø";
        if (node.isValueNode()) {
            // Sonderbehandlung für Booleans
            if (node.isBoolean()) {
                return node.asBoolean() ? I18n.translate("common.yes") : I18n.translate("common.no");
            }
            return node.asText();
        }
        if (node.isArray()) {
            java.util.List<String> elements = new java.util.ArrayList<>();
            for (JsonNode child : node) {
                elements.add(toText(child));
            }
            return "[" + String.join(", ", elements) + "]";
        }
        if (node.isObject()) {
            // A non-empty name takes precedence over id and type, and ageAtDiagnosis, when
            // present, goes into the localized name-with-age format.
            if (node.has("name") && !node.path("name").asText().isEmpty()) {
                String name = node.get("name").asText();
                if (node.has("ageAtDiagnosis")) {
                    return I18n.translate("format.person.name_age", name, node.get("ageAtDiagnosis").asText());
                }
                return name;
            }
            if (node.has("id")) return "ID:" + node.get("id").asText();
            if (node.has("type")) return node.get("type").asText();
            // Small objects are listed inline, so {"a":1,"b":[2]} shows as {a=1, b=[2]}; larger
            // ones show only a localized field count.
            if (node.size() <= 3) {
                java.util.List<String> parts = new java.util.ArrayList<>();
                node.fields().forEachRemaining(e -> parts.add(e.getKey() + "=" + toText(e.getValue())));
                return "{" + String.join(", ", parts) + "}";
            }
            return I18n.translate("format.sys.object_fields", node.size());
        }
        return I18n.translate("label.common.complex");
    }

    // -------------------------------------------------------------------------
    // Idx-Helfer
    // -------------------------------------------------------------------------

    private static Map<String, JsonNode> indexById(JsonNode items) {
        Map<String, JsonNode> map = new HashMap<>();
        if (items != null && items.isArray()) {
            for (JsonNode p : items) {
                if (p.has("id")) {
                    // A duplicate id keeps the last entry, and ids are compared as text, so a
                    // numeric 5 and a string "5" collide.
                    map.put(p.get("id").asText(), p);
                }
            }
        }
        return map;
    }

    // -------------------------------------------------------------------------
    // Hilfsmethoden: Parsen
    // -------------------------------------------------------------------------

    /**
     * Parst einen Snapshot-String und bereinigt technische Metadaten-Felder,
     * die für den inhaltlichen Vergleich irrelevant sind (changeHistory, created, changed, audits).
     */
    private static JsonNode parseSnapshot(String json) throws com.fasterxml.jackson.core.JsonProcessingException {
        JsonNode node = FamilyTreeFile.jsonMapper.readTree(json);
        // Only an object root is cleaned; any other root has no field names, so diffSnapshots
        // finds nothing in it to compare.
        if (node instanceof ObjectNode o) {
            o.remove("changeHistory");
            o.remove("created");
            o.remove("changed");
            o.remove("audits");
        }
        return node;
    }

    // ==================== Anwenden von AuditRecords ====================
    /**
     * Führt auf einen Basis-Snapshot (JSON) eine Liste von AuditBatches vorwärts aus
     * und erzeugt den nachfolgenden Snapshot (JSON).
     *
     * @param baseSnapshotJson Die Basis (z.B. Anker-Snapshot)
     * @param batches Liste von AuditBatches in aufsteigender Reihenfolge (älteste zuerst)
     * @return Neuer Snapshot-JSON nach Anwendung aller Records
     */
    public static String applyAuditRecords(String baseSnapshotJson, java.util.List<AuditBatch> batches) {
        // With nothing to replay, the input is returned as is, without parsing or re-serializing.
        if (batches == null || batches.isEmpty()) {
            return baseSnapshotJson;
        }
        try {
            JsonNode root = FamilyTreeFile.jsonMapper.readTree(baseSnapshotJson);
            if (!(root instanceof ObjectNode)) {
                throw new IllegalArgumentException("Snapshot muss ein JSON-Objekt sein.");
            }
            // Records run in batch order and then record order, so a later record on the same path
            // overwrites an earlier one.
            ObjectNode rootObj = (ObjectNode) root; // Wird von applyRecord direkt modifiziert

            // Delegiere an die zentrale Apply-Logik
            for (AuditBatch batch : batches) {
                for (AuditRecord rec : batch.getRecords()) {
                    applyRecord(rootObj, rec);
                }
            }
            return FamilyTreeFile.jsonMapper.writeValueAsString(rootObj);
        } catch (Exception e) {
            // A failure partway through discards every change already made and returns the
            // untouched base.
            return baseSnapshotJson; // Bei Fehler Basis zurückgeben
        }
    }

    private static void applyRecord(ObjectNode rootObj, AuditRecord rec) throws com.fasterxml.jackson.core.JsonProcessingException {
        String entityId = rec.getEntityId();
        String path = rec.getPath();
        String newVal = rec.getNewValue();

        // Routing follows how diffSnapshots built the record: GLOBAL means a root field, path
        // PERSON means a whole item, and anything else means a field inside the item with that id.
        if ("GLOBAL".equals(entityId)) {
            setAtPath(rootObj, path, newVal);
            return;
        }

        if ("PERSON".equals(path)) {
            // Only ADD and DELETE act here. If item is absent, path returns a MissingNode and the
            // cast throws, which applyAuditRecords catches.
            com.fasterxml.jackson.databind.node.ArrayNode items = (com.fasterxml.jackson.databind.node.ArrayNode) rootObj.path("item");
            if (rec.getType() == AuditRecord.ChangeType.ADD) {
                items.add(FamilyTreeFile.jsonMapper.readTree(newVal));
            } else if (rec.getType() == AuditRecord.ChangeType.DELETE) {
                // Only the first entry with a matching id is removed.
                for (int i = 0; i < items.size(); i++) {
                    if (items.path(i).path("id").asText().equals(entityId)) {
                        items.remove(i);
                        break;
                    }
                }
            }
            return;
        }

        // A record whose id no longer occurs in the tree is skipped without notice.
        ObjectNode targetItem = (ObjectNode) findItemById(rootObj.path("item"), entityId);
        if (targetItem != null) {
            setAtPath(targetItem, path, newVal);
        }
    }

    // --- Statische Compile für den Filter ---
    static final java.util.regex.Pattern PLACEHOLDER_PATTERN = java.util.regex.Pattern.compile(
            "\\{(Objekt|Object): \\d+ (Felder|fields)}|\\[(Komplex|Complex|Daten|Data)]");

    /**
     * Wendet die Records eines Batches rückwärts auf eine Kopie des Baums an.
     * Nicht anwendbare Records werden als "ID|Pfad" in skippedPaths eingetragen.
     */
    public static JsonNode revertRecords(JsonNode root, AuditBatch batch, Set<String> skippedPaths) {
        // The caller's tree is left unchanged; every edit goes to the deep copy.
        JsonNode rootCopy = root.deepCopy();
        if (!(rootCopy instanceof ObjectNode rootObj)) return rootCopy;

        // Undoing later records first means that with two updates on one path, the older record's
        // old value is the one left in place.
        List<AuditRecord> reversed = new ArrayList<>(batch.getRecords());
        Collections.reverse(reversed);
        for (AuditRecord rec : reversed) {
            String val = rec.getOldValue();

            // An old value that is only a display placeholder, such as {Object: 4 fields} or
            // [Complex] in German or English wording, cannot be restored, so its ID|path key is
            // reported instead.
            if (val != null && PLACEHOLDER_PATTERN.matcher(val.strip()).matches()) {
                // ID + Pfad als Schlüssel
                skippedPaths.add(rec.getEntityId() + "|" + rec.getPath());
                continue;
            }
            try {
                if ("GLOBAL".equals(rec.getEntityId())) {
                    setAtPath(rootObj, rec.getPath(), val);
                } else if ("PERSON".equals(rec.getPath())) {
                    ArrayNode items = (ArrayNode) rootObj.path("item");
                    // Undoing an ADD removes the entry. Undoing a DELETE re-inserts the old JSON
                    // at the end of the array, so the entry's former position is not kept.
                    if (rec.getType() == AuditRecord.ChangeType.ADD) {
                        for (int i = 0; i < items.size(); i++) {
                            if (items.path(i).path("id").asText().equals(rec.getEntityId())) {
                                items.remove(i);
                                break;
                            }
                        }
                    } else if (val != null) {
                        items.add(FamilyTreeFile.jsonMapper.readTree(val));
                    }
                } else {
                    JsonNode target = findItemById(rootObj.path("item"), rec.getEntityId());
                    if (target instanceof ObjectNode targetObj) {
                        setAtPath(targetObj, rec.getPath(), val);
                    }
                }
            } catch (Exception e) {
                // A failing record, for example a PERSON record when item is not an array, is
                // reported under the same ID|path key, and the loop continues.
                skippedPaths.add(rec.getEntityId() + "|" + rec.getPath());
            }
        }
        return rootCopy; // Der zurückgerechnete JSON-Baum
    }

    /**
     * Splits the path on slashes, creates objects along the way as needed, then sets or removes
     * the last field. For example, setting birth/date to 1900 creates birth if it is missing and
     * stores the number 1900, unless date already holds text.
     */
    private static void setAtPath(ObjectNode root, String path, String value) throws com.fasterxml.jackson.core.JsonProcessingException {
        String[] parts = path.split("/");
        ObjectNode current = root;
        for (int i = 0; i < parts.length - 1; i++) {
            JsonNode next = current.path(parts[i]);
            // A scalar or array in the way is replaced by an empty object, and its value is lost.
            if (next.isMissingNode() || !next.isObject()) {
                // Fehlende oder nicht-Objekt-Knoten durch ein neues Objekt ersetzen
                next = current.putObject(parts[i]);
            }
            current = (ObjectNode) next;
        }

        String field = parts[parts.length - 1];
        // The strings null and Ø also mean removal, matching describeNode's marker for null.
        if (value == null || "null".equals(value) || "Ø".equals(value)) {
            current.remove(field);
            return;
        }

        String trimmed = value.trim();
        // Nur Texte, die mit { oder [ beginnen, und Zahlen werden als JSON versucht; scheitert das
        // Parsen, wird der Text als gewöhnlicher String gespeichert. Zahlen werden so wie beim
        // Einlesen geparst, aus "3" wird also wieder eine ganze Zahl; vorhandene Textfelder und
        // Ziffernfolgen mit führender Null bleiben Text.
        JsonNode existing = current.get(field);
        if (trimmed.startsWith("{") || trimmed.startsWith("[")
                || (isNumeric(trimmed) && (existing == null || !existing.isTextual()))) {
            try {
                current.set(field, FamilyTreeFile.jsonMapper.readTree(trimmed));
                return;
            } catch (com.fasterxml.jackson.core.JsonProcessingException ignore) {}
        }
        // true and false in any letter case become booleans. Anything else, including a {…} text
        // that failed to parse, is stored as the original untrimmed string.
        if ("true".equalsIgnoreCase(trimmed) || "false".equalsIgnoreCase(trimmed)) current.put(field, Boolean.parseBoolean(trimmed));
        else current.put(field, value);
    }
    
    private static boolean isNumeric(String str) {
        // Accepts an optional minus sign, digits and an optional fraction; 1e5, +3 and .5 do not
        // qualify.
        return str != null && str.matches("-?\\d+(\\.\\d+)?");
    }

    private static JsonNode findItemById(JsonNode arr, String id) {
        if (arr.isArray()) {
            for (JsonNode item : arr) {
                // Ids are compared as text, so a numeric id 5 matches "5"; the first match is
                // returned.
                if (item.path("id").asText().equals(id)) return item;
            }
        }
        return null;
    }
}
