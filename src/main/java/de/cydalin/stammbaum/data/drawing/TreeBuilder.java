package de.cydalin.stammbaum.data.drawing;

import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.data.io.FamilyTreeFile;
import de.cydalin.stammbaum.data.layout.LayoutOptions;
import de.cydalin.stammbaum.data.layout.NodeOffsets;
import de.cydalin.stammbaum.data.layout.PedigreeLayout;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.PosAlgo;
import de.cydalin.stammbaum.data.model.ProgenyStatus;
import de.cydalin.stammbaum.data.render.NodeDecorator;
import de.cydalin.stammbaum.data.render.NodeGeometry;
import de.cydalin.stammbaum.data.render.NodeOrdering;
import de.cydalin.stammbaum.data.render.NodePrefixes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.canvas.Canvas;

/**
 * Builds the visual tree of the open document: lays the visible persons out in generation rows
 * (PedigreeLayout), adds the lines between partners and down to their children, applies the
 * positions the user set by hand, lets the adjusters and the edge router tidy up, decorates the
 * person nodes and paints. Manual positions live in the document (graph container, by node id;
 * the ids placed by hand in its layout's manual set).
 */
public class TreeBuilder {

    private final Drawing drawing;
    private Map<Integer, NodeOffsets> generationOffsets = new HashMap<>();
    private boolean dragging;
    private boolean refreshPending;
    /** Nodes a finished drag moved, with their new x; commitMove stores them. */
    private final Map<VisualNode, Double> movedNodes = new IdentityHashMap<>();

    public TreeBuilder(Drawing drawing) {
        this.drawing = drawing;
    }

    public Drawing getDrawing() {
        return drawing;
    }

    /** Offsets of the persons per generation, as the last layout placed them. */
    public Map<Integer, NodeOffsets> getGenerationOffsets() {
        return generationOffsets;
    }

    private DocumentController controller() {
        return drawing.getController();
    }

    private FamilyTreeFile document() {
        return controller().getDocument();
    }

    // ── building ────────────────────────────────────────────────────────

    /**
     * Rebuilds the drawing from the document and paints it. Selected persons stay selected.
     * During a drag the rebuild waits until the drag is finished.
     */
    public void refresh() {
        // A refresh during a drag is only noted. finishMove runs it once the drag ends.
        if (dragging) {
            refreshPending = true;
            return;
        }
        // Nodes are recreated, so the selection is carried over by id.
        Set<String> selectedIds = drawing.getNodes().stream().filter(VisualNode::isSelected)
                .map(VisualNode::getId).collect(Collectors.toSet());
        // Checked before clearAll, which empties the node list.
        boolean firstBuild = drawing.getNodes().isEmpty();
        drawing.clearAll();
        generationOffsets = populate(drawing, true);
        // The decorator works on the controller's current tree builder.
        if (controller().getTreeBuilder() == this) {
            decorate();
        }
        // Selected ids that no longer have a node are dropped.
        selectedIds.stream().map(drawing::getNodeById).filter(java.util.Objects::nonNull)
                .forEach(n -> n.setSelected(true));
        drawing.paint();
        // A tree shown for the first time is fitted into the view, centred (the origin would be the corner).
        if (firstBuild) {
            drawing.zoomToFit();
        }
    }

    /** A drawing of the document laid out automatically, without the positions set by hand. */
    public Drawing buildDrawing() {
        // A separate canvas without stored positions. The offsets of the shown drawing are left
        // untouched.
        Drawing clean = new Drawing(new Canvas(), controller());
        populate(clean, false);
        return clean;
    }

    private static double rowY(int generation) {
        // Parents are one generation above their children (FamilyTreeEditor: parents +1), so a
        // higher generation is drawn higher up.
        return -generation * NodePrefixes.ROW_SPACING;
    }

    private static boolean isPersonNode(VisualNode node) {
        return node.getType() == VisualNode.NodeType.PERSON || node.getType() == VisualNode.NodeType.PERSON_COPY;
    }

