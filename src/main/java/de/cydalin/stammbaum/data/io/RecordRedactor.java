package de.cydalin.stammbaum.data.io;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.data.io.snapshot.AuditRecord;
import de.cydalin.stammbaum.data.io.snapshot.Snapshot;
import de.cydalin.stammbaum.data.io.snapshot.SnapshotDiffer;
import de.cydalin.stammbaum.data.model.Person;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;

/**
 * Redacts personal information from persons, the stored snapshots, the change history and the title.
 */
public class RecordRedactor {

	public static final Set<String> redactedProperties = new HashSet<>();
	static final String DISCARDED_VALUE = "VERWORFEN";
	static final String PERSON_TYPE = "PERSON";

	static {
		for (Field f : Person.class.getDeclaredFields()) {
			if (f.isAnnotationPresent(Redactable.class)) {
				JsonProperty jsonAnnotation = f.getAnnotation(JsonProperty.class);
				// Uses the @JsonProperty value if present and falls back to the Java field name
				// otherwise.
				redactedProperties.add(jsonAnnotation != null ? jsonAnnotation.value() : f.getName());
			}
		}
	}

	public static boolean isRedactedProperty(String propertyName) {
		return redactedProperties.contains(propertyName);
	}

	public static void redact(Person person) {
		redactAll(List.of(person), redactedProperties);
	}

	public static void redactName(Person person) {
		redactNames(List.of(person));
	}

	public static void redactNames(Collection<Person> persons) {
		redactAll(persons, Set.of("name"));
	}

	private static void redactAll(final Collection<Person> persons, final Set<String> redactedProperties) {
		// Ids are collected before any field is cleared, so the history can still be matched
		// against the original persons.
		final Set<String> redactedIds = persons.stream().map(p -> p.getId()).collect(Collectors.toSet());
		persons.forEach(p -> clearFields(p, redactedProperties));
		// redact the audit records of the stored snapshots
		redactAuditRecords(
				DocumentController.getInstance().getSnapshots(),
				redactedIds, redactedProperties);
		for (FamilyTreeFile.ChangeEntry entry : DocumentController.getInstance().getEntries()) {
			redactAuditRecords(entry.getAudit(), redactedIds, redactedProperties);
			try {
				final String snapshot = entry.getSnapshotJson();
				if (snapshot != null) {
					JsonNode sourceNode = FamilyTreeFile.jsonMapper.readTree(snapshot);
					// Snapshot JSON keeps its keys; matching values become DISCARDED_VALUE, and
					// the result is stored compressed again.
					redactJson(sourceNode, redactedIds, redactedProperties, DISCARDED_VALUE);
					entry.snapshot = SnapshotDiffer.compress(FamilyTreeFile.jsonMapper.writeValueAsString(sourceNode));
				}
			} catch (Exception e) {
				// Any parse or compression failure aborts the rest of the redaction. Persons and
				// records already processed stay redacted.
				throw new RuntimeException(e);
			}
		}

		// the title is stored as json; matching properties are removed from it
		final String title = DocumentController.getInstance().getTitle();
		if (title != null && !title.isBlank()) {
			try {
				final JsonNode titleNode = FamilyTreeFile.jsonMapper.readTree(title);
				// A null replacement removes the matching properties from the title instead of
				// overwriting them.
				redactJson(titleNode, redactedIds, redactedProperties, null);
				DocumentController.getInstance().setTitle(FamilyTreeFile.jsonMapper.writeValueAsString(titleNode));
			} catch (JsonProcessingException e2) {
				throw new RuntimeException(e2);
			}
		}
		// Setting the first element onto itself fires a replace change, so listeners on these
		// observable lists notice the modified history.
		reassignFirst(DocumentController.getInstance().getSnapshots());
		reassignFirst(DocumentController.getInstance().getEntries());
	}

