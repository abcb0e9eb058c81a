package de.cydalin.stammbaum.data.drawing;

import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.render.NodePrefixes;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Routes the edges between partners and their kinship node as well as the
 * generation lines, inserting binding nodes where an edge has to bend around
 * persons in the same row.
 */
public final class EdgeRouter {

    /**
     * Routing mutates this drawing in place: nodes are added, moved and removed while edges are
     * looked up by id, so every edge id must stay "sourceId-targetId".
     */
    private final Drawing graph;

    private EdgeRouter(Drawing graph) {
        this.graph = graph;
    }

    /**
     * Entry point; only partner pairs where at least one partner matches nodeScope are rerouted,
     * the rest of the drawing is left as it is.
     */
    public static void route(Drawing drawing, Predicate<Person> nodeScope) {
        new EdgeRouter(drawing).routeMatching(nodeScope);
    }

    private void routeMatching(Predicate<Person> nodeScope) {
        for (Person p1 : DocumentController.getInstance().getVisiblePersons()) {
            for (Person p2 : p1.getPartners()) {
                // Keys are compared so that each unordered pair is handled once; routePair then
                // runs in both directions, so each partner's side of the kinship node is routed.
                if (p1.getId().compareTo(p2.getId()) >= 0)
                    continue; // only once per pair
                if (nodeScope.test(p1) || nodeScope.test(p2)) {
                    VisualNode kinship = graph.getNodeById(NodePrefixes.pairId(p1.getId(), p2.getId()));
                    if (kinship != null) {
                        routePair(p1, p2, kinship);
                        routePair(p2, p1, kinship);
                    }
                }
            }
        }
    }

    /**
     * Starts from pa's pair node if one exists, otherwise from pa's person node; a bend is only
     * considered when the start lies in the kinship row (y within 1) but more than 10 units away
     * horizontally.
     */
    private void routePair(Person pa, Person pb, VisualNode kinship) {
        VisualNode personNode = graph.getNodeById(pa.getId());
        if (personNode == null)
            return;

        // pair node of pa towards pb, if present
        VisualNode lnode = graph.getNodeById(NodePrefixes.duplicatePrefix + pa.getId() + "," + pb.getId());
        if (lnode != null) {
            routeGenerationLine(pa, personNode, lnode,
                    NodePrefixes.MIDDLE_PREFIX + NodePrefixes.duplicatePrefix + pa.getId() + "," + pb.getId());

            // same row as the kinship node, but horizontally apart
            if (Math.abs(lnode.getY() - kinship.getY()) < 1
                    && Math.abs(lnode.getX() - kinship.getX()) > 10) {
                // The pair node id, not the person key, goes into the bend node ids here, so these
                // ids differ from those built from a person node start.
                String orderA = lnode.getId();
                String orderB = pb.getId();
                VisualNode downNode = findAlignedNode(pb, pa, kinship);
                routeBentEdge(orderA, orderB, lnode, kinship, downNode, pa, pb);
            }
        } else if (Math.abs(personNode.getY() - kinship.getY()) < 1
                && Math.abs(personNode.getX() - kinship.getX()) > 10) {
            String orderA = pa.getId();
            String orderB = pb.getId();
            VisualNode downNode = findAlignedNode(pb, pa, kinship);
            routeBentEdge(orderA, orderB, personNode, kinship, downNode, pa, pb);
        }
    }

    /**
     * The pair node or the person node of pb, whichever lies in the row of the
     * kinship node; null if neither does.
     */
    private VisualNode findAlignedNode(Person pb, Person pa, VisualNode kinship) {
        VisualNode lnodeB = graph.getNodeById(NodePrefixes.duplicatePrefix + pb.getId() + "," + pa.getId());
        if (lnodeB != null && Math.abs(lnodeB.getY() - kinship.getY()) < 1)
            return lnodeB;
        VisualNode pnodeB = graph.getNodeById(pb.getId());
        if (pnodeB != null && Math.abs(pnodeB.getY() - kinship.getY()) < 1)
            return pnodeB;
        return null;
    }