    private Map<Integer, NodeOffsets> populate(Drawing target, boolean applyStored) {
        Collection<Person> visible = controller().getVisiblePersons();
        PosAlgo algorithm = controller().getPosAlgo();
        Map<Integer, NodeOffsets> offsets = new HashMap<>();
        PedigreeLayout layout = new PedigreeLayout(offsets, target);
        layout.applyOptions(new LayoutOptions(algorithm));

        // The roots first; then every person the walk did not reach starts a layout of its own.
        List<Person> starts = new ArrayList<>(layout.rootNodes());
        // Sorted by generation, then by birth and id, so unreached persons start their own layouts
        // in a fixed order.
        visible.stream().sorted(Comparator.comparingInt(Person::getGeneration).thenComparing(NodeOrdering.byBirthThenId))
                .forEach(starts::add);
        for (Person start : starts) {
            // A person counts as placed only when it sits in the row of its own generation.
            if (!isPlaced(offsets, start)) {
                layout.computeOffsets(start);
            }
        }

        // Person nodes; a person found in a row other than its own generation is a copy there.
        offsets.forEach((generation, row) -> row.getOffsets().forEach((person, x) -> {
            // The layout may place persons that are hidden. They get no node.
            if (!visible.contains(person)) return;
            if (person.getGeneration() == generation) {
                target.addNode(new VisualNode(person.getId(), VisualNode.NodeType.PERSON, x, rowY(generation)));
            } else {
                // The copy is named after the nearest partner in that row. Without one, the
                // generation number takes that place.
                String besideId = person.getPartners().stream()
                        .filter(p -> p.getGeneration() == generation && row.getOffsets().containsKey(p))
                        .min(Comparator.comparingDouble(p -> Math.abs(row.getOffsets().get(p) - x)))
                        .map(Person::getId).orElse(String.valueOf(generation));
                target.addNode(new VisualNode(copyId(person.getId(), besideId), VisualNode.NodeType.PERSON_COPY, x, rowY(generation)));
            }
        }));
        // Anyone still without a node gets a free place in its row.
        visible.stream().filter(p -> target.getNodeById(p.getId()) == null)
                .sorted(NodeOrdering.byBirthThenId)
                .forEach(person -> {
                    VisualNode node = new VisualNode(person.getId(), VisualNode.NodeType.PERSON, 0, rowY(person.getGeneration()));
                    node.setX(layout.placeNode(person, node, node.getY()));
                    target.addNode(node);
                    // Recorded in the offsets so that getGenerationOffsets includes persons placed
                    // this way.
                    offsets.computeIfAbsent(person.getGeneration(), g -> new NodeOffsets()).put(person, node.getX());
                });

        Map<String, Double> stored = document().getGraphContainer();
        Set<String> manual = document().getLayout().getManual();
        // Positions set by hand (or, in FREESTYLE, every stored one) win over the layout.
        if (applyStored) {
            // Hand-set persons go in before the lines are built, so the connection nodes follow
            // them. Other stored nodes are applied after the adjusters, so the adjusters cannot
            // shift them.
            applyStored(target, stored, manual, algorithm, true);
        }
        addConnections(target, visible);
        TreeLayoutAdjuster.centerParentNodes(target);
        TreeLayoutAdjuster.alignChildrenToParents(target);
        if (applyStored) {
            applyStored(target, stored, manual, algorithm, false);
        }
        EdgeRouter.route(target, person -> true);
        return offsets;
    }

    private static boolean isPlaced(Map<Integer, NodeOffsets> offsets, Person person) {
        NodeOffsets row = offsets.get(person.getGeneration());
        return row != null && row.getOffsets().containsKey(person);
    }

    private static String copyId(String personId, String besideId) {
        // For example, person 7 drawn beside person 3 gets the id duplicatePrefix + "7,3".
        return NodePrefixes.duplicatePrefix + personId + "," + besideId;
    }

    private static void applyStored(Drawing target, Map<String, Double> stored, Set<String> manual,
                                    PosAlgo algorithm, boolean persons) {
        stored.forEach((id, x) -> {
            VisualNode node = target.getNodeById(id);
            if (node == null || isPersonNode(node) != persons) return;
            // The node is also made immovable.
            if (manual.contains(id) || algorithm == PosAlgo.FREESTYLE) {
                node.setX(x);
                node.setMovable(false);
            }
        });
    }

