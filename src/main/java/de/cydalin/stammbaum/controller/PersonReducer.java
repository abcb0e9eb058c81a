/*
 * Collapses selected persons of the family tree into single placeholder persons and can undo that
 * collapse. mergeEquivalentPersons splits a selection into groups of related persons and picks an
 * anchor member for each group. For each such group, createReduction builds a new person that
 * carries the group's outside relations, records the member ids and the anchor in the document's
 * reduction map under the new person's id, and rebuilds the tree. The lookup methods walk that map
 * to reach leaf persons, roots or anchors, and visited sets stop them from looping. unreduce and
 * dissolveReduction remove a map entry, move the relations back to the members and delete the
 * placeholder, while ReducedInfo is the JSON-mapped record of one reduction.
 */
package de.cydalin.stammbaum.controller;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import de.cydalin.stammbaum.data.io.FamilyTreeFile;
import de.cydalin.stammbaum.data.model.Gender;
import de.cydalin.stammbaum.data.model.GradientPercent;
import de.cydalin.stammbaum.data.model.LifeStatus;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.ZygoticData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

public class PersonReducer {
	public static void mergeEquivalentPersons(List<Person> personsToMerge) {
		// Membership in the whole selection, not only in the current group, decides whether a
		// relative counts as outside.
		Set<Person> originalSelectedPersons = new HashSet<>(personsToMerge);
		List<Set<Person>> componentsToMerge = splitIntoComponents(originalSelectedPersons);

		for (Set<Person> componentToMerge : componentsToMerge) {
			if (componentToMerge.size()<=1) continue;
			boolean hasAnchors = false;
			Set<Person> unselectedParents = new HashSet<>();
			Set<Person> unselectedChildren = new HashSet<>();
			Set<Person> unselectedPartners = new HashSet<>();
			Set<Person> personsWithOutsideConnections = new HashSet<>();
			// Collects parents, partners and children outside the selection and notes which
			// members have any such link.
			for (Person person : componentToMerge) {
				boolean personAnchored = false;
				for (Person parent : person.getParents()) {
					if (!originalSelectedPersons.contains(parent)) {
						unselectedParents.add(parent);
						personAnchored = true;
					}
				}
				for (Person partner : person.getPartners()) {
					if (!originalSelectedPersons.contains(partner)) {
						unselectedPartners.add(partner);
						personAnchored = true;
					}
				}
				for (Person child : person.getChildren()) {
					if (!originalSelectedPersons.contains(child)) {
						unselectedChildren.add(child);
						personAnchored = true;
					}
				}
				if (personAnchored) {
					personsWithOutsideConnections.add(person);
				}
			}
			Person anchorPerson = null;
			// Anchor rules: with no outside links an arbitrary member is used; with exactly one
			// linked member, that member; with several linked members whose links all go to
			// parents, an arbitrary one of them. Any other group is left unmerged.
			if (personsWithOutsideConnections.isEmpty()) {
				// Gesamte Komponente ohne Verbindungen nach außen
				anchorPerson = componentToMerge.iterator().next();
				hasAnchors = true;
			} else if (personsWithOutsideConnections.size()==1) {
				// genau eine Person außerhalb verbunden
				anchorPerson=personsWithOutsideConnections.iterator().next();
				hasAnchors = true;
			} else if (unselectedChildren.isEmpty() && unselectedPartners.isEmpty() && !unselectedParents.isEmpty() ) {
				// Mehrere Personen mit Verbindungen nach außen, diese jedoch nur zu Eltern
				anchorPerson=personsWithOutsideConnections.iterator().next();
				hasAnchors = true;
			}
			// Even a group with an anchor is skipped when canReduce rejects it.
			if (hasAnchors && canReduce(componentToMerge, originalSelectedPersons)) {
				createReduction(componentToMerge, anchorPerson, unselectedParents, unselectedPartners, unselectedChildren);
			}
		}

	}