    /**
     * The bent edge is start -> level node -> middle node -> kinship, or with a lane change start
     * -> level -> middle -> mdn -> kinship. Node ids are built from orderB,orderA so the same pair
     * finds its own nodes again on the next run.
     */
    private void routeBentEdge(String orderA, String orderB, VisualNode start, VisualNode kinship, VisualNode aligned,
                               Person pa, Person pb) {
        String mgn = NodePrefixes.BEND_PREFIX + NodePrefixes.MIDDLE_PREFIX + orderB + ","
                + orderA;
        String mdn = NodePrefixes.MIDDLE_PREFIX + orderB + "," + orderA;
        VisualEdge directEdge = findEdge(start, kinship);
        VisualNode mgnNode = graph.getNodeById(mgn);
        VisualNode mdnNode = graph.getNodeById(mdn);
        // When an mdn node hangs on the kinship node, the bend chain is checked from mdn instead
        // of from the kinship node itself.
        VisualNode refNode = mdnNode != null && findEdge(kinship, mdnNode) != null ? mdnNode : kinship;
        boolean bentExists = mgnNode != null && findEdge(refNode, mgnNode) != null;

        // Neither a direct nor a bent connection exists, so there is no edge to reroute and no new
        // one is created.
        if (directEdge == null && !bentExists)
            return; // start is not connected to the kinship node

        // The style of the existing connection is kept, so rerouting never changes how the edge is
        // drawn.
        VisualEdge.EdgeStyle kinshipEdgeStyle = bentExists ? findEdge(refNode, mgnNode).getStyle()
                : directEdge.getStyle();
        boolean hasPassThrough = hasPersonBetween(start.getX(), kinship.getX(), start.getY(),
                start);

        // With no person in between, a bend is undone and the straight edge restored; a straight
        // edge is left untouched.
        if (!hasPassThrough) {
            if (bentExists) {
                removeBendNodes(orderA, start, mgnNode, mdnNode, kinship);
                connect(kinship, start, kinshipEdgeStyle);
            }
            return;
        }
        // a person lies between start and kinship node -> route the edge around it
        double sign = Math.signum(start.getX() - kinship.getX());
        // A lane change is only tried when the kinship node has an edge to a node lower on the
        // page (larger y); otherwise the bend drops straight onto the kinship node.
        Double intermediate = hasHigherNeighbor(kinship)
                ? findBendPosition(kinship, aligned, sign, start, pa, pb)
                : null;
        boolean bendAtKinship = intermediate != null;
        // The existing chain already has the wanted shape when it has an mdn node exactly when a
        // lane change is wanted; then only x positions are updated, which avoids rebuilding nodes
        // and edges.
        boolean alreadyCorrect = bentExists && bendAtKinship == (refNode != kinship);
        if (alreadyCorrect) {
            // just set the bend position on the existing nodes
            double intX = bendAtKinship ? intermediate : kinship.getX();
            mgnNode.setX(intX);
            if (bendAtKinship)
                mdnNode.setX(intX);
            return;
        }

        if (bentExists) {
            removeBendNodes(orderA, start, mgnNode, mdnNode, kinship);
        } else {
            removeEdge(directEdge);
        }

        // The detour runs half a row spacing above the start row (smaller y).
        double levelY = start.getY() - NodePrefixes.ROW_SPACING / 2;
        // new nodes at the bend position
        String idMdn = NodePrefixes.BEND_PREFIX + NodePrefixes.LEVEL_PREFIX
                + orderA;
        // The level node may already exist because another edge from the same start shares it, so
        // it is reused instead of added a second time.
        VisualNode node_L = graph.getNodeById(idMdn);
        if (node_L == null)
            node_L = createBindingNode(idMdn, start.getX() + Math.signum(kinship.getX() - start.getX())
                    * NodePrefixes.LANE_WIDTH / 2, levelY);
        VisualNode middleNode = createBindingNode(mgn,
                bendAtKinship ? intermediate : kinship.getX(), levelY);

        connect(start, node_L, kinshipEdgeStyle);
        connect(node_L, middleNode, kinshipEdgeStyle);
        if (bendAtKinship) {
            VisualNode mdnNew = createBindingNode(mdn, intermediate, kinship.getY());
            connect(middleNode, mdnNew, kinshipEdgeStyle);
            connect(mdnNew, kinship, kinshipEdgeStyle);
        } else {
            connect(kinship, middleNode, kinshipEdgeStyle);
        }
    }

