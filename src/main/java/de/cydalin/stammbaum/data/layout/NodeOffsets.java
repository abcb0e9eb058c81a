package de.cydalin.stammbaum.data.layout;

import de.cydalin.stammbaum.data.model.Person;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Holds the offsets of the nodes on a single generation level.
 * {@link #put} only sets a node's offset once — subsequent placements at
 * other positions are ignored.
 */
public class NodeOffsets {

    /**
     * Package-visible and mutable; shift replaces this map, so held references to the old map go
     * stale.
     */
    Map<Person, Double> offsets;

    public NodeOffsets() {
        this.offsets = new HashMap<>();
    }

    public Map<Person, Double> getOffsets() {
        return offsets;
    }

    /** Only sets a value if the node is not yet placed on this row. */
    public void put(Person p, double f) {
        // Placing a person a second time at another offset is silently ignored.
        offsets.putIfAbsent(p, f);
    }

    public void remove(Person key) {
        offsets.remove(key);
    }

    /** Translates all offsets by {@code shift}. */
    public void shift(double shift) {
        // Builds a new map instead of updating in place; Collectors.toMap fails on a null offset
        // value.
        offsets = offsets.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        e -> e.getValue() + shift));
    }

    /**
     * An empty row reports 0 as its maximum, not an infinity.
     */
    public double max2() {
        return offsets.values().stream().mapToDouble(f -> f).max().orElse(0);
    }

    /**
     * An empty row reports 0 as its minimum.
     */
    public double min2() {
        return offsets.values().stream().mapToDouble(f -> f).min().orElse(0);
    }

    /**
     * Returns a new instance combining this row with another.
     * This row's entries win over {@code nextLevel}'s on key collisions.
     */
    public NodeOffsets merge(NodeOffsets nextLevel) {
        NodeOffsets ro = new NodeOffsets();
        ro.offsets.putAll(nextLevel.offsets);
        // Put last so this row's offsets overwrite nextLevel's for the same person.
        ro.offsets.putAll(this.offsets);
        return ro;
    }

    /**
     * Both bounds are exclusive: with min 0 and max 10, offsets exactly 0 or 10 still count as
     * free.
     */
    public boolean isFree(double min, double max) {
        return offsets.values().stream().noneMatch(v -> v > min && v < max);
    }
}