	/**
	 * Resolves nested reductions down to leaf persons, kept in discovery order.
	 */
	public static Set<Person> expandReducedId(String reducedId) {
		Set<Person> found = new LinkedHashSet<>();
		collectReducedPersons(reducedId, found, new HashSet<>());
		return found;
	}

	/**
	 * Persons whose ids are not reduction keys, which excludes every placeholder.
	 */
	public static List<Person> getUnreducedPersons() {
		Map<String, ReducedInfo> reduction = DocumentController.getInstance().getDocument().getReduction();
		return DocumentController.getInstance().getAllPersons().stream().filter(person -> !reduction.containsKey(person.getId()))
				.toList();
	}

	/**
	 * Replaces each placeholder with its leaf members and keeps the other persons, dropping nulls;
	 * the shared visited set makes a reduction reached twice contribute only once.
	 */
	public static Set<Person> expandPersons(Collection<Person> tempPersons) {
		Set<Person> expandedPersons = new LinkedHashSet<>();
		HashSet<String> visited = new HashSet<>();
		for (Person person : tempPersons) {
			if (person != null && DocumentController.getInstance().getDocument().getReduction().containsKey(person.getId())) {
				collectReducedPersons(person.getId(), expandedPersons, visited);
			} else if (person != null) {
				expandedPersons.add(person);
			}
		}
		return expandedPersons;
	}

	/**
	 * Each parent is mapped through followAnchors, so a placeholder parent is reported as the
	 * person it points to.
	 */
	public static Set<Person> resolveParents(Person child) {
		Set<Person> parentSet = new LinkedHashSet<>();
		for (Person parent : child.getParents())
			parentSet.add(followAnchors(parent));
		return parentSet;
	}

	/**
	 * Scans all persons and checks each one's resolved parents, so the cost grows with the size of
	 * the tree; placeholders themselves are never returned.
	 */
	public static Set<Person> findChildren(Person person) {
		Map<String, ReducedInfo> reduction = DocumentController.getInstance().getDocument().getReduction();
		Set<Person> children = new LinkedHashSet<>();
		for (Person child : DocumentController.getInstance().getAllPersons())
			if (!reduction.containsKey(child.getId()) && resolveParents(child).contains(person))
				children.add(child);
		return children;
	}

	public static Set<Person> resolveLinked(Person person) {
		Set<Person> linked = new LinkedHashSet<>();
		for (Person link : person.getPartners())
			linked.add(followAnchors(link));
		return linked;
	}

	/**
	 * Follows anchor links through chained reductions: if A's entry anchors to B and B's entry
	 * anchors to C, and C has no entry, the result is C. A repeated id or an anchor id with no
	 * matching person ends the walk at the current person.
	 */
	private static Person followAnchors(Person person) {
		HashSet<String> visitedIds = new HashSet<>();
		Person anchor = person;
		while (visitedIds.add(anchor.getId())) {
			ReducedInfo anchorReductionInfo = DocumentController.getInstance().getDocument().getReduction().get(anchor.getId());
			if (anchorReductionInfo != null && !anchorReductionInfo.getAnchor().isEmpty())
				anchor = anchorReductionInfo.getAnchor().get();
			else return anchor;
		}
		return anchor;
	}

	/**
	 * Members that are themselves reduction keys are expanded recursively. Ids that do not resolve
	 * to a person arrive as null and are skipped.
	 */
	private static void collectReducedPersons(String reducedId, Set<Person> into, Set<String> visited) {
		ReducedInfo reductionInfo = DocumentController.getInstance().getDocument().getReduction().get(reducedId);
		if (reductionInfo != null && visited.add(reducedId)) {
			for (Person person : reductionInfo.getPersons()) {
				if (person == null) continue;
				if (DocumentController.getInstance().getDocument().getReduction().containsKey(person.getId())) {
					collectReducedPersons(person.getId(), into, visited);
				} else
					into.add(person);
			}
		}
	}