    /**
     * The level node is only removed if it has no edge left other than ones to start, because
     * other bent edges may still run through it.
     */
    private void removeBendNodes(String s, VisualNode start, VisualNode mgnNode, VisualNode mdnNode,
                                 VisualNode kinship) {
        VisualNode node_L = graph.getNodeById(NodePrefixes.BEND_PREFIX + NodePrefixes.LEVEL_PREFIX
                + s);
        if (node_L != null) {
            removeEdge(findEdge(node_L, mgnNode));
            removeIfIsolated(node_L, start);
        }
        removeEdgesOf(mgnNode);
        graph.removeNode(mgnNode);
        if (mdnNode != null) {
            removeEdgesOf(mdnNode);
            graph.removeNode(mdnNode);
        }
    }

    /**
     * True if any neighbour lies more than 1 unit lower than the node (larger y).
     */
    private boolean hasHigherNeighbor(VisualNode node) {
        return graph.getEdges().values().stream()
                .filter(e -> e.getStart() == node || e.getEnd() == node)
                .map(e -> e.getStart() == node ? e.getEnd() : e.getStart())
                .anyMatch(other -> other.getY() > node.getY() + 1);
    }

    /**
     * X position for the vertical part of a bent kinship edge: the half lane
     * next to the bend node if it is free, otherwise the lane beyond the aligned
     * node, in which case the related row nodes are shifted. Null if neither works.
     */
    private Double findBendPosition(VisualNode bendNode, VisualNode aligned, double sign, VisualNode start, Person pa, Person pb) {
        // Example: bend node x 100, sign +1, lane width 20 gives 110. This is only used if the
        // lane is free and still lies strictly between the bend node and start.
        double intermediate = bendNode.getX() + sign * NodePrefixes.LANE_WIDTH / 2;
        if (isLaneFree(intermediate, start) && sign * (start.getX() - intermediate) > 1e-6)
            return intermediate;
        // no intermediate lane: use the free lane beyond the aligned node
        if (aligned == null || findEdge(aligned, bendNode) == null)
            return null;
        double intermEx = aligned.getX() + sign * NodePrefixes.LANE_WIDTH / 2;
        double targetX = aligned.getX() + sign * NodePrefixes.LANE_WIDTH;
        // Rejected if shifting would be zero, the target lane is taken, or the target would lie at
        // or past start.
        if (Math.abs(intermEx - bendNode.getX()) < 1e-6 || !isLaneFree(targetX, start)
                || sign * (start.getX() - targetX) <= 1e-6)
            return null; // no free lane
        // The related branch, group, marker and link nodes move by the same amount, so the
        // structure hanging below the bend keeps its shape. This is a side effect even though the
        // method looks like a lookup.
        double moveBy = intermEx - bendNode.getX();
        for (VisualNode n : ConnectionGraph.create(graph).findRelatedNodes(pa, pb)) {
            String id = n.getId();
            if (id.startsWith(NodePrefixes.groupPrefix) ||
                    id.startsWith(NodePrefixes.topPrefix + NodePrefixes.diagonalPrefix) ||
                    id.startsWith(NodePrefixes.progenyStatusPrefix) || id.startsWith(NodePrefixes.bloodPrefix)) {
                n.setX(n.getX() + moveBy);
            }
        }
        return targetX;
    }

    /**
     * Whether no person in the row of the given node is closer to x than half
     * a lane.
     */
    private boolean isLaneFree(double x, VisualNode start) {
        // Only person and person copy nodes in start's row (y within 1) count. The 1e-6 tolerance
        // keeps a person exactly half a lane away from counting as blocking.
        return graph.getNodes().stream()
                .filter(n -> n.getType().equals(VisualNode.NodeType.PERSON)
                        || n.getType().equals(VisualNode.NodeType.PERSON_COPY))
                .filter(n -> Math.abs(n.getY() - start.getY()) < 1)
                .noneMatch(n -> Math.abs(n.getX() - x) < NodePrefixes.LANE_WIDTH / 2 - 1e-6);
    }

    // ====================================================================
    // Generation line: person node -> pair node
    // ====================================================================

    static final String SIDE_SUFFIX = "_SIDE";
    static final String BEND_SUFFIX = "_BEND";

