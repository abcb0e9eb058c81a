package de.cydalin.stammbaum.data.layout;

import de.cydalin.stammbaum.data.drawing.Drawing;
import de.cydalin.stammbaum.data.drawing.VisualNode;
import de.cydalin.stammbaum.data.model.Gender;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.PosAlgo;
import de.cydalin.stammbaum.data.render.NodeOrdering;
import de.cydalin.stammbaum.data.render.NodePrefixes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base of the generation-row layouts: the helpers that place relatives around a person and fold
 * partial results (offsets per generation, in drawing units) into each other without overlap.
 * Subclasses decide the walk in {@link #layoutSubtree}.
 */
public abstract class FontState {

    /** The drawing the layout is made for; {@link #placeNode} looks for free room in it. */
    protected final Drawing drawing;

    /**
     * Persons laid out from their partner's side; {@link #layoutLeaf} does not place them as
     * relatives of someone else.
     */
    protected Set<Person> linkedPersons = new HashSet<>();

    /** CHILDREN_FIRST: alignment moves couples over their children instead of the other way. */
    protected boolean childrenFirst;

    protected FontState(Drawing drawing) {
        this.drawing = drawing;
    }

    public void applyOptions(LayoutOptions options) {
        // Any other algorithm, FREESTYLE included, means couples stay and children move.
        childrenFirst = options.algorithm() == PosAlgo.CHILDREN_FIRST;
    }

    /** Lays out the person, its partners and their descendants from the given offset. */
    protected abstract Map<Integer, NodeOffsets> layoutSubtree(Person pedigree, double pedigreeoffset,
                                                               HashSet<Person> visited, int separation,
                                                               int direction, int before);

    /**
     * X for a person the layout did not reach, in the row at height y: beside a placed partner,
     * parent or child if that spot is free, otherwise right of the rightmost person of the row.
     */
    public double placeNode(Person person, VisualNode node, double y) {
        // The row is every person node, or copy, within one unit of y, except the node itself.
        List<Double> rowXs = drawing.getNodes().stream()
                .filter(n -> n != node && Math.abs(n.getY() - y) < 1)
                .filter(n -> n.getType() == VisualNode.NodeType.PERSON || n.getType() == VisualNode.NodeType.PERSON_COPY)
                .map(VisualNode::getX).toList();
        List<Person> relatives = new ArrayList<>(person.getPartners());
        relatives.addAll(person.getParents());
        relatives.addAll(person.getChildren());
        for (Person relative : relatives) {
            VisualNode placed = drawing.getNodeById(relative.getId());
            if (placed == null) continue;
            // The spot right of the relative is tried before the left one, for partners first,
            // then parents, then children.
            for (int side : new int[]{1, -1}) {
                double candidate = placed.getX() + side * NodePrefixes.spacingLarge;
                // The tolerance lets a distance of exactly one spacing count as free.
                if (rowXs.stream().allMatch(x -> Math.abs(x - candidate) >= NodePrefixes.spacingLarge - 1e-6)) {
                    return candidate;
                }
            }
        }
        // An empty row gives 0.
        return rowXs.stream().mapToDouble(Double::doubleValue).max().stream()
                .map(max -> max + NodePrefixes.spacingLarge).findFirst().orElse(0);
    }

    /**
     * The common children of the couple, spaced evenly and centred below the middle between
     * parent (at offset) and partner (one spacing in direction); each child brings its own
     * subtree. Children already visited keep their place elsewhere.
     */
    protected Map<Integer, NodeOffsets> layoutChildPair(Person parent, Person partner, double offset, int direction,
                                                        HashSet<Person> visited) {
        Map<Integer, NodeOffsets> result = new HashMap<>();
        List<Person> children = parent.getChildren().stream()
                .filter(partner.getChildren()::contains)
                .filter(child -> !visited.contains(child))
                .sorted(NodeOrdering.byBirthThenId)
                .toList();
        if (children.isEmpty()) return result;
        // Each child subtree is laid out at 0 and pushed right until it clears its siblings; the
        // siblings are claimed meanwhile, so a child's own walk does not place them out of order.
        List<Person> claimed = children.stream().filter(linkedPersons::add).toList();
        for (Person child : children) {
            // Each child starts at 0. The rightward merge pushes it clear of the siblings placed
            // before it, so births run left to right.
            Map<Integer, NodeOffsets> sub = layoutSubtree(child, 0, visited, 1, 0, 1);
            mergeShifted(1, result, sub);
        }
        linkedPersons.removeAll(claimed);
        NodeOffsets row = result.get(children.getFirst().getGeneration());
        // If the first child did not land in its row, nothing is centred.
        if (row == null) return result;
        double first = row.getOffsets().getOrDefault(children.getFirst(), 0d);
        // A missing last child falls back to the first, which centres on that child alone.
        double last = row.getOffsets().getOrDefault(children.getLast(), first);
        double middle = offset + direction * NodePrefixes.spacingLarge / 2;
        // Example with spacing 40: offset 100 and direction 1 give middle 120. Children at 0 and
        // 80 shift by 80, to 80 and 160.
        double shift = middle - (first + last) / 2;
        result.values().forEach(r -> r.shift(shift));
        return result;
    }

    /**
     * Places the person's parents above it and its siblings beside it, on the side given by
     * direction, and so on up the line. The person itself must already be in acc; linked persons
     * are left to their partner's side. Returns acc.
     */
    protected Map<Integer, NodeOffsets> layoutLeaf(Person person, double offset, HashSet<Person> visited, int direction,
                                                   Map<Integer, NodeOffsets> acc) {
        acc.computeIfAbsent(person.getGeneration(), g -> new NodeOffsets()).put(person, offset);
        // The parents in Gender's order, grouped by the generation row each goes into.
        List<Person> parents = GroupSorter.groupAndSort(person.getParents().stream()
                .filter(p -> !visited.contains(p) && !linkedPersons.contains(p))
                .toList(), FontState::sideOf, Person::getGeneration);
        // Siblings: other children of the same parents, placed outward one spacing apart.
        List<Person> siblings = person.getParents().stream()
                .flatMap(p -> p.getChildren().stream())
                .distinct()
                .filter(s -> s != person && !visited.contains(s) && !linkedPersons.contains(s))
                .filter(s -> s.getParents().equals(person.getParents()))
                .sorted(NodeOrdering.byBirthThenId)
                .toList();
        // Direction 0 is handled as rightward.
        int step = direction == 0 ? 1 : direction;
        // The parents and siblings are claimed first, so a sibling's own walk does not place them
        // over itself or out of birth order.
        visited.addAll(parents);
        List<Person> claimed = siblings.stream().filter(linkedPersons::add).toList();
        // Left of the person the youngest stands nearest, so the births run left to right.
        for (Person sibling : step > 0 ? siblings : siblings.reversed()) {
            // Each sibling brings its own partners and children.
            mergeShifted(step, acc, layoutSubtree(sibling, offset + step * NodePrefixes.spacingLarge, visited, step, 0, step));
        }
        linkedPersons.removeAll(claimed);
        if (parents.isEmpty()) return acc;
        // The parents stand as a couple centred above the person and its siblings.
        List<Person> family = new ArrayList<>(siblings);
        family.add(person);
        // Never null, because the person was put into this row at the start.
        MinMax span = span(acc.get(person.getGeneration()), family);
        double centre = (span.getMin() + span.getMax()) / 2;
        Map<Integer, NodeOffsets> parentRow = new HashMap<>();
        for (int i = 0; i < parents.size(); i++) {
            Person parent = parents.get(i);
            // Example: two parents stand half a spacing left and right of centre, one stands on
            // it, and three stand at -1, 0 and +1 spacing.
            double x = centre + (i - (parents.size() - 1) / 2.0) * NodePrefixes.spacingLarge;
            // A parent of another generation stands as a copy in the row above the person.
            parentRow.computeIfAbsent(person.getGeneration() + 1, g -> new NodeOffsets()).put(parent, x);
        }
        mergeShifted(step, acc, parentRow);
        // Each parent's own line continues outward: the first to the left, the last to the right.
        for (int i = 0; i < parents.size(); i++) {
            Person parent = parents.get(i);
            // Read back, since the merge above may have moved the parent row.
            double x = acc.get(person.getGeneration() + 1).getOffsets().get(parent);
            // A single parent continues in the person's direction.
            int outward = parents.size() == 1 ? step : (i == 0 ? -1 : 1);
            Map<Integer, NodeOffsets> line = new HashMap<>();
            line.computeIfAbsent(parent.getGeneration(), g -> new NodeOffsets()).put(parent, x);
            mergeShifted(outward, acc, layoutLeaf(parent, x, visited, outward, line));
        }
        return acc;
    }

    /**
     * The partner was placed in another generation: a copy of the partner goes beside the person
     * (one spacing in direction) and the couple's children below them.
     */
    protected Map<Integer, NodeOffsets> layoutBackEdge(Person person, Person partner, double offset, int direction,
                                                       HashSet<Person> visited) {
        Map<Integer, NodeOffsets> result = layoutChildPair(person, partner, offset, direction, visited);
        // The partner copy shares the person's row, added after the children are centred.
        result.computeIfAbsent(person.getGeneration(), g -> new NodeOffsets()).put(partner, offset + direction * NodePrefixes.spacingLarge);
        return result;
    }

    /**
     * Puts the parent into the given generation row at offset, or the nearest free spot further in
     * the separation direction.
     */
    protected void placeParent(Person parent, double offset, int separation, int generation, Map<Integer, NodeOffsets> acc) {
        if (parent == null) return;
        NodeOffsets row = acc.computeIfAbsent(generation, g -> new NodeOffsets());
        int step = separation == 0 ? 1 : separation;
        double x = offset;
        // The spot needs a spacing clear on both sides. It moves one spacing at a time toward
        // separation, with 0 counting as rightward.
        while (!row.isFree(x - NodePrefixes.spacingLarge, x + NodePrefixes.spacingLarge)) {
            x += step * NodePrefixes.spacingLarge;
        }
        row.put(parent, x);
    }

    /**
     * How far incoming must move in direction (sign only) so that no person of it comes closer than
     * one spacing to a different person of the same generation in existing. 0 for direction 0.
     */
    protected double computeShift(int direction, Map<Integer, NodeOffsets> existing, Map<Integer, NodeOffsets> incoming) {
        int sign = Integer.signum(direction);
        if (sign == 0) return 0;
        // The tolerance lets persons exactly one spacing apart count as clear.
        double spacing = NodePrefixes.spacingLarge - 1e-6;
        double shift = 0;
        boolean moved = true;
        // Each round clears every collision at the current shift; moving past one person may hit
        // the next, so it repeats until nothing collides.
        while (moved) {
            moved = false;
            for (Map.Entry<Integer, NodeOffsets> rowEntry : incoming.entrySet()) {
                NodeOffsets other = existing.get(rowEntry.getKey());
                if (other == null) continue;
                for (Map.Entry<Person, Double> in : rowEntry.getValue().getOffsets().entrySet()) {
                    double x = in.getValue() + shift;
                    for (Map.Entry<Person, Double> ex : other.getOffsets().entrySet()) {
                        // The same person in both maps is no collision.
                        if (ex.getKey().equals(in.getKey()) || Math.abs(ex.getValue() - x) >= spacing) continue;
                        // Put in just one spacing past ex on the sign side. Example with spacing
                        // 40: ex at 100, in at 90 and sign + give shift 50, so in stands at 140. A
                        // collision means ex lies within a spacing of the current spot, so each
                        // new shift is further along than the last, and the loop ends.
                        shift = sign > 0 ? ex.getValue() + NodePrefixes.spacingLarge - in.getValue()
                                : ex.getValue() - NodePrefixes.spacingLarge - in.getValue();
                        moved = true;
                        x = in.getValue() + shift;
                    }
                }
            }
        }
        return shift;
    }

    /**
     * Moves source clear of target (see computeShift) and adds it; persons already in target keep
     * their place there.
     */
    protected void mergeShifted(int direction, Map<Integer, NodeOffsets> target, Map<Integer, NodeOffsets> source) {
        // A map merged into itself stays unchanged.
        if (source == target) return;
        double shift = computeShift(direction, target, source);
        source.forEach((generation, row) -> {
            NodeOffsets into = target.computeIfAbsent(generation, g -> new NodeOffsets());
            row.getOffsets().forEach((person, x) -> into.put(person, x + shift));
        });
    }

    /**
     * Lines couples and their common children up: with CHILDREN_FIRST the couple moves over the
     * middle of its children, otherwise the children move under the middle of the couple; a move
     * only happens when the new spots are free.
     */
    protected void alignNodes(HashSet<Person> visited, Map<Integer, NodeOffsets> offsets) {
        Set<Set<Person>> done = new HashSet<>();
        for (Person person : visited) {
            for (Person partner : person.getPartners()) {
                // Each couple is handled once. Partners of different generations are skipped.
                if (!done.add(Set.of(person, partner)) || partner.getGeneration() != person.getGeneration()) continue;
                NodeOffsets parentRow = offsets.get(person.getGeneration());
                if (parentRow == null || !parentRow.getOffsets().containsKey(person) || !parentRow.getOffsets().containsKey(partner)) continue;
                List<Person> children = person.getChildren().stream().filter(partner.getChildren()::contains).toList();
                if (children.isEmpty()) continue;
                NodeOffsets childRow = offsets.get(children.getFirst().getGeneration());
                if (childRow == null || !children.stream().allMatch(childRow.getOffsets()::containsKey)) continue;
                double coupleMiddle = (parentRow.getOffsets().get(person) + parentRow.getOffsets().get(partner)) / 2;
                MinMax childSpan = span(childRow, children);
                double childMiddle = (childSpan.getMin() + childSpan.getMax()) / 2;
                // Positive delta moves right. Which side moves decides the sign.
                double delta = childrenFirst ? childMiddle - coupleMiddle : coupleMiddle - childMiddle;
                if (Math.abs(delta) < 1e-6) continue;
                List<Person> moving = childrenFirst ? List.of(person, partner) : children;
                NodeOffsets row = childrenFirst ? parentRow : childRow;
                // Only the moving row is checked; if any spot is taken, the couple and children
                // stay where they are.
                if (canMove(row, moving, delta)) {
                    moving.forEach(p -> row.getOffsets().put(p, row.getOffsets().get(p) + delta));
                }
            }
        }
    }

    /**
     * Where a parent stands in the couple above its children, in Gender's order: the father
     * BEFORE (left), a diverse parent AFTER (right), the mother between them.
     */
    private static int sideOf(Person parent) {
        Gender gender = parent.getGender();
        // Any gender but MALE and DIVERSE, or none, counts as SAME.
        return gender == Gender.MALE ? GroupSorter.BEFORE : gender == Gender.DIVERSE ? GroupSorter.AFTER : GroupSorter.SAME;
    }

    /** The extent (leftmost and rightmost x) of those persons that stand in the row; null if none does. */
    private static MinMax span(NodeOffsets row, Collection<Person> persons) {
        MinMax span = null;
        for (Person person : persons) {
            Double x = row.getOffsets().get(person);
            if (x == null) continue;
            span = span == null ? new MinMax(x) : span.merge(new MinMax(x));
        }
        return span;
    }

    private static boolean canMove(NodeOffsets row, List<Person> moving, double delta) {
        return moving.stream().allMatch(p -> row.getOffsets().entrySet().stream()
                .filter(e -> !moving.contains(e.getKey()))
                .allMatch(e -> Math.abs(e.getValue() - (row.getOffsets().get(p) + delta)) >= NodePrefixes.spacingLarge - 1e-6));
    }
}