	private static void createReduction(Set<Person> componentToMerge, Person anchorPerson, Set<Person> unselectedParents, Set<Person> unselectedPartners, Set<Person> unselectedChildren) {
		// Expanded first, so members of nested reductions also decide the gender, life status and
		// gradient.
		Set<Person> reductionMembers = expandPersons(componentToMerge);
		// For example, two MALE members give MALE, while MALE with FEMALE gives DIVERSE.
		Gender reducedGender = reductionMembers.stream().map(Person::getGender).distinct().count()==1
			? reductionMembers.iterator().next().getGender() : Gender.DIVERSE;
		Person mergedPerson = new Person("", reducedGender).materialize(anchorPerson.getGeneration());
		// The anchor's graph container entry, if any, is also stored under the new id.
		Optional.ofNullable(DocumentController.getInstance().getDocument().getGraphContainer().get(anchorPerson.getId())).ifPresent(x -> DocumentController.getInstance().getDocument().getGraphContainer().put(mergedPerson.getId(), x));
		// ABORTED only when every member is aborted; one gradient member is enough to give the
		// placeholder a gradient.
		if (reductionMembers.stream().allMatch(p -> p.getLifeStatus().equals(LifeStatus.ABORTED))) {
			mergedPerson.setLifeStatus(LifeStatus.ABORTED);
		}
		if (reductionMembers.stream().anyMatch(p -> p.getGradient().getPercent() != 0)) {
			mergedPerson.setGradient(GradientPercent.BOX_100_0.forGender(reducedGender));
		}
		// Parents are linked on the placeholder side only, partners in both directions, and
		// outside children are detached from every group member before being attached to the
		// placeholder.
		unselectedParents.forEach(mergedPerson::addParent);
		for (Person partner : unselectedPartners) {
			mergedPerson.addPartner(partner);
			partner.addPartner(mergedPerson);
		}
		for (Person child : unselectedChildren) {
			for (Person family : componentToMerge) {
				child.removeParent(family);
			}
			child.addParent(mergedPerson);
		}
		ReducedInfo reductionInfo = DocumentController.getInstance().getDocument().getReduction().computeIfAbsent(
			mergedPerson.getId(), k -> new ReducedInfo());
		reductionInfo.anchorId = anchorPerson.getId();
		// Stores the group's own ids, not the expanded ones, so a nested placeholder stays a
		// member and is resolved recursively later.
		componentToMerge.forEach(p -> {
			reductionInfo.persons.add(p.getId());
			p.setReduced(true);
		});
		if (componentToMerge.contains(DocumentController.getInstance().lastSelectedPerson())) {
			DocumentController.getInstance().selectPerson(mergedPerson.getId());
		}
		// Unterbrochene Kanten ermitteln, die nach dem Neuaufbau entfallen sind
		Set<String> oldPausedKeys = findBreakImageKeys();
		DocumentController.getInstance().getTreeBuilder().refresh();
		Set<String> newPausedKeys = findBreakImageKeys();
		oldPausedKeys.removeAll(newPausedKeys);
		reductionInfo.getBreakedEdges().addAll(oldPausedKeys);

	}

	/**
	 * Returns the keys of drawn edges that currently display the break image.
	 */
	private static Set<String> findBreakImageKeys() {
		return DocumentController.getInstance().getTreeBuilder().getDrawing().getEdges().entrySet().stream()
			.filter(entry -> entry.getValue().hasImage("/images/break.png"))
			.map(Map.Entry::getKey).collect(Collectors.toSet());
	}

	/**
	 * Refuses a group when one of its members belongs to a birth group that is not fully selected;
	 * for example, with twins A and B, selecting only A blocks the reduction.
	 */
	private static boolean canReduce(Set<Person> comp, Set<Person> originalSelectedPersons) {
		FamilyTreeFile document = DocumentController.getInstance().getDocument();
		// mehrlinge mit Geburt außerhalb nicht möglich
		for (Person person : comp) {
			Optional<ZygoticData> zygoticData = document.findBirthGroup(person.getId());
			if (zygoticData.isPresent() && !originalSelectedPersons.containsAll(zygoticData.get().getPersons()))
				return false;
		}
		return true;
	}

