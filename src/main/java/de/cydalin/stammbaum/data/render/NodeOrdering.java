/*
 * Builds comparators and orderings that decide where persons are placed side by side in the drawn
 * tree. sortByPosition sorts by preference, then drawn x position, then partner links, then birth
 * date and id. The result goes through orderWithRelatives, which inserts each person's decision
 * partners and zygotic siblings right after them. byBirthThenId parses ids with Integer.parseInt,
 * so every id it compares must be numeric. Persons without a birth date sort first through
 * LocalDate.MIN.
 */
package de.cydalin.stammbaum.data.render;

import de.cydalin.stammbaum.controller.DateFormats;
import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.data.drawing.Drawing;
import de.cydalin.stammbaum.data.drawing.VisualNode;
import de.cydalin.stammbaum.data.model.Person;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class NodeOrdering {

    /**
     * Orders by birth date (persons without one first), then by numeric id.
     */
    public static final java.util.Comparator<Person> byBirthThenId =
            java.util.Comparator.comparing((Person person) -> person.getBirthDate().orElse(LocalDate.MIN))
                    .thenComparingInt(person -> Integer.parseInt(person.getId()));

    /**
     * Orders the indices 1..limit from the middle outwards, alternating left and right.
     */
    public static List<Integer> alternatingIndices(int limit) {
        List<Integer> ordered = new ArrayList<>(limit);
        // A limit of zero or less yields an empty list.
        if (limit <= 0) return ordered;

        // For limit 5 the left start is 3 and the right start 4; for limit 4 they are 2 and 3.
        int startLeftIndex = (limit + 1) / 2;
        int startRightIndex = startLeftIndex + 1;

        // An odd limit has a single middle element, which is emitted first; limit 5 then yields
        // [3, 2, 4, 1, 5], and limit 4 yields [2, 3, 1, 4].
        if (limit % 2 != 0) {
            ordered.add(startLeftIndex);
            startLeftIndex--;
        }

        int indexOffset = 0;
        // Continues while either side has indices left, so uneven sides still drain fully.
        while (startLeftIndex - indexOffset >= 1 || startRightIndex + indexOffset <= limit) {
            if (startLeftIndex - indexOffset >= 1)
                ordered.add(startLeftIndex - indexOffset);
            if (startRightIndex + indexOffset <= limit)
                ordered.add(startRightIndex + indexOffset);

            indexOffset++;
        }

        return ordered;
    }

    /**
     * Recursively expands the given person through their parents, depth-first and ordered by gender,
     * down to the persons without parents.
     */
    public static List<Person> expandSubtree(Person person) {
        // The result lists the parentless ancestors in gender order at each level. An ancestor
        // reached along two paths appears once per path. sortChildren uses the list size as a
        // subtree measure.
        Set<Person> parents = person.getParents();
        if (parents.isEmpty())
            return new ArrayList<>(List.of(person));
        else {
            return parents.stream()
                    .sorted(Comparator.comparing(Person::getGender))
                    .flatMap(parent -> expandSubtree(parent).stream())
                    .collect(Collectors.toList());
        }
    }

    /**
     * Returns the children common to both persons, ordered by their position in the drawing
     * and with their related persons inserted.
     */
    public static List<Person> commonChildren(Person p1, Person p2, Drawing d) {
        // Copies p1's children before retaining, so neither person's set is modified.
        Set<Person> commonChildren = new HashSet<>(p1.getChildren());
        commonChildren.retainAll(p2.getChildren());

        // With an empty preference set the first sort key is equal for all, so the order starts
        // with x position.
        return sortByPosition(d, commonChildren, new HashSet<>());
    }

    private static List<Person> sortByPosition(Drawing d, Set<Person> members, Set<Person> commonWith) {
        // Preferred persons sort first (false before true), then by node x, with persons lacking a
        // node last via Double.MAX_VALUE. Next comes the total parent count of their partners,
        // then birth date and id.
        return orderWithRelatives(members.stream().sorted(Comparator
                .comparing((Person person) -> !commonWith.contains(person))
                .thenComparing(person -> {
                    VisualNode node = d.getNodeById(person.getId());
                    return node != null ? node.getX() : Double.MAX_VALUE;
                })
                .thenComparing(person -> person.getPartners().stream().mapToInt(p -> p.getParents().size()).sum())
                .thenComparing(NodeOrdering.byBirthThenId)
        ).toList());
    }

    /**
     * Inserts the persons linked to each person in the document directly after that person.
     */
    public static List<Person> orderWithRelatives(List<Person> personsList) {
        List<Person> sortedPeople = new ArrayList<>();
        Set<Person> knownPeople = new HashSet<>();
        for (Person person : personsList) {
            // Each person is emitted at most once. Relatives inserted early are already known, so
            // they are skipped when the loop reaches them and are not expanded themselves.
            if (knownPeople.add(person)) {
                sortedPeople.add(person);

                // Relatives are inserted only for persons that have a birth group in the document.
                DocumentController.getInstance().getDocument().findBirthGroup(person.getId())
                        .ifPresent(parents -> {

                            // Decision partners come first, then zygotic cluster members. Both
                            // skip reduced persons and sort by partners' parent count, then birth
                            // and id.
                            DocumentController.getInstance().getDocument().findDecision(person.getId())
                                    .ifPresent(parentBind -> parentBind.getPersons().stream()
                                            .map(DocumentController.getInstance()::getPerson)
                                            .filter(Predicate.not(Person::isReduced))
                                            .sorted(Comparator
                                                    .comparing((Person other) -> other.getPartners().stream().mapToInt(sub -> sub.getParents().size()).sum())
                                                    .thenComparing(NodeOrdering.byBirthThenId)
                                            )
                                            .forEach(partner -> {
                                                if (knownPeople.add(partner))
                                                    sortedPeople.add(partner);
                                            }));

                            parents.getZygoticClusters().forEach(children -> children.getPersons().stream()
                                    .map(DocumentController.getInstance()::getPerson)
                                    .filter(Predicate.not(Person::isReduced))
                                    .sorted(Comparator
                                            .comparing((Person other) -> other.getPartners().stream().mapToInt(sub -> sub.getParents().size()).sum())
                                            .thenComparing(NodeOrdering.byBirthThenId)
                                    )
                                    .forEach(partner -> {
                                        if (knownPeople.add(partner))
                                            sortedPeople.add(partner);
                                    }));
                        });
            }
        }
        return sortedPeople;
    }

    /**
     * Sorts the parent's partners (named child in the lambdas). Those with a child in the given
     * set sort first, then those of the parent's generation, then those with descendants. Next
     * come those with a child having descendants, then larger expandSubtree sizes, then birth date
     * and id.
     */
    public static List<Person> sortChildren(Person parent, Set<Person> partners) {
        return parent.getPartners().stream()
                .sorted(Comparator
                        .comparing((Person child) -> child.getChildren().stream().anyMatch(partners::contains) ? -1 : 0)
                        .thenComparing(child -> child.getGeneration() != parent.getGeneration())                            // same generation first
                        .thenComparing(child -> !child.hasDescendants())
                        .thenComparing(child -> child.getChildren().stream().noneMatch(Person::hasDescendants))
                        .thenComparing(child -> -expandSubtree(child).size())
                        .thenComparing(NodeOrdering.byBirthThenId)                                                           //Birth date, then index
                )
                .collect(Collectors.toList());
    }

    /**
     * @param partner a person expected to have exactly two parents
     * @return the two parents, sorted by position (LEFT, RIGHT), or an empty list
     */
    public static List<Person> orderParentPair(Person partner, Drawing drawing, HashSet<Person> preferredPartners) {
        // Any count of parents other than two returns an immutable empty list.
        if (partner.getParents().size() != 2)
            return List.of();

        // Parents in preferredPartners sort before the other, otherwise the one further left in
        // the drawing comes first.
        return sortByPosition(drawing, DateFormats.copyOf(partner.getParents()), preferredPartners);
    }
}