    /**
     * Routes a generation line (person node -> pair node).
     * The structure is chosen from the geometry; if it matches the current
     * structure only the positions are updated, otherwise it is rebuilt:
     * - "direct": same x, no free lane beside the person -> single edge
     * - "hook": same x, free lane beside the person -> person -> side -> bend
     * -> mdt -> pair node
     * - "flat": different x, no person in between -> horizontal at the level
     * of the person, two edges
     * - "detour": otherwise -> up to half a row spacing above the person,
     * across, then to the pair node
     */
    private void routeGenerationLine(Person pa, VisualNode personNode, VisualNode lnode, String mdt) {
        // Level node id for generation lines; the GEN_ part keeps it apart from the level nodes of
        // bent kinship edges for the same person.
        String genKey = NodePrefixes.BEND_PREFIX + NodePrefixes.LEVEL_PREFIX + "GEN_" + pa.getId();

        VisualNode mdtNode = graph.getNodeById(mdt);
        VisualNode sideNode = graph.getNodeById(mdt + SIDE_SUFFIX);
        VisualEdge directEdge = findEdge(personNode, lnode);
        boolean inHookFigure = mdtNode != null && sideNode != null;
        // A middle node in the person's row without a side node is a flat figure; a middle node in
        // another row is a detour.
        boolean inFlatFigure = mdtNode != null && !inHookFigure
                && Math.abs(mdtNode.getY() - personNode.getY()) < 1;
        boolean inDetourFigure = mdtNode != null && !inHookFigure && !inFlatFigure;

        // The person and the pair node are not connected at all, so nothing is rebuilt.
        if (directEdge == null && mdtNode == null)
            return; // not connected

        // structure based solely on geometry (person node -> pair node)
        String newState;
        double laneOffset = 0;
        if (Math.abs(personNode.getX() - lnode.getX()) < 1e-6) {
            laneOffset = findLaneOffset(graph, pa, personNode, lnode);
            newState = laneOffset != 0 ? "hook" : "direct";
        } else {
            boolean pathFree = !hasPersonBetween(personNode.getX(), lnode.getX(), personNode.getY(), personNode)
                    && isLaneClear(graph, pa, personNode, lnode.getX());
            newState = pathFree ? "flat" : "detour";
        }

        // An empty current state never equals newState, so the structure is rebuilt.
        String otherState = directEdge != null ? "direct" : inHookFigure ? "hook" : inFlatFigure ? "flat" : inDetourFigure ? "detour" : "";
        if (otherState.equals(newState)) {
            // structure unchanged -> only update the positions
            if (mdtNode != null)
                mdtNode.setX(lnode.getX());
            if (inHookFigure)
                positionHookNodes(personNode, lnode, sideNode, graph.getNodeById(mdt + BEND_SUFFIX), mdtNode, laneOffset);
            return;
        }

        // change of structure: remove the old nodes and edges, then rebuild
        VisualEdge.EdgeStyle linkedStyle = directEdge != null ? directEdge.getStyle()
                : graph.getEdges().values().stream()
                .filter(e -> e.getStart() == mdtNode || e.getEnd() == mdtNode)
                .map(VisualEdge::getStyle).findFirst()
                .orElse(VisualEdge.EdgeStyle.STANDARD);
        if (directEdge != null)
            removeEdge(directEdge);
        if (mdtNode != null) {
            VisualNode node_L = graph.getNodeById(genKey);
            if (node_L != null) {
                removeEdge(findEdge(node_L, mdtNode));
                // The shared level node is kept while other edges still use it.
                removeIfIsolated(node_L, personNode);
            }
            removeEdgesOf(mdtNode);
            graph.removeNode(mdtNode);
        }
        // Side and bend nodes only exist for a hook, but are cleared for every change so no stale
        // hook nodes are left.
        for (String suffix : List.of(mdt + SIDE_SUFFIX,
                mdt + BEND_SUFFIX)) {
            VisualNode aux = graph.getNodeById(suffix);
            if (aux != null) {
                removeEdgesOf(aux);
                graph.removeNode(aux);
            }
        }

        switch (newState) {
            case "direct" -> connect(personNode, lnode, linkedStyle);
            case "hook" -> buildHook(graph, personNode, lnode, mdt, laneOffset, linkedStyle);
            case "flat" -> {
                VisualNode intermediate = createBindingNode(mdt, lnode.getX(), personNode.getY());
                connect(personNode, intermediate, linkedStyle);
                connect(intermediate, lnode, linkedStyle);
            }
            // The level node sits half a lane toward the pair node; for example, with person x 50,
            // pair x 120 and lane width 20 it is at 60.
            default -> { // detour: node_L half a lane beside the person, central at the pair node's X
                double levelY = personNode.getY() - NodePrefixes.ROW_SPACING / 2;
                VisualNode node_L = graph.getNodeById(genKey);
                if (node_L == null)
                    node_L = createBindingNode(genKey, personNode.getX()
                            + Math.signum(lnode.getX() - personNode.getX()) * NodePrefixes.LANE_WIDTH / 2, levelY);
                VisualNode central = createBindingNode(mdt, lnode.getX(), levelY);
                connect(personNode, node_L, linkedStyle);
                connect(node_L, central, linkedStyle);
                connect(central, lnode, linkedStyle);
            }
        }
    }