	/**
	 * Depth-first search over ids, testing connectivity pair by pair against the ids not yet
	 * assigned; remove() returning false makes an id pushed twice count only once.
	 */
	private static List<Set<Person>> splitIntoComponents(Set<Person> personsToMerge) {
		List<Set<Person>> components = new ArrayList<>();
		Set<String> remainingPersonIds = personsToMerge.stream().map(Person::getId).collect(Collectors.toSet());
		Map<String, Person> personsMap = personsToMerge.stream().collect(Collectors.toMap(Person::getId, p -> p));
		while (!remainingPersonIds.isEmpty()) {
			Set<Person> currentComponent = new HashSet<>();
			Stack<String> stack = new Stack<>();
			stack.push(remainingPersonIds.iterator().next());
			while (!stack.isEmpty()) {
				String currentId = stack.pop();
				if (remainingPersonIds.remove(currentId)) {
					Person currentPerson = personsMap.get(currentId);
					if (currentPerson==null) continue;
					currentComponent.add(currentPerson);
					for (String otherId : remainingPersonIds) {
						Person otherPerson = personsMap.get(otherId);
						if (areConnected(currentPerson, otherPerson)) {
							stack.push(otherId);
						}
					}
				}
			}

			if (!currentComponent.isEmpty()) {
				components.add(currentComponent);
			}
		}
		return components;
	}

	/**
	 * Linked by a parent-child relation, by person1 listing person2 as partner, by equal parent
	 * collections, or by sharing at least one parent id.
	 */
	private static boolean areConnected(Person person1, Person person2) {
		if (person1.getParents().contains(person2) || person2.getParents().contains(person1)) return true;
		if (person1.getPartners().contains(person2)) return true;
		if (person1.getParents().equals(person2.getParents())) return true;
		Set<String> p2Ids = person2.getParents().stream().map(Person::getId).collect(Collectors.toSet());
		if (person1.getParents().stream().map(Person::getId).anyMatch(p2Ids::contains))
			return true;
		return false;
	}

	/**
	 * Moves upward from a person to the placeholder whose members contain it; for example, if A is
	 * in reduction R1 and R1 is in R2, the result is R2. The walk stops after at most size+1 steps
	 * even if the reductions form a cycle.
	 */
	public static Person findRootPerson(Person person) {
		Person root = person;
		// Begrenzung gegen Endlosschleifen bei zyklischen Reduktionen
		int safety = 0;
		while (root != null && safety++ <= DocumentController.getInstance().getDocument().getReduction().size()) {
			Person currentPerson = root;
			Optional<Person> parentInReduction = DocumentController.getInstance().getDocument().getReduction().entrySet().stream()
				.filter(entry -> entry.getValue().getPersons().contains(currentPerson))
				.map(entry -> DocumentController.getInstance().getPerson(entry.getKey()))
				.filter(Objects::nonNull)
				.findFirst();
			if (parentInReduction.isEmpty()) return root;
			root = parentInReduction.get();
		}
		return root;
	}

	public static void unreduce(Person anchorPerson) {
		// The entry is removed first, so both dissolveReduction and the refresh see the map
		// without it; a person that is not a placeholder is left unchanged.
		ReducedInfo reducedInfo = DocumentController.getInstance().getDocument().getReduction().remove(anchorPerson.getId());
		if (reducedInfo==null) return;
		dissolveReduction(anchorPerson, reducedInfo);
		DocumentController.getInstance().getTreeBuilder().refresh();
	}

