package de.cydalin.stammbaum.controller;

import de.cydalin.stammbaum.data.model.Gender;
import de.cydalin.stammbaum.data.model.Person;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Kinship between persons: ancestors with their distance, descendants, and the name of a
 * relation ("aunt", "first cousin once removed", ...) from the distances of two persons to their
 * closest common ancestor.
 */
public final class Kinship {

    private Kinship() {
    }

    /**
     * The person itself (distance 0) and all its ancestors with the number of generations
     * between them (parents 1, grandparents 2, ...); over several lines the shortest counts.
     */
    public static Map<Person, Integer> relativeDistances(Person person) {
        Map<Person, Integer> distances = new HashMap<>();
        // The queue starts with the person itself at distance 0. List.of rejects a null person.
        Deque<Person> queue = new ArrayDeque<>(List.of(person));
        distances.put(person, 0);
        // This ends even if parent links form a loop, because a person is queued only when it is
        // first put into the map.
        while (!queue.isEmpty()) {
            Person current = queue.poll();
            int next = distances.get(current) + 1;
            for (Person parent : current.getParents()) {
                // breadth first: the first visit is the shortest distance
                if (!distances.containsKey(parent)) {
                    distances.put(parent, next);
                    queue.add(parent);
                }
            }
        }
        return distances;
    }

    /** Children, grandchildren and so on (a new, changeable set). */
    public static Set<Person> findDescendants(Person person) {
        Set<Person> descendants = new HashSet<>();
        Deque<Person> queue = new ArrayDeque<>(person.getChildren());
        while (!queue.isEmpty()) {
            Person child = queue.poll();
            // add is false for a person reached along a second line, for example through two
            // parents who are both descendants. Such a person is expanded only once, and loops
            // end.
            if (descendants.add(child)) {
                queue.addAll(child.getChildren());
            }
        }
        return descendants;
    }

    /**
     * The descendants that can be selected in the tree: all descendants except those merged into a
     * group symbol (a new, changeable set).
     */
    public static Set<Person> findAllowedDescendants(Person person) {
        Set<Person> allowed = findDescendants(person);
        allowed.removeIf(Person::isReduced);
        return allowed;
    }

    /**
     * The relation of {@code other} to {@code proband} with the side of the family it runs
     * through, e.g. "Aunt (maternal)".
     *
     * @param upProband generations from the proband up to the closest common ancestor
     * @param upOther   generations from the other person up to that ancestor
     */
    public static String relationName(int upProband, int upOther, Person other, Person proband) {
        String bare = bareRelationName(upProband, upOther, other, proband);
        // Below 2 the common ancestor is the proband or one of its parents, so there is no family
        // side to name.
        if (upProband < 2) {
            return bare;
        }
        Gender sideParent = parentOnPath(upProband, upOther, other, proband);
        if (sideParent == Gender.FEMALE) {
            return I18n.translate("label.kin.maternal", bare);
        }
        if (sideParent == Gender.MALE) {
            return I18n.translate("label.kin.paternal", bare);
        }
        return bare;
    }

    /** The relation of {@code other} to {@code proband} without the side, e.g. "Aunt". */
    public static String bareRelationName(int upProband, int upOther, Person other, Person proband) {
        // FEMALE becomes "female", giving keys such as "label.kin.sibling.female". Every Gender
        // constant needs a key for each term.
        String gender = other.getGender().name().toLowerCase(Locale.ROOT);
        if (upProband == 0 && upOther == 0) {
            return I18n.translate("label.proband");
        }
        if (upProband == 0) {
            // descendant of the proband
            return greats(upOther - 2, upOther == 1 ? "label.kin.child." : "label.kin.grandchild.", gender);
        }
        if (upOther == 0) {
            // ancestor of the proband
            return greats(upProband - 2, upProband == 1 ? "label.kin.parent." : "label.kin.grandparent.", gender);
        }
        if (upProband == 1 && upOther == 1) {
            return I18n.translate("label.kin.sibling." + gender);
        }
        if (upOther == 1) {
            return greats(upProband - 2, "label.kin.aunt_uncle.", gender);
        }
        if (upProband == 1) {
            return greats(upOther - 2, "label.kin.niece_nephew.", gender);
        }
        // Example: distances 3 and 4 give degree 2 and removed 1. Distances 2 and 2 give degree 1
        // and removed 0, a plain cousin.
        int degree = Math.min(upProband, upOther) - 1;
        int removed = Math.abs(upProband - upOther);
        String cousin = degree == 1 ? I18n.translate("label.kin.cousin." + gender)
                : I18n.translate("label.kin.cousin_degree", I18n.translate("label.kin.cousin." + gender), degree);
        return removed == 0 ? cousin : I18n.translate("label.kin.removed", cousin, removed);
    }

    /** The term with "great-" put in front {@code count} times. */
    private static String greats(int count, String keyPrefix, String gender) {
        String name = I18n.translate(keyPrefix + gender);
        for (int i = 0; i < count; i++) {
            // The previous text is lower-cased at its first letter before it goes into the
            // pattern, so only the bundle's outer pattern decides the capital.
            name = I18n.translate("label.kin.great", decapitalize(name));
        }
        return name;
    }

    private static String decapitalize(String text) {
        return text.isEmpty() ? text : Character.toLowerCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * Gender of the proband's parent through whom the proband reaches a common ancestor with the
     * other person at the given distances; null if there is no such parent or the lines run
     * through both parents.
     */
    private static Gender parentOnPath(int upProband, int upOther, Person other, Person proband) {
        Map<Person, Integer> otherDistances = relativeDistances(other);
        Gender found = null;
        for (Person parent : proband.getParents()) {
            // A parent is on the path if one of its ancestors is upProband - 1 above it and
            // exactly upOther above the other person. Each call walks the ancestry of every parent
            // again.
            boolean onPath = relativeDistances(parent).entrySet().stream()
                    .anyMatch(e -> e.getValue() == upProband - 1 && Integer.valueOf(upOther).equals(otherDistances.get(e.getKey())));
            if (onPath) {
                // Two parents of the same gender on the path still count as one side.
                if (found != null && found != parent.getGender()) {
                    return null;
                }
                found = parent.getGender();
            }
        }
        return found;
    }
}