    /**
     * The two nodes a partner line joins: both persons when they share a row, otherwise a person
     * and the copy of its partner beside it. Null when neither is drawn.
     */
    private static VisualNode[] coupleNodes(Drawing target, Person person, Person partner) {
        VisualNode own = target.getNodeById(person.getId());
        VisualNode other = target.getNodeById(partner.getId());
        // Same row means the y values differ by less than one unit.
        if (own != null && other != null && Math.abs(own.getY() - other.getY()) < 1) return new VisualNode[]{own, other};
        VisualNode partnerCopy = target.getNodeById(copyId(partner.getId(), person.getId()));
        if (own != null && partnerCopy != null) return new VisualNode[]{own, partnerCopy};
        VisualNode personCopy = target.getNodeById(copyId(person.getId(), partner.getId()));
        if (personCopy != null && other != null) return new VisualNode[]{personCopy, other};
        return null;
    }

    private void addConnections(Drawing target, Collection<Person> visible) {
        Set<String> removed = document().getBreakedEdges();
        Set<Person> childrenWithParentLine = new HashSet<>();
        List<Person> sorted = visible.stream().sorted(NodeOrdering.byBirthThenId).toList();
        for (Person person : sorted) {
            for (Person partner : person.getPartners()) {
                // Ids are compared as strings, so each couple is handled once, from the side with
                // the smaller id. For example, "10" comes before "9".
                if (!visible.contains(partner) || person.getId().compareTo(partner.getId()) >= 0) continue;
                VisualNode[] couple = coupleNodes(target, person, partner);
                // Partners drawn in different rows get no partner line.
                if (couple == null || Math.abs(couple[0].getY() - couple[1].getY()) >= 1) continue;
                VisualNode a = couple[0];
                VisualNode b = couple[1];
                // Ordered left to right, because the edge keys, and thus the removed edges they
                // are matched against, depend on this order.
                if (a.getX() > b.getX()) {
                    VisualNode swap = a;
                    a = b;
                    b = swap;
                }
                String pairId = NodePrefixes.pairId(person.getId(), partner.getId());
                VisualNode pair = NodeGeometry.createBindingNode(NodeGeometry.midpoint(a, b), pairId, target);
                // Any non-zero consanguinity draws a blood line.
                VisualEdge.EdgeStyle style = person.getConsanguinity(partner) != 0
                        ? VisualEdge.EdgeStyle.BLOOD : VisualEdge.EdgeStyle.STANDARD;
                connect(target, removed, a, pair, style);
                connect(target, removed, pair, b, style);

                // Only children common to both partners and visible hang from the couple.
                List<Person> children = person.getChildren().stream()
                        .filter(partner.getChildren()::contains).filter(visible::contains).toList();
                if (!children.isEmpty()) {
                    addDescent(target, removed, pair, NodePrefixes.groupPrefix + pairId, children);
                    childrenWithParentLine.addAll(children);
                } else if (person.getProgenyStatus() != ProgenyStatus.OPEN || partner.getProgenyStatus() != ProgenyStatus.OPEN) {
                    VisualNode status = new VisualNode(NodePrefixes.progenyStatusPrefix + "_CENTER_" + person.getId() + "," + partner.getId(),
                            VisualNode.NodeType.BINDING, pair.getX(), pair.getY() + NodePrefixes.ROW_SPACING / 4);
                    target.addNode(status);
                    connect(target, removed, pair, status, VisualEdge.EdgeStyle.STANDARD);
                }
            }
        }
        for (Person person : sorted) {
            VisualNode node = target.getNodeById(person.getId());
            if (node == null) continue;
            // Children of this person alone (no visible second parent) hang from the person.
            List<Person> ownChildren = person.getChildren().stream().filter(visible::contains)
                    .filter(c -> !childrenWithParentLine.contains(c))
                    .filter(c -> c.getParents().stream().filter(visible::contains).count() == 1).toList();
            if (!ownChildren.isEmpty()) {
                addDescent(target, removed, node, NodePrefixes.groupPrefix + person.getId(), ownChildren);
            }
            // Requires no children at all, visible or not, and no visible partner.
            if (person.getPartners().stream().noneMatch(visible::contains) && person.getChildren().isEmpty()
                    && person.getProgenyStatus() != ProgenyStatus.OPEN) {
                VisualNode status = new VisualNode(NodePrefixes.progenyStatusPrefix + "_CENTER_" + person.getId(),
                        VisualNode.NodeType.BINDING, node.getX(), node.getY() + NodePrefixes.ROW_SPACING / 4);
                target.addNode(status);
                connect(target, removed, node, status, VisualEdge.EdgeStyle.STANDARD);
            }
        }
    }