	public static void dissolveReduction(Person anchorPerson, ReducedInfo reducedInfo) {
		// Ids that no longer resolve to a person are dropped.
		Set<Person> reducedPersons = reducedInfo.getPersons().stream().filter(Objects::nonNull).collect(Collectors.toSet());
		if (anchorPerson!=null) {
			// Iterates over a copy because the loop removes partners. A link is restored in both
			// directions only for members that still list that partner.
			for (Person partner : new HashSet<>(anchorPerson.getPartners())) {
				anchorPerson.removePartner(partner);
				partner.removePartner(anchorPerson);
				for (Person reducedPerson : reducedPersons) {
					if (reducedPerson.getPartners().contains(partner)) {
						reducedPerson.addPartner(partner);
						partner.addPartner(reducedPerson);
					}
				}
			}
			// The list is collected before changes are made. Visible children of the placeholder
			// are reattached to the anchor member only, not to every member.
			for (Person child : DocumentController.getInstance().getVisiblePersons().stream()
				.filter(p -> p.getParents().contains(anchorPerson)).toList()) {
				child.removeParent(anchorPerson);
				reducedInfo.getAnchor().ifPresent(child::addParent);
			}
			for (Person parent : new HashSet<>(anchorPerson.getParents())) {
				anchorPerson.removeParent(parent);
				for (Person reducedPerson : reducedPersons) {
					if (reducedPerson.getParents().contains(parent)) {
						reducedPerson.addParent(parent);
					}
				}
			}
			DocumentController.getInstance().removePerson(anchorPerson.getId());
		}
		// Members are unflagged even when no placeholder person was given.
		for (Person reducedPerson : reducedPersons) {
			reducedPerson.setReduced(false);
		}
		reducedInfo.getBreakedEdges().forEach(breakId -> DocumentController.getInstance().getDocument().getBreakedEdges()
			.add(breakId));
	}

	/**
	 * Unknown JSON fields are ignored, and an empty id set or a blank anchor is left out when
	 * writing.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ReducedInfo {

		@JsonInclude(JsonInclude.Include.NON_EMPTY)
		@JsonProperty("reducedPersons")
		@JsonPropertyOrder(alphabetic = true)
		Set<String> persons = new HashSet<>();

		@JsonInclude(JsonInclude.Include.NON_EMPTY)
		@JsonProperty("reducedBreakedEdges")
		@JsonPropertyOrder(alphabetic = true)
		Set<String> breakedEdges = new HashSet<>();

		@JsonInclude(JsonInclude.Include.NON_EMPTY)
		@JsonProperty("anchorId")
		String anchorId = "";

		/**
		 * Filled only when the JSON lists full person objects instead of plain ids.
		 */
		Set<Person> personNodes = new HashSet<>();

		public Set<Person> getPersonNodes() { return personNodes; }

		@JsonSetter("reducedPersons")
		public void setReducedPersonsCompatible(JsonNode node) {
			// Dies wird von Jackson einmalig aufgerufen
			if (node.isArray()) {
				for (JsonNode element : node) {
					if (element.isObject()) {
						// Objekt: Person einlesen und ihre ID übernehmen
						try {
							Person person = FamilyTreeFile.jsonMapper.treeToValue(element, Person.class);
							persons.add(person.getId());
							personNodes.add(person);
						} catch (JsonProcessingException e) {
							throw new RuntimeException(e);
						}
					} else if (element.isTextual()) {
						// String: nur die ID
						persons.add(element.asText());
					}
				}
			}
		}

		/**
		 * Resolves the ids against the current document on every call. An unknown id produces a
		 * null entry, which is why callers filter nulls.
		 */
		public Set<Person> getPersons() {
			return persons.stream()
				.map(DocumentController.getInstance()::getPerson)
				.collect(Collectors.toSet());
		}

		public Set<String> getBreakedEdges() { return breakedEdges; }

		public Optional<Person> getAnchor() {
			return Optional.ofNullable(DocumentController.getInstance().getPerson(anchorId));
		}

		@Override
		public String toString() {
			return "ReducedInfo{persons=" + persons + ", breakedEdges=" + breakedEdges + ", anchorId='" + anchorId + "'}";
		}
	}
}
