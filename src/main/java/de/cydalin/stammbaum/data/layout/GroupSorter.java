package de.cydalin.stammbaum.data.layout;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToIntFunction;

/**
 * Groups elements by a key, sorts each group by the elements' relation values
 * and orders the groups by the combined relation of their elements.
 */
final class GroupSorter {

    private GroupSorter() {}

    // ---- Relation constants ----

    /** The element should come before. */
    static final int BEFORE = -1;
    /** No preference. */
    static final int SAME  = 0;
    /** The element should come after. */
    static final int AFTER = 1;
    /** The element should come both before and after. */
    static final int BOTH = 2;

    /**
     * Groups and sorts a list of elements.
     *
     * @param nodes       elements to group and sort
     * @param relation    relation value of each element ({@link #BEFORE}, {@link #SAME},
     *                    {@link #AFTER} or {@link #BOTH})
     * @param keyFunction extracts the group key from each element
     * @return new list with elements grouped by key and sorted by their relation values
     */
    static <T> List<T> groupAndSort(List<T> nodes, ToIntFunction<T> relation,
                                    Function<T, Object> keyFunction) {
        // 1. Sort into groups by key
        Map<Object, List<T>> groups = new LinkedHashMap<>();
        // LinkedHashMap keeps groups in the order their keys first appear in nodes.
        for (T e : nodes) {
            Object key = keyFunction.apply(e);
            // A null key forms its own group, since LinkedHashMap allows null keys.
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(e);
        }

        // 2. Sort elements within each group by relation
        List<List<T>> groupList = new ArrayList<>();
        for (List<T> group : groups.values()) {
            List<T> tmplist = new ArrayList<>(group);
            // BOTH and unknown values sort as SAME, between BEFORE and AFTER; List.sort is stable,
            // so equal values keep input order.
            tmplist.sort(java.util.Comparator.comparingInt(p -> normalizeSign(relation.applyAsInt(p))));
            groupList.add(tmplist);
        }

        // 3. Sort groups among each other by relation
        groupList.sort(Comparator.comparingInt(a -> compareGroups(a, relation)));

        // 4. Concatenate all groups into one list
        List<T> orderedNodes = new ArrayList<>(nodes.size());
        groupList.forEach(orderedNodes::addAll);

        return orderedNodes;
    }

    /**
     * Collapses relation values to one of {BEFORE, SAME, AFTER}.
     */
    private static int normalizeSign(int identifier) {
        // Only the exact values -1 and 1 are kept; 2 and anything else collapse to 0.
        if (identifier == BEFORE)
            return BEFORE;
        if (identifier == AFTER)
            return AFTER;
        return SAME;
    }

    /**
     * Computes the relation of a whole group from its elements' relations:
     * BEFORE if only "before" values occur, AFTER if only "after" values occur, SAME otherwise.
     */
    private static <T> int compareGroups(List<T> group, ToIntFunction<T> relation) {
        boolean hasBefore = false;
        boolean hasAfter = false;
        for (T e : group) {
            int value = relation.applyAsInt(e);
            // BOTH sets both flags, so a group containing it can only rank as SAME.
            hasBefore |= value == BEFORE || value == BOTH;
            hasAfter |= value == AFTER || value == BOTH;
        }
        // An empty group also yields SAME.
        if (hasBefore == hasAfter)
            return SAME; // includes "both" — no preference
        return hasBefore ? BEFORE : AFTER;
    }
}