    /** Line from the parents' node down to a sibship line and from there to each child. */
    private static void addDescent(Drawing target, Set<String> removed, VisualNode from, String groupId, List<Person> children) {
        // The sibship line lies half a row below the parents' node.
        double groupY = from.getY() + NodePrefixes.ROW_SPACING / 2;
        VisualNode group = new VisualNode(groupId, VisualNode.NodeType.BINDING, from.getX(), groupY);
        target.addNode(group);
        connect(target, removed, from, group, VisualEdge.EdgeStyle.STANDARD);
        for (Person child : children) {
            VisualNode childNode = target.getNodeById(child.getId());
            if (childNode == null) continue;
            VisualNode top = new VisualNode(NodePrefixes.topPrefix + child.getId(), VisualNode.NodeType.BINDING,
                    childNode.getX(), Math.min(groupY, childNode.getY()));
            target.addNode(top);
            connect(target, removed, group, top, VisualEdge.EdgeStyle.STANDARD);
            connect(target, removed, top, childNode, VisualEdge.EdgeStyle.STANDARD);
        }
    }

    /** Adds the edge "a-b" unless the user removed it. */
    private static void connect(Drawing target, Set<String> removed, VisualNode a, VisualNode b, VisualEdge.EdgeStyle style) {
        // The key is made of both node ids. Removed edges are stored under this key, so the order
        // of a and b matters.
        String key = a.getId() + "-" + b.getId();
        if (removed.contains(key)) return;
        target.addEdge(new VisualEdge(key, a, b)).setStyle(style);
    }

    private void decorate() {
        for (Person person : controller().getVisiblePersons()) {
            NodeDecorator.drawNode(person);
        }
        // Person copies also get a relation label.
        drawing.getNodes().stream().filter(n -> n.getType() == VisualNode.NodeType.PERSON_COPY)
                .forEach(NodeDecorator::drawRelationLabel);
    }

    // ── positions ───────────────────────────────────────────────────────

    /** Positions to save, as the save writes them: the stored ones (commitMove stores those placed by hand), by id. */
    public Map<String, Double> getGraphContainer() {
        // A copy, so changing the returned map does not change the document.
        return new HashMap<>(document().getGraphContainer());
    }

    /** Takes over stored positions (e.g. of an older version) and rebuilds. */
    public void setGraph(Map<String, Double> positions) {
        // The map is copied. Null means no stored positions.
        document().setGraphContainer(new HashMap<>(positions == null ? Map.of() : positions));
        refresh();
    }

    /** Drops the drawing and any drag in progress. */
    public void reset() {
        dragging = false;
        refreshPending = false;
        movedNodes.clear();
        generationOffsets = new HashMap<>();
        drawing.clearAll();
    }

    /** Forgets every position set by hand and lays the tree out again. */
    public void resetManualPositions() {
        Set<String> manual = document().getLayout().getManual();
        // Only positions of hand-placed ids are removed. Other stored positions, e.g. from
        // FREESTYLE, stay.
        manual.forEach(document().getGraphContainer()::remove);
        manual.clear();
        refresh();
    }

    /**
     * Forgets the hand-set positions of the given persons, and of the line nodes named after them
     * (e.g. "PARTNER_3,7" for person 7), and lays the tree out again.
     */
    public void resetPositions(List<Person> persons) {
        Set<String> ids = persons.stream().map(Person::getId).collect(Collectors.toSet());
        List<String> reset = document().getLayout().getManual().stream()
                .filter(id -> java.util.Arrays.stream(id.split("[_,]")).anyMatch(ids::contains))
                .toList();
        reset.forEach(document().getLayout().getManual()::remove);
        reset.forEach(document().getGraphContainer()::remove);
        // The persons' own stored positions are removed even when they are not marked as set by
        // hand.
        ids.forEach(document().getGraphContainer()::remove);
        refresh();
    }

    public boolean hasCustomPosition(Person person) {
        return document().getLayout().getManual().contains(person.getId());
    }

    /** Makes the given persons (one, or a couple) the index and clears the flag on everyone else. */
    public void setIndex(List<Person> persons) {
        // Persons not in the list lose the flag.
        controller().getAllPersons().forEach(p -> p.setIndex(persons.contains(p)));
        refresh();
    }