	private static void clearFields(Person p, Set<String> redactedProperties) {
		for (Field f : Person.class.getDeclaredFields()) {
			// Only fields that are both annotated and named in the given set are cleared, e.g.
			// only "name" for redactNames.
			if (f.isAnnotationPresent(Redactable.class) && redactedProperties.contains(f.getName())) {
				try {
					f.setAccessible(true);
					if (f.getType() == String.class) {
						// Strings become empty, lists become a new empty list, int and Integer
						// become 0, and all other types become null.
						f.set(p, "");
					} else if (f.getType() == List.class) {
						f.set(p, new ArrayList<>());
					} else {
						if (f.getType() == int.class || f.getType() == Integer.class) {
							f.set(p, 0);
						} else {
							f.set(p, null);
						}
					}
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	/**
	 * Convenience method to process a node tree and replace personal information (name, note, etc.) by fixed values.
	 *
	 * @param root The root object
	 * @param matchingIds A list of ids. If not null, only Objects with these "id" values are redacted
	 * @param properties The properties to be redacted
	 * @param value The replacement value. If null, is treated as removal instead.
	 */
	static void redactJson(JsonNode root, Set<String> matchingIds, Set<String> properties, String value) {
		if (root instanceof ObjectNode objectNode) {
			// redact every object whose 'id' is in the list of matching ids.
			final JsonNode nodeId = objectNode.get("id");
			// Only objects with a textual "id" are touched; a null matchingIds matches every such
			// object.
			if (nodeId != null && nodeId.isTextual() && (matchingIds == null || matchingIds.contains(nodeId.asText()))) {
				for (String property : properties) {
					if (objectNode.has(property)) {
						if (value == null) {
							objectNode.remove(property);
						} else {
							objectNode.put(property, value);
						}
					}
				}
			}
			// Children are visited after this node is redacted, so nested objects with their own
			// ids are handled too. Replaced values are plain strings and have nothing to descend
			// into.
			objectNode.elements().forEachRemaining(n -> redactJson(n, matchingIds, properties, value));
		} else if (root != null && root.isArray()) {
			root.forEach(n -> redactJson(n, matchingIds, properties, value));
		}
	}

	/**
	 * Re-assigns the first entry of the list to the first index.
	 */
	public static <T> void reassignFirst(final ObservableList<T> list) {
		if (list != null && !list.isEmpty()) {
			// Writes the same element back only to trigger a change notification; empty or null
			// lists are left alone.
			list.set(0, list.getFirst());
		}
	}

	private static void redactAuditRecords(List<? extends Snapshot> snapshots, Set<String> matchingIds, Set<String> redactedProperties) {
		if (snapshots != null) {
			for (Snapshot snapshot : snapshots) {
				for (AuditRecord record : snapshot.getRecords()) {
					// A null matchingIds redacts the records of every entity.
					if (matchingIds == null || matchingIds.contains(record.getEntityId())) {
						// A path equal to a redacted property replaces the whole value, while a
						// PERSON path holds a serialized person that is redacted property by
						// property.
						if (redactedProperties.contains(record.getPath())) {
							// on whole properties, simply replace the values
							record.setOldValue(DISCARDED_VALUE);
							record.setNewValue(DISCARDED_VALUE);
						} else if (PERSON_TYPE.equals(record.getPath())) {
							// redact json-stored objects
							record.setOldValue(redactJsonString(record.getOldValue(), redactedProperties, DISCARDED_VALUE));
							record.setNewValue(redactJsonString(record.getNewValue(), redactedProperties, DISCARDED_VALUE));
						}
					}
				}
			}
		}
	}

	/**
	 * Redacting an object that is stored as a json string is a little different than a real object.
	 *
	 * @param json The original string representation
	 * @param properties The properties to be redacted
	 * @return The redacted string representation.
	 */
	static String redactJsonString(String json, Set<String> properties, String replacementValue) {
		if (json == null) {
			return null;
		}
		try {
			final JsonNode sourceNode = FamilyTreeFile.jsonMapper.readTree(json);
			redactJson(sourceNode, null, properties, replacementValue);
			return FamilyTreeFile.jsonMapper.writeValueAsString(sourceNode);
		} catch (JsonProcessingException e2) {
			// A value that is not parseable JSON is replaced as a whole, so no unredacted text
			// survives.
			return replacementValue;
		}
	}

}