    /**
     * Offset of half a lane to the right or, failing that, to the left of the
     * person node whose path is clear and not yet claimed by a branch node of
     * the kinship node; 0 if there is none.
     */
    static double findLaneOffset(Drawing read, Person pa, VisualNode anchor, VisualNode kinship) {
        // X of the branch nodes connected to kinship that already claim a lane
        List<Double> claimedLanes = read.getEdges().values().stream()
                .filter(e -> e.getStart() == kinship || e.getEnd() == kinship)
                .map(e -> e.getStart() == kinship ? e.getEnd() : e.getStart())
                .filter(n -> n.getId()
                        .startsWith(NodePrefixes.groupPrefix))
                .map(VisualNode::getX).toList();
        // The lane offset is +lane/2 or -lane/2; a lane already taken by a branch node of the
        // kinship node is skipped so two lines never overlap.
        for (int sign : new int[]{1, -1}) { // first to the right, then to the left
            double x = anchor.getX() + sign * NodePrefixes.LANE_WIDTH / 2;
            if (isLaneClear(read, pa, anchor, x)
                    && claimedLanes.stream().noneMatch(lx -> Math.abs(lx - x) < 1e-6))
                return sign * NodePrefixes.LANE_WIDTH / 2;
        }
        return 0; // no free lane
    }

    /**
     * Whether the horizontal path in the row of the anchor from the anchor to x
     * is free of partners on that side and of other persons.
     */
    static boolean isLaneClear(Drawing read, Person pa,
                               VisualNode anchor, double x) {
        // A zero-length path is always clear.
        double dir = Math.signum(x - anchor.getX());
        if (dir == 0)
            return true;
        // a partner in the same row on that side blocks the lane
        for (Person partner : pa.getPartners()) {
            VisualNode pn = read.getNodeById(partner.getId());
            if (pn != null && Math.abs(pn.getY() - anchor.getY()) < 1
                    && Math.signum(pn.getX() - anchor.getX()) == dir)
                return false;
        }
        // Unlike hasPersonBetween, the endpoints count here with a 1e-6 tolerance, so a person
        // standing exactly at x blocks the lane.
        double minX = Math.min(anchor.getX(), x);
        double maxX = Math.max(anchor.getX(), x);
        return read.getNodes().stream()
                .filter(n -> n != anchor)
                .filter(n -> n.getType().equals(VisualNode.NodeType.PERSON)
                        || n.getType().equals(VisualNode.NodeType.PERSON_COPY))
                .filter(n1 -> Math.abs(n1.getY() - anchor.getY()) < 1)
                .noneMatch(n -> n.getX() > minX - 1e-6
                        && n.getX() < maxX + 1e-6);
    }