    /** Removes a connection line; the document remembers it, so rebuilding leaves it out. */
    public void removeEdge(VisualEdge edge) {
        // Remembered in the document so that later rebuilds also leave the edge out.
        document().getBreakedEdges().add(edge.getKey());
        drawing.getEdges().remove(edge.getKey());
        drawing.paint();
    }

    /**
     * The nearest person to the left (direction -1) or right (1) in the same row as the given
     * person, if any.
     */
    public Optional<Person> neighbourOf(int direction, Person person) {
        VisualNode node = drawing.getNodeById(person.getId());
        if (node == null) return Optional.empty();
        return drawing.getNodes().stream()
                .filter(n -> n.getType() == VisualNode.NodeType.PERSON && n != node)
                .filter(n -> Math.abs(n.getY() - node.getY()) < 1)
                .filter(n -> Math.signum(n.getX() - node.getX()) == Math.signum(direction))
                .min(Comparator.comparingDouble(n -> Math.abs(n.getX() - node.getX())))
                .map(n -> controller().getPerson(n.getId()));
    }

    // ── dragging ────────────────────────────────────────────────────────

    /** A drag has started: rebuilds wait until finishMove. */
    public void beginDrag() {
        dragging = true;
        movedNodes.clear();
    }

    /**
     * After a press that was no click: couples moved together take their connecting nodes along,
     * and every node whose x differs from startXs is remembered for commitMove.
     */
    public void commitDrag(Map<VisualNode, Double> startXs) {
        // Couples are aligned before comparing x, so connecting nodes moved along with them are
        // also recorded.
        TreeLayoutAdjuster.alignCoupleNodes(drawing, startXs);
        movedNodes.clear();
        drawing.getAllNodes().stream()
                .filter(n -> n.getType() != VisualNode.NodeType.JUMP)
                .filter(n -> startXs.containsKey(n) && Math.abs(startXs.get(n) - n.getX()) > 1e-6)
                .forEach(n -> movedNodes.put(n, n.getX()));
    }

    /**
     * Stores the x of the moved nodes and of every node marked as placed by hand, and reroutes the
     * lines of the moved persons.
     */
    public void commitMove() {
        Map<String, Double> stored = document().getGraphContainer();
        Set<String> manual = document().getLayout().getManual();
        // Moved nodes are stored whether or not they are marked as set by hand. Nodes marked as
        // set by hand are stored again with their current x.
        movedNodes.forEach((node, x) -> stored.put(node.getId(), x));
        drawing.getNodes().stream().filter(n -> manual.contains(n.getId()))
                .forEach(n -> stored.put(n.getId(), n.getX()));
        Set<String> movedIds = movedNodes.keySet().stream().map(VisualNode::getId).collect(Collectors.toSet());
        // Only the lines of the moved persons are rerouted.
        EdgeRouter.route(drawing, person -> movedIds.contains(person.getId()));
    }

    /** Ends the drag; a rebuild asked for meanwhile runs now, otherwise the view is repainted. */
    public void finishMove() {
        dragging = false;
        movedNodes.clear();
        if (refreshPending) {
            refreshPending = false;
            refresh();
        } else {
            drawing.paint();
        }
    }

    /**
     * Persons that the moved ones of the dragged set now line up with (same x); the drawing
     * highlights them as snap lines.
     */
    public Set<VisualNode> computeSnapLines(Set<VisualNode> dragged, Map<VisualNode, Double> startXs) {
        List<VisualNode> moved = dragged.stream().filter(TreeBuilder::isPersonNode)
                .filter(n -> startXs.containsKey(n) && Math.abs(startXs.get(n) - n.getX()) > 1e-6).toList();
        // Compared by identity, so each node object is counted on its own.
        Set<VisualNode> aligned = Collections.newSetFromMap(new IdentityHashMap<>());
        // Only persons outside the dragged set can be aligned with, within 1e-6.
        drawing.getNodes().stream().filter(TreeBuilder::isPersonNode).filter(n -> !dragged.contains(n))
                .filter(n -> moved.stream().anyMatch(m -> Math.abs(m.getX() - n.getX()) < 1e-6))
                .forEach(aligned::add);
        return aligned;
    }
}
