/*
 * Moves nodes of an already laid-out family-tree Drawing sideways, changing only x coordinates and
 * reading y values solely to match rows. Each public method is a separate pass. Most passes walk
 * the visible persons and their partnerships from DocumentController and find nodes through ids
 * built with NodePrefixes. Positions count as equal within 1e-6, nodes are on the same row when
 * their y values differ by less than 1.0, and gaps are measured in NodePrefixes.spacingLarge,
 * written S below. alignCoupleNodes needs a map of x positions captured before an earlier move,
 * and separateCouples reports every node it moved.
 */
package de.cydalin.stammbaum.data.drawing;

import de.cydalin.stammbaum.controller.DateFormats;
import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.render.NodePrefixes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class TreeLayoutAdjuster {

    /**
     * Passes a couple's move on to their related nodes. When both partners moved by the same
     * nonzero amount since initialPositions was taken, each node from the connection graph that is
     * still at its initial x moves by that amount too; related nodes that were already moved
     * elsewhere stay where they are.
     */
    public static void alignCoupleNodes(Drawing drawing, Map<VisualNode, Double> initialPositions) {

        ConnectionGraph graph = ConnectionGraph.create(drawing);

        DocumentController.getInstance().getVisiblePersons().forEach(person -> {
            // The id comparison visits each partnership once, from the side with the smaller id.
            person.getPartners().stream().filter(p -> person.getId().compareTo(p.getId()) < 0).forEach(partner -> {
                    VisualNode node1 = drawing.getNodeById(person.getId());
                    VisualNode node2 = drawing.getNodeById(partner.getId());

                    // A pair is left alone if either partner has no node or no recorded start
                    // position.
                    if (node1 == null || node2 == null || !initialPositions.containsKey(node1) || !initialPositions.containsKey(node2)) return;

                    double shift1 = node1.getX() - initialPositions.get(node1);

                    if (Math.abs(shift1) < 1e-6) {
                        return; // node wasn't shifted, skip processing
                    }

                    double shift2 = node2.getX() - initialPositions.get(node2);

                    if (Math.abs(shift2 - shift1) > 1e-6) {
                        return; // both nodes need to be shifted by the same amount
                    }

                    // Example: the partners started at 100 and 200 and are now at 130 and 230, so
                    // the shift is 30. A related node still at its initial 150 goes to 180, while
                    // one that started at 150 but is now at 160 is left alone.
                    for (VisualNode node : graph.findRelatedNodes(person, partner)) {
                        Double nx = initialPositions.get(node);
                        if (nx == null) continue;   // node has no initial position, skip it
                        if (Math.abs(node.getX() - nx) < 1e-6) node.setX(nx + shift1);
                    }

                    return;
            });
        });
    }

    /**
     * Puts diagonal top label nodes half a spacing beside their person node, on the side of the
     * nearest other neighbour. Adjacency is built in both directions from the edges and keyed by
     * identity, so node copies that share an id stay separate keys.
     */
    public static void spreadLabelledNodes(Drawing drawing) {
        Map<VisualNode, List<VisualNode>> connectionMap = new IdentityHashMap<>();

        drawing.getEdges().values().forEach(edge -> {
            connectionMap.computeIfAbsent(edge.getStart(), l -> new ArrayList<>()).add(edge.getEnd());
            connectionMap.computeIfAbsent(edge.getEnd(), l -> new ArrayList<>()).add(edge.getStart());
        });

        Map<String, List<VisualNode>> nodeGroups = new HashMap<>();

        // Grouping by id puts every label object with the same id into one list, and they all get
        // the same position.
        connectionMap.keySet().stream().filter(n ->  n.getId().startsWith(NodePrefixes.topPrefix + NodePrefixes.diagonalPrefix))
                .forEach(node -> nodeGroups.computeIfAbsent(node.getId(), i -> new ArrayList<>()).add(node));

        // find siblings of diagonal top labels and shift them there
        nodeGroups.forEach((id, nodes) -> {
            // The reference is the first person node adjacent to any member of the group; which
            // one comes first follows the iteration order of the edge map.
            VisualNode refNode = nodes.stream().flatMap(n -> connectionMap.get(n).stream()).filter(TreeLayoutAdjuster::isPersonNode).findFirst().orElse(null);

            if (refNode == null) return;

            double refX = refNode.getX();

            // The side is chosen by the nearest neighbour that is neither a person nor a jump node
            // and is not already in the reference column.
            Optional<VisualNode> correspondingNode = nodes.stream().flatMap(n -> connectionMap.get(n).stream())
                    .filter(cn -> !isPersonNode(cn) && !cn.getType().equals(VisualNode.NodeType.JUMP))
                    .filter(cn -> Math.abs(cn.getX() - refX) > 1e-6)
                    .min(Comparator.comparingDouble(cn -> Math.abs(cn.getX() - refX)));

            if (correspondingNode.isEmpty()) return;

            double direction = Math.signum(correspondingNode.get().getX() - refX);

            // Example: refX is 100 and that neighbour is at 130, so direction is +1 and every
            // label goes to 100 + S/2; a neighbour at 70 would send them to 100 - S/2.
            nodes.forEach(n -> {
                if (Math.abs(n.getX() - (refX + direction * NodePrefixes.spacingLarge / 2)) > 1e-6) {
                    n.setX(refX + direction * NodePrefixes.spacingLarge / 2);
                }
            });
        });
    }

    /**
     * Re-centres each couple's pair node between the two spouse nodes on its row and moves related
     * nodes by the same shift. The connection graph is built only when the first shift is needed,
     * from the positions at that moment, and is reused for later couples.
     */
    public static void centerParentNodes(Drawing drawing) {
        ConnectionGraph graph = null;

        for (Person person : DocumentController.getInstance().getVisiblePersons()) {
            for (Person partner : person.getPartners()) {

                if (person.getId().compareTo(partner.getId()) >= 0) continue;

                String key = NodePrefixes.pairId(person.getId(), partner.getId());
                VisualNode pairNode = drawing.getNodeById(key);
                VisualNode personNode = findSpouseNode(drawing, person, partner, pairNode);
                // findSpouseNode returns null when pairNode is missing, so the null check below
                // covers all three lookups.
                VisualNode partnerNode = findSpouseNode(drawing, partner, person, pairNode);     // same procedure because it works with both and there is only one pairNode

                if (pairNode == null || personNode == null || partnerNode == null) continue;

                double leftX = Math.min(personNode.getX(), partnerNode.getX());
                double rightX = Math.max(personNode.getX(), partnerNode.getX());

                double target;

                // Spouses closer together than S share the midpoint, e.g. 0 and 80 with S = 100
                // give 40; otherwise a slot free of other nodes on the row is searched between
                // them.
                if (rightX - leftX < NodePrefixes.spacingLarge - 1e-6) {
                    target = (leftX + rightX) / 2.0;
                } else {
                    target = findFreeY(drawing, pairNode, personNode, partnerNode, leftX, rightX);
                }

                double shift = target - pairNode.getX();

                if (Math.abs(shift) < 1e-6) continue;

                if (graph == null) graph = ConnectionGraph.create(drawing);

                // Only nodes reachable from this couple in the graph are candidates, and the
                // prefix filter below narrows them further; distance nodes whose id continues with
                // the duplicate prefix stay in place.
                for (VisualNode node : graph.findRelatedNodes(person, partner)) {
                    String nodeId = node.getId();

                    // only nodes with one of these prefixes are moved along
                    if (!(nodeId.startsWith(NodePrefixes.partnerPrefix)
                            || nodeId.startsWith(NodePrefixes.groupPrefix)
                            || nodeId.startsWith(NodePrefixes.bloodPrefix)
                            || nodeId.startsWith(NodePrefixes.progenyStatusPrefix)
                            || nodeId.startsWith(NodePrefixes.topPrefix + NodePrefixes.distancePrefix)
                            || (nodeId.startsWith(NodePrefixes.distancePrefix) && !nodeId.startsWith(NodePrefixes.distancePrefix + NodePrefixes.duplicatePrefix)))) {
                        continue;
                    }

                    // The shift is added rather than set, so the moved nodes keep their offsets to
                    // each other.
                    node.setX(node.getX() + shift);
                }
            }
        }
    }

    /**
     * Returns an x coordinate, not a y. It is the point between the spouses, at least S/2 inside
     * each of them, that is nearest the pair node's current x and at least S/2 away from every
     * other person or partner node on the pair's row. It is called only when the spouses are at
     * least S apart, so minSlot <= maxSlot.
     */
    private static double findFreeY(Drawing drawing, VisualNode pairNode, VisualNode personNode,
                                     VisualNode partnerNode, double leftX, double rightX) {

        double minSlot = leftX + NodePrefixes.spacingLarge / 2.0;
        double maxSlot = rightX - NodePrefixes.spacingLarge / 2.0;

        List<Double> obstacleXs = drawing.getNodes().stream()
                .filter(n -> n != pairNode && n != personNode && n != partnerNode)
                .filter(n -> Math.abs(n.getY() - pairNode.getY()) < 1.0)
                .filter(n -> isPersonNode(n) || n.getId().startsWith(NodePrefixes.partnerPrefix))
                .map(VisualNode::getX)
                .toList();

        // The candidates are the current x clamped into the slot range, both ends of the range,
        // and the two points S/2 to either side of each obstacle.
        List<Double> candidates = new ArrayList<>(List.of(Math.max(minSlot, Math.min(maxSlot, pairNode.getX())), minSlot, maxSlot));

        for (double ox : obstacleXs) {
            candidates.add(ox - NodePrefixes.spacingLarge / 2.0);
            candidates.add(ox + NodePrefixes.spacingLarge / 2.0);
        }

        // If no candidate clears every obstacle, the clamped current x is returned.
        double defaultValue = candidates.get(0);

        // Example with S = 100: spouses at 0 and 400 give the range 50 to 350. With an obstacle at
        // 200 and the pair at 210, 210 is too close to the obstacle; of 150 and 250, 250 is nearer
        // and is chosen.
        return candidates.stream()
                .filter(c -> c >= minSlot - 1e-6 && c <= maxSlot + 1e-6)
                .filter(c -> obstacleXs.stream().allMatch(ox -> Math.abs(ox - c) > NodePrefixes.spacingLarge / 2.0 - 1e-6))
                .min(Comparator.comparingDouble(c -> Math.abs(c - pairNode.getX())))
                .orElse(defaultValue);
    }

    /**
     * Runs at most five passes of trySeparatePair and stops after the first pass that moves
     * nothing. The identity set collects every node moved in any pass.
     */
    public static Set<VisualNode> separateCouples(Drawing drawing) {
        Set<VisualNode> movedNodes = Collections.newSetFromMap(new IdentityHashMap<>());

        for (int pass = 0; pass < 5; pass++) {
            if (!trySeparatePair(drawing, movedNodes)) break;
        }

        return movedNodes;
    }

    /**
     * Moves couples whose vertical line, from the pair node down to their topmost drawn child, is
     * crossed by unrelated group or top label nodes. Each couple is shifted by the smallest step
     * that clears the line without crowding other person nodes of the family. Returns whether
     * anything moved.
     */
    private static boolean trySeparatePair(Drawing drawing, Set<VisualNode> movedNodes) {
        boolean changed = false;

        for (Person person : DocumentController.getInstance().getVisiblePersons()) {
            for (Person partner : person.getPartners()) {
                if (person.getId().compareTo(partner.getId()) >= 0) continue;
                // A couple is skipped if either spouse has more than one partner.
                if (person.getPartners().size() > 1 || partner.getPartners().size() > 1) continue;

                VisualNode personNode = drawing.getNodeById(person.getId());
                VisualNode partnerNode = drawing.getNodeById(partner.getId());
                VisualNode pairNode = drawing.getNodeById(NodePrefixes.pairId(person.getId(), partner.getId()));

                if (personNode == null || partnerNode == null || pairNode == null) continue;
                if (!isInSameFamily(personNode, partnerNode)) continue;

                Optional<VisualNode> jumpOpt = findConnectedJumpNode(drawing, pairNode);
                // Smallest y among the children that have nodes; NaN when none of them is drawn.
                double pairLineMinY = DateFormats.findChildren(Set.of(person, partner)).stream()
                        .map(p -> drawing.getNodeById(p.getId()))
                        .filter(Objects::nonNull)
                        .mapToDouble(VisualNode::getY)
                        .min().orElse(Double.NaN);

                // The couple is processed only if it has a jump node, has a drawn child, and its
                // current line is blocked.
                if (jumpOpt.isEmpty() || Double.isNaN(pairLineMinY)
                        || !isSpaceOccupied(drawing, person, partner, jumpOpt.get().getId(), pairNode.getX(), pairNode.getY(), pairLineMinY)) continue;

                Set<VisualNode> coupleNodes = Collections.newSetFromMap(new IdentityHashMap<>());
                coupleNodes.add(personNode);
                coupleNodes.add(partnerNode);

                // gather all related nodes for coherent move
                Set<VisualNode> shiftable = Collections.newSetFromMap(new IdentityHashMap<>());
                shiftable.addAll(coupleNodes);
                // The drag groups of both spouses are added so that attached nodes move together
                // with the couple.
                shiftable.addAll(DragSelection.collectDragGroup(coupleNodes, personNode).keySet());
                shiftable.addAll(DragSelection.collectDragGroup(coupleNodes, partnerNode).keySet());

                // Steps are tried in order: half a spacing left, half right, then a full spacing
                // left and right. The first one that passes both checks is used, so smaller moves
                // win and left wins over right.
                for (double shift : new double[]{-NodePrefixes.spacingLarge / 2.0, NodePrefixes.spacingLarge / 2.0,
                                                 -NodePrefixes.spacingLarge, NodePrefixes.spacingLarge}) {
                    // A true result means a spouse would end up less than S from another person
                    // node of its family, so this step is rejected.
                    if (canShiftGroup(drawing, coupleNodes, shift)) continue;
                    // The line is tested at the pair node's x plus the step, whether or not the
                    // pair node itself is among the moved nodes.
                    if (isSpaceOccupied(drawing, person, partner, jumpOpt.get().getId(), pairNode.getX() + shift, pairNode.getY(), pairLineMinY)) continue;

                    // Only the first step that passes is applied; the break below stops further
                    // tries.
                    shiftable.forEach(n -> n.setX(n.getX() + shift));
                    movedNodes.addAll(shiftable);
                    changed = true;
                    break;
                }
            }
        }

        return changed;
    }

    /**
     * Reports whether a node in column x lies strictly between y1 and y2 and counts as blocking.
     * Group nodes block unless they are the couple's own jump node. Top label nodes block when the
     * id after the top prefix resolves to a person who is not a child of both spouses. Labels with
     * unknown ids and all other nodes never block.
     */
    private static boolean isSpaceOccupied(Drawing drawing, Person person, Person partner, String jumpNodeId, double x, double y1, double y2) {
        return drawing.getNodes().stream()
                .filter(n -> Math.abs(n.getX() - x) < 1e-6)
                .filter(n -> n.getY() > y1 + 1e-6 && n.getY() < y2 - 1e-6)
                .anyMatch(n -> {
                    if (n.getId().startsWith(NodePrefixes.groupPrefix)) {
                        return !n.getId().equals(jumpNodeId);
                    }

                    if (n.getId().startsWith(NodePrefixes.topPrefix)) {
                        Person p = DocumentController.getInstance().getPerson(n.getId().substring(NodePrefixes.topPrefix.length()));
                        return p != null && (!p.getParents().contains(person) || !p.getParents().contains(partner));
                    }

                    return false;
                });
    }

    /**
     * Returns true when moving the group by shift would put any member less than S from a person
     * node outside the group that isInSameFamily matches; callers treat true as a collision.
     */
    private static boolean canShiftGroup(Drawing drawing, Set<VisualNode> group, double shift) {
        return group.stream().anyMatch(n -> drawing.getNodes().stream()
                .filter(other -> !group.contains(other))
                .filter(TreeLayoutAdjuster::isPersonNode)
                .filter(other -> isInSameFamily(other, n))
                .anyMatch(other -> Math.abs(other.getX() - (n.getX() + shift)) < NodePrefixes.spacingLarge - 1e-6));
    }

    /**
     * Prefers the couple-specific duplicate node, with id duplicate prefix + person id + "," +
     * partner id, then the person's own node. Either is accepted only on the pair node's row;
     * otherwise the result is null.
     */
    private static VisualNode findSpouseNode(Drawing drawing, Person person, Person partner, VisualNode pairNode) {
        if (pairNode == null) return null;

        VisualNode offsetNode = drawing.getNodeById(NodePrefixes.duplicatePrefix + person.getId() + "," + partner.getId());
        if (offsetNode != null && Math.abs(offsetNode.getY() - pairNode.getY()) < 1.0) return offsetNode;

        VisualNode directNode = drawing.getNodeById(person.getId());
        if (directNode != null && Math.abs(directNode.getY() - pairNode.getY()) < 1.0) return directNode;

        return null;
    }

    /**
     * Matches edges by node id, not identity, and returns the first group-prefixed node at the
     * other end, in edge-map order; empty when there is none.
     */
    private static Optional<VisualNode> findConnectedJumpNode(Drawing drawing, VisualNode pairNode) {
        return drawing.getEdges().values().stream()
                .filter(e -> e.getStart().getId().equals(pairNode.getId()) || e.getEnd().getId().equals(pairNode.getId()))
                .flatMap(e -> Stream.of(e.getStart(), e.getEnd()))
                .filter(n -> !n.getId().equals(pairNode.getId()))
                .filter(n -> n.getId().startsWith(NodePrefixes.groupPrefix))
                .findFirst();
    }

    /**
     * Moves a couple's pair node, together with its jump node, its blood node and the descendants
     * from ConnectionGraph.findMatchingNodes, so that it lies between the two parents. Partners
     * are not filtered by id, so each same-family couple is handled from both sides, and the
     * second visit sees the positions left by the first.
     */
    public static void alignChildrenToParents(Drawing drawing) {
        DocumentController.getInstance().getVisiblePersons().forEach(person -> {
            person.getPartners().stream().filter(p -> p.getFamilyId() == person.getFamilyId()).forEach(partner -> {
                VisualNode parent1 = drawing.getNodeById(person.getId());
                VisualNode parent2 = drawing.getNodeById(partner.getId());
                // The pair id is built with the partner first, the reverse of the order used
                // elsewhere in this class.
                VisualNode child = drawing.getNodeById(NodePrefixes.pairId(partner.getId(), person.getId()));

                if (parent2 == null || parent1 == null || child == null) return;

                Optional<VisualNode> group = findConnectedJumpNode(drawing, child);
                Optional<VisualNode> group2 = Optional.ofNullable(drawing.getNodeById(NodePrefixes.bloodPrefix + child.getId()));

                List<VisualNode> descendants = ConnectionGraph.findMatchingNodes(drawing, person, partner);

                double x1 = parent2.getX();
                double x2 = parent1.getX();
                double sx = child.getX();

                double xLeft = x1, xRight = x2;
                double childXLeft = sx;

                // A pair node strictly between the parents is left alone.
                if ((xLeft < childXLeft && childXLeft < xRight) || (xLeft > childXLeft && childXLeft > xRight)) {
                    return; // everything is fine, no need to shift anything
                }

                // A pair node at or beyond the rightmost parent goes to S/2 left of that parent;
                // both branches compute max(x1, x2) - S/2.
                if (Math.max(xLeft, Math.max(xRight, childXLeft)) == childXLeft) {
                    // move descendant to the left
                    if (Math.max(x1, x2) == x1) {
                        double shiftTo = x1 - NodePrefixes.spacingLarge / 2;
                        // Example with S = 100: parents at 0 and 200 and the pair node at 300 give
                        // shiftTo 150 and dxAll 150, so every descendant moves 150 to the left.
                        double dxAll = sx - shiftTo;

                        descendants.forEach(n -> n.setX(n.getX() - dxAll));

                        child.setX(shiftTo);
                        group.ifPresent(g -> g.setX(shiftTo));
                        group2.ifPresent(g -> g.setX(shiftTo));
                    } else {
                        double shiftTo = x2 - NodePrefixes.spacingLarge / 2;
                        double dxAll = sx - shiftTo;

                        descendants.forEach(n -> n.setX(n.getX() - dxAll));

                        child.setX(shiftTo);
                        group.ifPresent(g -> g.setX(shiftTo));
                        group2.ifPresent(g -> g.setX(shiftTo));
                    }
                } else if (Math.min(xLeft, Math.min(xRight, childXLeft)) == childXLeft) {
                    // move descendant to the right
                    if (Math.min(x1, x2) == x1) {
                        // Mirror case: a pair node at or beyond the leftmost parent goes to S/2
                        // right of that parent; both branches compute min(x1, x2) + S/2.
                        double shiftTo = x1 + NodePrefixes.spacingLarge / 2;
                        double dxAll = sx - shiftTo;

                        descendants.forEach(n -> n.setX(n.getX() - dxAll));

                        child.setX(shiftTo);
                        group.ifPresent(g -> g.setX(shiftTo));
                        group2.ifPresent(g -> g.setX(shiftTo));
                    } else {
                        double shiftTo = x2 + NodePrefixes.spacingLarge / 2;
                        double dxAll = sx - shiftTo;

                        descendants.forEach(n -> n.setX(n.getX() - dxAll));

                        child.setX(shiftTo);
                        group.ifPresent(g -> g.setX(shiftTo));
                        group2.ifPresent(g -> g.setX(shiftTo));
                    }
                }
            });
        });
    }

    /**
     * When both ids resolve to persons their family ids are compared; otherwise, as for copies,
     * labels or jump nodes, nodes on the same row count as the same family.
     */
    private static boolean isInSameFamily(VisualNode n1, VisualNode n2) {
        Person p1 = DocumentController.getInstance().getPerson(n1.getId());
        Person p2 = DocumentController.getInstance().getPerson(n2.getId());

        if (p1 != null && p2 != null)
            return p1.getFamilyId() == p2.getFamilyId();
        else
            return Math.abs(n1.getY() - n2.getY()) < 1.0;
    }

    /**
     * Copies of a person count as person nodes too.
     */
    private static boolean isPersonNode(VisualNode n) {
        return n.getType().equals(VisualNode.NodeType.PERSON) || n.getType().equals(VisualNode.NodeType.PERSON_COPY);
    }

    /**
     * Moves a node one spacing further from x = 0 than the nearest person node of its family in a
     * newly built drawing. That person node must lie within S on the side of the node that faces
     * 0. The node's drag group moves with it. Returns whether anything moved.
     */
    public static boolean shiftNodeToFreeSlot(VisualNode node) {
        Drawing cleanDrawing = DocumentController.getInstance().getTreeBuilder().buildDrawing();

        double originalX = node.getX();
        double target = originalX;

        // For x = 250 and S = 100, candidates lie in (150, 250]; for negative x the range is
        // mirrored, and a node at exactly 0 finds no anchor. Ties in distance go to the node with
        // the smaller absolute graph-container value, which defaults to 0.
        Optional<VisualNode> anchor = cleanDrawing.getNodes().stream()
                .filter(n -> n != node && !n.getId().equals(node.getId()))
                .filter(TreeLayoutAdjuster::isPersonNode)
                .filter(n -> isInSameFamily(n, node))
                .filter(n -> Math.signum(originalX) > 0
                        ? n.getX() <= originalX && n.getX() + NodePrefixes.spacingLarge > originalX
                        : Math.signum(originalX) < 0 && n.getX() >= originalX && n.getX() - NodePrefixes.spacingLarge < originalX)
                .min(Comparator.<VisualNode, Double>comparing(n -> Math.abs(n.getX() - originalX))
                .thenComparingDouble(n -> Math.abs(DocumentController.getInstance().getDocument().getGraphContainer().getOrDefault(n.getId(), 0.0))));

        if (anchor.isPresent()) {
            // Example: an anchor at 180 gives target 280, so the group moves 30 to the right.
            target = anchor.get().getX() + (originalX > 0 ? NodePrefixes.spacingLarge : -NodePrefixes.spacingLarge);
        }

        // The strict range bounds put any anchor-based target away from originalX, so this returns
        // false only when no anchor was found.
        if (target == originalX) return false;

        moveNodeGroup(node, target - originalX);
        return true;
    }

    /**
     * Moves the node and its drag group by dx. The drag group is collected with the set that is
     * still empty and the node itself as arguments.
     */
    public static void moveNodeGroup(VisualNode node, double dx) {
        Set<VisualNode> group = Collections.newSetFromMap(new IdentityHashMap<>());
        group.addAll(DragSelection.collectDragGroup(group, node).keySet());
        group.add(node);

        group.forEach(n -> n.setX(n.getX() + dx));
    }

    /**
     * Collects same-family person nodes that lie further from 0 than the person's node and less
     * than S beyond its target position, then the nodes found the same way from each of those.
     * Example: node at 100, move 80, S = 100: moveTo is 180, so a node at 250 is included and one
     * at 300 is not.
     */
    private static Set<VisualNode> collectSiblingsToShift(Person person, Drawing drawing, double move) {
        VisualNode node = drawing.getNodeById(person.getId());
        double moveTo = node.getX() + move;

        Set<VisualNode> siblings = drawing.getNodes().stream()
                .filter(n -> DocumentController.getInstance().getPerson(n.getId()) != null)
                .filter(n -> DocumentController.getInstance().getPerson(n.getId()).getFamilyId() == person.getFamilyId())
                .filter(n -> !n.getId().equals(person.getId()))
                .filter(n -> Math.signum(node.getX()) > 0 ? n.getX() > node.getX() && n.getX() - NodePrefixes.spacingLarge < moveTo
                        : Math.signum(node.getX()) < 0 && n.getX() < node.getX() && n.getX() + NodePrefixes.spacingLarge > moveTo
                )
                .collect(Collectors.toSet());

        // Each recursive step only finds nodes strictly further from 0 than the one it starts
        // from, so the recursion ends.
        if (!siblings.isEmpty()) {
            siblings.addAll(siblings.stream().flatMap(s -> collectSiblingsToShift(DocumentController.getInstance().getPerson(s.getId()),
                    drawing, move).stream()).toList());
        }

        return siblings;
    }
}