    /**
     * Builds the hook structure: person -> side -> bend -> mdt -> kinship.
     * side at (personX+offset, personY), bend at (personX+offset, kinshipY-R/4),
     * mdt at (kinshipX, kinshipY-R/4).
     */
    static void buildHook(Drawing g, VisualNode personNode, VisualNode kinship,
                          String mdt, double laneOffset, VisualEdge.EdgeStyle linkedStyle) {
        // add the three binding nodes
        for (String id : List.of(mdt + SIDE_SUFFIX, mdt + BEND_SUFFIX, mdt)) {
            // All three nodes start at the person's position; positionHookNodes places them right
            // after.
            g.addNode(new VisualNode(id, VisualNode.NodeType.BINDING,
                    personNode.getX(), personNode.getY()));
        }
        VisualNode side = g.getNodeById(mdt + SIDE_SUFFIX);
        VisualNode bend = g.getNodeById(mdt + BEND_SUFFIX);
        VisualNode mdn = g.getNodeById(mdt);

        positionHookNodes(personNode, kinship, side, bend, mdn, laneOffset);

        VisualNode[][] chain = {
                {personNode, side}, {side, bend}, {bend, mdn}, {mdn, kinship}};
        for (VisualNode[] pair : chain) {
            VisualEdge edge = g.addEdge(new VisualEdge(pair[0].getId() + "-"
                    + pair[1].getId(), pair[0], pair[1]));
            // A null style keeps the edge's default style.
            if (linkedStyle != null)
                edge.setStyle(linkedStyle);
        }
    }

    /**
     * Positions shared by all hook structures
     */
    private static void positionHookNodes(VisualNode personNode, VisualNode kinship,
                                          VisualNode side, VisualNode bend, VisualNode mdn, double laneOffset) {
        double laneX = personNode.getX() + laneOffset;
        // The hook crosses a quarter row spacing above the pair node.
        double levelY = kinship.getY() - NodePrefixes.ROW_SPACING / 4;
        side.setX(laneX);
        side.setY(personNode.getY());
        bend.setX(laneX);
        bend.setY(levelY);
        mdn.setX(kinship.getX());
        mdn.setY(levelY);
    }

    /**
     * Are there real persons between X1 and X2 at the level QY (strictly
     * between the endpoints)?
     */
    private boolean hasPersonBetween(double x1, double x2, double qy, VisualNode except) {
        // The 1e-6 margins make this strictly between the endpoints, so persons exactly at x1 or
        // x2 do not count.
        double minX = Math.min(x1, x2);
        double maxX = Math.max(x1, x2);
        return graph.getNodes().stream()
                .filter(n -> n != except)
                .filter(n -> n.getType().equals(VisualNode.NodeType.PERSON)
                        || n.getType().equals(VisualNode.NodeType.PERSON_COPY))
                .filter(n -> Math.abs(n.getY() - qy) < 1)
                .anyMatch(n -> n.getX() > minX + 1e-6
                        && n.getX() < maxX - 1e-6);
    }

    // ====================================================================
    // graph helpers
    // ====================================================================

    private VisualEdge findEdge(VisualNode a, VisualNode b) {
        // Edges are looked up in both directions because ids depend on which node was the source.
        VisualEdge e = graph.getEdgeById(a.getId() + "-" + b.getId());
        return e != null ? e : graph.getEdgeById(b.getId() + "-" + a.getId());
    }

    private void removeEdge(VisualEdge e) {
        if (e != null)
            graph.getEdges().remove(e.getKey());
    }

    private void removeEdgesOf(VisualNode node) {
        // Ids are collected first and removed afterwards, so the edge map is not changed while it
        // is being iterated.
        List<String> ids = new ArrayList<>();
        graph.getEdges().forEach((id, e) -> {
            if (e.getStart() == node || e.getEnd() == node)
                ids.add(id);
        });
        ids.forEach(graph.getEdges()::remove);
    }

    /**
     * Removes the node and its edges unless it still has an edge that does not
     * touch the counterpart.
     */
    private void removeIfIsolated(VisualNode node, VisualNode counterpart) {
        boolean otherEdge = graph.getEdges().values().stream()
                .anyMatch(e -> (e.getStart() == node || e.getEnd() == node)
                        && e.getStart() != counterpart && e.getEnd() != counterpart);
        if (!otherEdge) {
            removeEdgesOf(node);
            graph.removeNode(node);
        }
    }

    private VisualNode createBindingNode(String id, double x, double y) {
        VisualNode node = new VisualNode(id, VisualNode.NodeType.BINDING, x, y);
        graph.addNode(node);
        // The node is read back by id so the caller gets the node the drawing holds under that id.
        return graph.getNodeById(id);
    }

    private void connect(VisualNode a, VisualNode b, VisualEdge.EdgeStyle style) {
        VisualEdge e = graph.addEdge(new VisualEdge(a.getId() + "-" + b.getId(), a, b));
        if (style != null)
            e.setStyle(style);
    }
}
