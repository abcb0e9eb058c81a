/*
 * Keeps the tree's visual nodes (keyed by id) and edges (keyed by edge key) and renders them
 * either onto the JavaFX canvas through paint or onto any DrawingSurface through layout. paint
 * resets the canvas, applies the viewport offset, then the zoom, then pixels per millimetre. It
 * then draws the optional jump line, the layout, markers, guide and highlights, and finally the
 * selection rectangle in raw screen pixels. layout works on a snapshot taken under the object
 * lock, recomputes blood-edge routes and partner-node offsets, and draws edges before nodes.
 * Navigation methods convert plane millimetres to screen offsets through the Viewport and share
 * one AnimationTimer; a pan or zoom through the Viewport stops a running animation.
 */
package de.cydalin.stammbaum.data.drawing;

import de.cydalin.stammbaum.controller.AppContext;
import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.data.model.Gender;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.render.NodePrefixes;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.geometry.Point2D;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

import lombok.Getter;

/**
 * Holds visual nodes and edges keyed by id. It paints them on the JavaFX canvas through the
 * viewport and lays them out on any DrawingSurface, such as the PDF export.
 */
public class Drawing {

    /**
     * The JavaFX canvas that paint draws on; its size decides centring, fitting and the visible
     * span of the guide.
     */
    @Getter
    private final Canvas canvas;
    private final Viewport viewport;
    /**
     * Tracks the rubber-band selection; paint asks it whether a selection rectangle is in progress
     * and reads its corners.
     */
    private final CanvasInteractions selection;

    @Getter
    private final DocumentController controller;

    /**
     * Keyed by the edge's own key, so addEdge keeps only one edge per key.
     */
    @Getter
    private final Map<String, VisualEdge> edges = new HashMap<>();

    /**
     * Keyed by node id; the first node added for an id is kept.
     */
    private final Map<String, VisualNode> nodes = new HashMap<>();

    private static final Color jumpColor = Color.web("#E8B100");
    private static final double jumpSize = 10;
    /**
     * Ids of the two nodes the jump line joins, resolved against the node map only when painting,
     * so a node missing by then just hides the line.
     */
    private String jumpStartId;
    private String jumpEndId;
    private double jumpCrossoverY;
    /**
     * Null means no guide line is drawn.
     */
    private Double guideX;
    private static final Color selectionColor = Color.rgb(0, 120, 215);

    /**
     * Starts as an empty set, so nothing is highlighted until setHighlightedNodes is called.
     */
    private Set<VisualNode> highlightedNodes = Set.of();

    private static final double initialZoom = 200;
    /**
     * Share of the canvas width and height treated as the central area by scrollToPerson: 0.6 of a
     * 1000 px wide canvas gives 300 px on each side of the centre.
     */
    private static final double centerFraction = 0.6;

    private AnimationTimer animation;
    private double animationFromX, animationFromY;
    private double animationToX, animationToY;
    /**
     * -1 tells the timer to take its first frame's timestamp as the start time.
     */
    private long animationStart = -1;
    /**
     * 200,000,000 ns, so each centring animation lasts 0.2 s.
     */
    private static final double animationDurationNanos = 200_000_000;

    private static final Color highlightColor = Color.web("#F28C00");
    private static final Color markerColor = Color.rgb(160, 160, 160);
    private static final double markerSize = 3.0;

    public Drawing(Canvas canvas, DocumentController controller) {
        this.canvas = canvas;
        this.viewport = new Viewport();
        this.controller = controller;
        this.selection = new CanvasInteractions(canvas, viewport, this);
        // Viewport pan and zoomAt call this before changing the view, so a user pan or zoom
        // cancels an animation; setView does not call it, so the animation's own steps keep
        // running.
        this.viewport.setOnChange(this::stopAnimation);
    }

    public Collection<VisualNode> getNodes() { return nodes.values(); }

    /**
     * Collects the registered nodes plus every edge endpoint, which may not be in the node map, in
     * an identity set so distinct node objects are never merged; null endpoints are removed at the
     * end.
     */
    public Set<VisualNode> getAllNodes() {
        Set<VisualNode> set = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
        set.addAll(nodes.values());
        edges.values().forEach(e -> { set.add(e.getStart()); set.add(e.getEnd()); });
        set.remove(null);
        return set;
    }

    /**
     * The copies are taken under the same lock as addNode, addEdge and clearAll, so the routing
     * and drawing below iterate over stable sets while other threads add items. Routes and
     * centring are recomputed on every call, so each surface gets the current geometry.
     */
    public void layout(DrawingSurface canvas) {
        Set<VisualNode> snapshotNodes;
        Set<VisualEdge> snapshotEdges;
        synchronized (this) {
            snapshotNodes = new HashSet<>(this.nodes.values());
            snapshotEdges = new HashSet<>(this.edges.values());
        }

        computeEdgeRoutes(snapshotEdges);
        centerJumpNodes(snapshotEdges);

        // Edges go first so the nodes drawn afterwards lie over the line ends.
        for (VisualEdge edge : snapshotEdges) {
            edge.draw(canvas);
        }
        for (VisualNode node : snapshotNodes) {
            node.reset();
            if(node.getType().equals(VisualNode.NodeType.PERSON_COPY)){
                // A copy's id is the duplicate prefix followed by comma-separated parts; all
                // occurrences of the prefix are removed and the first part is looked up as a
                // person id. If the lookup or the gender is null, the Optional is empty and
                // DIVERSE is used.
                Gender gender = Optional.ofNullable(node.getId().replace(NodePrefixes.duplicatePrefix,"").split(",")[0])
                        .map(DocumentController.getInstance()::getPerson)
                        .map(Person::getGender)
                        .orElse(Gender.DIVERSE);
                node.draw(canvas, gender);
            } else {
                node.draw(canvas, null);
            }
        }
    }

    /** Resets the routes of all edges, then sets pass-through points for blood edges. */
    static void computeEdgeRoutes(Set<VisualEdge> snapshot) {
        // Maps each node to the blood edges that touch it, by object identity; an edge is listed
        // under both of its endpoints.
        Map<VisualNode, List<VisualEdge>> byNode = new IdentityHashMap<>();
        for (VisualEdge e : snapshot) {
            // Every edge loses its old route first, so non-blood edges and edges without both
            // endpoints end up with no pass-through points.
            e.setRoute(null, null);
            if (e.getStyle() != VisualEdge.EdgeStyle.BLOOD || e.getStart() == null || e.getEnd() == null) {
                continue;
            }
            byNode.computeIfAbsent(e.getStart(), k -> new ArrayList<>()).add(e);
            byNode.computeIfAbsent(e.getEnd(), k -> new ArrayList<>()).add(e);
        }

        // distinct is needed because each edge sits in two lists; each remaining edge gets one
        // point per endpoint, or null where passThroughPoint finds none.
        byNode.values().stream().flatMap(List::stream).distinct().forEach(e ->
                e.setRoute(
                        passThroughPoint(byNode, e, e.getStart()),
                        passThroughPoint(byNode, e, e.getEnd())
                )
        );
    }

    /**
     * Moves each movable partner node that has a vertical blood edge to the middle of the longest
     * horizontal edge in its connected chain of non-person nodes.
     */
    static void centerJumpNodes(Set<VisualEdge> snapshot) {
        Map<VisualNode, List<VisualEdge>> byNode = new IdentityHashMap<>();
        // Groups JUMP nodes by the part of their id after the jump prefix and two more characters;
        // jump nodes sharing that rest count as connected. The length check keeps the rest
        // non-empty.
        Map<String, List<VisualNode>> jpByDup = new HashMap<>();
        for (VisualEdge e : snapshot) {
            if (e.getStyle() != VisualEdge.EdgeStyle.BLOOD || e.getStart() == null || e.getEnd() == null) continue;
            for (VisualNode n : List.of(e.getStart(), e.getEnd())) {
                byNode.computeIfAbsent(n, k -> new ArrayList<>()).add(e);
                if (n.getType().equals(VisualNode.NodeType.JUMP) && n.getId().length() > NodePrefixes.jumpPrefix.length() + 2) {
                    jpByDup.computeIfAbsent(n.getId().substring(NodePrefixes.jumpPrefix.length()+2), k -> new ArrayList<>()).add(n);
                }
            }
        }

        // Only nodes touching a blood edge are candidates, and of those only movable ones whose id
        // carries the partner prefix.
        for (VisualNode left : byNode.keySet()) {
            if (!left.getId().startsWith(NodePrefixes.partnerPrefix)) continue;
            if (!left.isMovable()) continue;

            // The offset is cleared before anything else, so a node that ends up without a
            // vertical edge or without a fitting horizontal edge is drawn unshifted.
            left.setOffset(0, 0);

            // An edge counts as vertical when its endpoints' x values differ by less than 1e-6.
            boolean hasVertical = byNode.get(left).stream()
                    .anyMatch(e -> Math.abs(e.getStart().getX() - e.getEnd().getX()) < 1e-6);
            if (!hasVertical) {
                continue;
            }

            // Depth-first walk from the partner node. Every blood edge met is added to the cohort,
            // but the walk only continues into non-person nodes, so persons bound the chain. Jump
            // nodes also step to the other jump nodes in their group.
            Set<VisualEdge> cohort = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
            Deque<VisualNode> stack = new ArrayDeque<>(List.of(left));
            Set<VisualNode> visited = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
            visited.add(left);
            while (!stack.isEmpty()) {
                VisualNode n = stack.pop();
                List<VisualNode> neighbours = new ArrayList<>();
                byNode.getOrDefault(n, List.of()).forEach(e -> {
                    cohort.add(e);
                    neighbours.add(e.getStart() == n ? e.getEnd() : e.getStart());
                });
                if (n.getType().equals(VisualNode.NodeType.JUMP)) {
                    neighbours.addAll(jpByDup.getOrDefault(n.getId().substring(NodePrefixes.jumpPrefix.length()+2), List.of()));
                }
                for (VisualNode next : neighbours) {
                    if (!isPerson(next) && visited.add(next)) stack.push(next);
                }
            }

            // Among horizontal edges with no person endpoint, the widest one wins. For example, an
            // edge from x=10 to x=50 at y=30 with the partner at (20, 40) gives the offset (10,
            // -10).
            cohort.stream()
                    .filter(e -> Math.abs(e.getStart().getY() - e.getEnd().getY()) < 1e-6)
                    .filter(e -> !isPerson(e.getStart()) && !isPerson(e.getEnd()))
                    .max(Comparator.comparingDouble(e -> Math.abs(e.getStart().getX() - e.getEnd().getX())))
                    .ifPresent(longest -> left.setOffset(
                            (longest.getStart().getX() + longest.getEnd().getX()) / 2 - left.getX(),
                            longest.getStart().getY() - left.getY()));
        }
    }

    private static boolean isPerson(VisualNode n) {
        return n.getType().equals(VisualNode.NodeType.PERSON)
                || n.getType().equals(VisualNode.NodeType.PERSON_COPY);
    }

    /**
     * Returns the far end of the endpoint's other blood edge, but only when the endpoint is a
     * non-person node with exactly two blood edges. The list is never null because
     * computeEdgeRoutes registers every endpoint of the edges it routes.
     */
    private static double[] passThroughPoint(Map<VisualNode, List<VisualEdge>> byNode, VisualEdge self, VisualNode endpoint) {
        List<VisualEdge> endpointEdges = byNode.get(endpoint);
        if (endpointEdges.size() != 2) return null;
        if (endpoint.getType().equals(VisualNode.NodeType.PERSON)
                || endpoint.getType().equals(VisualNode.NodeType.PERSON_COPY)) return null;

        VisualEdge other = endpointEdges.get(0) == self ? endpointEdges.get(1) : endpointEdges.get(0);
        VisualNode otherEnd = other.getStart() == endpoint ? other.getEnd() : other.getStart();
        return new double[]{otherEnd.getX(), otherEnd.getY()};
    }

    /**
     * The transform is reset to identity before clearing, so the clear and the white fill cover
     * the whole canvas in pixels whatever transform the last paint left behind.
     */
    public void paint(){
        GraphicsContext gc = canvas.getGraphicsContext2D();
        gc.setTransform(1, 0, 0, 1, 0, 0);
        gc.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
        gc.setFill(Color.WHITE);
        gc.fillRect(0,0,canvas.getWidth(),canvas.getHeight());

        // save/restore brackets the model transform, so the selection rectangle afterwards is
        // drawn in plain screen pixels.
        gc.save();
        gc.translate(viewport.getOffsetX(), viewport.getOffsetY());
        gc.scale(viewport.getScale(), viewport.getScale());
        // FxCanvas.PIXELS_PER_MM = 96 / 25.4 pixels per millimetre. Translation comes before scaling,
        // so viewport offsets stay in screen pixels.
        gc.scale(FxCanvas.PIXELS_PER_MM, FxCanvas.PIXELS_PER_MM);

        FxCanvas surface = new FxCanvas(gc, viewport);
        if(AppContext.getInstance().getSettings().isSeparatorLine()){
            // Drawn before the layout, so nodes and edges cover the line.
            drawJumpLine(surface);
        }
        layout(surface);
        if(AppContext.getInstance().getSettings().isManualMarks()){
            drawMarkers(surface);
        }
        // Guide and highlights come after the layout, so they stay on top of the nodes.
        drawGuide(surface);
        drawHighlights(surface);

        gc.restore();

        if (selection.isSelecting()) drawSelection(gc);
    }

    /** Stores the ids of the two nodes the jump line joins and the y at which it ends. */
    public void setJumpLine(String startId, String endId, double cursorCanvasY) {
        this.jumpStartId = startId;
        this.jumpEndId = endId;
        this.jumpCrossoverY = cursorCanvasY;
    }

    /** Empty if an id is unset, a node is missing or the end y is not above both nodes. Otherwise [x, startY, endY]. */
    public Optional<double[]> computeJumpLine() {
        if (this.jumpStartId == null || this.jumpEndId == null) return Optional.empty();
        VisualNode a = this.nodes.get(this.jumpStartId);
        VisualNode b = this.nodes.get(this.jumpEndId);
        if (a == null || b == null) return Optional.empty();
        // The smaller y is the upper of the two nodes, since y grows downward. For example, nodes
        // at (40, 100) and (60, 120) with an end y of 70 give [50, 100, 70].
        double startCenterY = Math.min(a.getY(), b.getY());
        if (this.jumpCrossoverY >= startCenterY) return Optional.empty();
        return Optional.of(new double[]{(a.getX() + b.getX()) / 2, startCenterY, this.jumpCrossoverY});
    }

    /**
     * Draws a vertical line at the midpoint x; dash and gap of 10 make it dashed through
     * DrawingSurface.drawLine.
     */
    private void drawJumpLine(DrawingSurface surface) {
        double lineWidth = 1.5;
        computeJumpLine().ifPresent(j -> surface.drawLine(
                j[0], j[1], j[0], j[2],
                lineWidth, jumpColor, jumpSize, jumpSize));
    }

    private void drawMarkers(DrawingSurface surface) {
        for (VisualNode vn : getMarkedPersons()) {
            surface.drawDot(markerX(vn), markerY(vn), markerSize, markerColor, null, 0);
        }
    }

    /**
     * Person nodes, originals or copies, whose id is in the document layout's set of manual marks.
     */
    private List<VisualNode> getMarkedPersons() {
        SortedSet<String> marks = controller.getDocument().getLayout().getManual();
        return nodes.values().stream()
                .filter(vn -> (vn.getType() == VisualNode.NodeType.PERSON
                            || vn.getType() == VisualNode.NodeType.PERSON_COPY)
                        && marks.contains(vn.getId()))
                .toList();
    }

    /**
     * The marker sits 9 units to the right of the node's right edge: a node centred at x=100 with
     * width 40 gives x=129.
     */
    private static double markerX(VisualNode vn) {
        return vn.getX() + vn.getWidth() / 2.0 + 9.0;
    }

    /**
     * The marker sits 11 units below the node's top edge.
     */
    private static double markerY(VisualNode vn) {
        return vn.getY() - vn.getHeight() / 2.0 + 11.0;
    }

    /**
     * Hits count within 7.5 units of a marker centre, wider than the drawn radius of 3, and never
     * while markers are switched off and so not drawn.
     */
    public boolean hitsMarker(double canvasX, double canvasY) {
        if (!AppContext.getInstance().getSettings().isManualMarks()) return false;
        double r2 = 7.5;
        for (VisualNode vn : getMarkedPersons()) {
            if (Math.hypot(canvasX - markerX(vn), canvasY - markerY(vn)) <= r2) return true;
        }
        return false;
    }

    /**
     * Only stores the set; it shows on the next paint.
     */
    public void setHighlightedNodes(Set<VisualNode> nodes) {
        this.highlightedNodes = nodes;
    }

    /**
     * The frame is padded by 2 units on each side and centred on the node: width 40 at centre
     * x=100 gives a frame from 78 to 122.
     */
    private void drawHighlights(DrawingSurface surface) {
        double pad = 4.0;
        double lineWidth = 1.2;
        for (VisualNode vn : highlightedNodes) {
            double w = vn.getWidth() + pad;
            double h = vn.getHeight() + pad;
            double x = vn.getX() - w / 2;
            double y = vn.getY() - h / 2;
            surface.drawRect(x, y, w, h, Color.TRANSPARENT, highlightColor, lineWidth);
        }
    }

    /** Model X of a horizontal position guide, or {@code null} to hide. */
    public void setGuideX(Double guideX) {
        this.guideX = guideX;
    }

    /**
     * toModelY of the canvas top and bottom, divided by pixels per millimetre, gives the visible
     * vertical span in millimetres, so the line always reaches across the whole view.
     */
    private void drawGuide(DrawingSurface surface) {
        Double x = this.guideX;
        if (x == null) return;
        double top = viewport.toModelY(0) / FxCanvas.PIXELS_PER_MM;
        double bottom = viewport.toModelY(canvas.getHeight()) / FxCanvas.PIXELS_PER_MM;
        surface.drawLine(x, top, x, bottom, 0.8, selectionColor, 3, 3);
    }

    private void drawSelection(GraphicsContext gc) {
        Point2D start = selection.getSelectionStart();
        Point2D end = selection.getSelectionEnd();

        // The corners are normalised, so dragging in any direction yields a positive width and
        // height.
        double x = Math.min(start.getX(), end.getX());
        double y = Math.min(start.getY(), end.getY());
        double w = Math.abs(start.getX() - end.getX());
        double h = Math.abs(start.getY() - end.getY());

        gc.setStroke(Color.rgb(0, 120, 215));
        gc.setLineWidth(1);
        gc.setFill(Color.rgb(0, 120, 215, 0.2));
        gc.fillRect(x, y, w, h);
        gc.strokeRect(x, y, w, h);
    }

    /**
     * Both screen corners are converted to millimetres. Person nodes whose centre lies inside the
     * box, edges included, are marked selected. Nodes already selected stay selected until
     * clearHighlights.
     */
    public void selectNodesIn(Point2D screenStart, Point2D screenEnd) {
        double mx1 = viewport.toModelX(screenStart.getX()) / FxCanvas.PIXELS_PER_MM;
        double my1 = viewport.toModelY(screenStart.getY()) / FxCanvas.PIXELS_PER_MM;
        double mx2 = viewport.toModelX(screenEnd.getX()) / FxCanvas.PIXELS_PER_MM;
        double my2 = viewport.toModelY(screenEnd.getY()) / FxCanvas.PIXELS_PER_MM;

        double left = Math.min(mx1, mx2);
        double right = Math.max(mx1, mx2);
        double top = Math.min(my1, my2);
        double bottom = Math.max(my1, my2);

        for (VisualNode node : nodes.values()) {
            if (node.getType() == VisualNode.NodeType.PERSON || node.getType() == VisualNode.NodeType.PERSON_COPY) {
                boolean inRange = node.getX() >= left && node.getX() <= right;
                boolean inRange2 = node.getY() >= top && node.getY() <= bottom;
                if (inRange && inRange2) {
                    node.setSelected(true);
                }
            }
        }
    }

    /**
     * Returns the first person node containing the point in map iteration order, or null.
     */
    public VisualNode getPersonAt(double canvasX, double canvasY) {
        for (VisualNode node : nodes.values()) {
            if (node.contains(canvasX, canvasY) && (
                    node.getType().equals(VisualNode.NodeType.PERSON_COPY)
                            || node.getType().equals(VisualNode.NodeType.PERSON))) return node;
        }
        return null;
    }

    /**
     * Picks the nearest edge closer than 3 units; on equal distance the first one found is kept,
     * and null is returned when none is that close.
     */
    public VisualEdge getEdgeAt(double canvasX, double canvasY) {
        VisualEdge best = null;
        double bestDist = Double.MAX_VALUE;
        for (VisualEdge edge : edges.values()) {
            double d = edge.distanceTo(canvasX, canvasY);
            if (d < 3.0 && d < bestDist) {
                bestDist = d;
                best = edge;
            }
        }
        return best;
    }

    /**
     * Clears selection flags only; the highlight set from setHighlightedNodes is left as it is.
     */
    public void clearHighlights() {
        nodes.values().forEach(n -> n.setSelected(false));
        edges.values().forEach(e -> e.setSelected(false));
    }

    public synchronized void addNode(VisualNode vn) {
        this.nodes.putIfAbsent(vn.getId(), vn);
    }

    /**
     * Returns the edge already stored under the key, if any, so callers keep working with the
     * single stored instance.
     */
    public synchronized VisualEdge addEdge(VisualEdge edge) {
        VisualEdge existing = this.edges.get(edge.getKey());
        if (existing != null) return existing;
        this.edges.put(edge.getKey(), edge);
        return edge;
    }

    public synchronized void clearAll() {
        this.nodes.clear();
        this.edges.clear();
        this.paint();
    }

    public Viewport getViewport() { return viewport; }

    /** Centers the view on a plane-mm point. */
    public void centerOn(double planeX, double planeY) {
        stopAnimation();
        // Stopping first makes a direct centring override any running animation.
        setCenter(planeX, planeY);
    }

    /** Centers the view on the given plane-mm point, {@code planeX}/{@code planeY}. */
    private void setCenter(double planeX, double planeY) {
        // For example, planeX=100 at scale 0.5 is about 100 × 3.78 × 0.5 ≈ 189 px; on an 800 px
        // wide canvas the offset becomes 400 − 189 ≈ 211.
        double px = planeX * FxCanvas.PIXELS_PER_MM * viewport.getScale();
        double py = planeY * FxCanvas.PIXELS_PER_MM * viewport.getScale();
        double ox = canvas.getWidth()  / 2 - px;
        double oy = canvas.getHeight() / 2 - py;
        viewport.setView(ox, oy, viewport.getScale());
        this.paint();
    }

    /** Bounding box {@code {minX, minY, maxX, maxY}} in plane-mm. Empty drawings report a 100mm square. */
    public double[] getBounds(){
        if (nodes.isEmpty()) {
            return new double[]{0, 0, 100, 100};
        }
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (VisualNode node : nodes.values()) {
            // Each node bounds array is read as {minX, minY, maxX, maxY}.
            double[] bounds = node.getBounds();
            minX = Math.min(minX, bounds[0]);
            minY = Math.min(minY, bounds[1]);
            maxX = Math.max(maxX, bounds[2]);
            maxY = Math.max(maxY, bounds[3]);
        }
        return new double[]{minX, minY, maxX, maxY};
    }

    public void zoomToFit() {
        if (nodes.isEmpty()) return;
        // A canvas not laid out yet (a new tab) is fitted after the layout that gives it its size.
        if (canvas.getWidth() <= 0) {
            whenSized(this::zoomToFit);
            return;
        }
        double[] bounds = getBounds();
        double minX = bounds[0];
        double minY = bounds[1];
        double maxX = bounds[2];
        double maxY = bounds[3];

        double graphW = (maxX - minX) * FxCanvas.PIXELS_PER_MM;
        double graphH = (maxY - minY) * FxCanvas.PIXELS_PER_MM;

        // The graph is fitted into 90% of the canvas, and the zoom never exceeds 0.25. For
        // example, 200 mm ≈ 756 px on an 800 px canvas gives 0.95, capped at 0.25. A zero-width
        // graph gives an infinite ratio, so the other axis or the cap decides.
        double scale = Math.min(0.25, Math.min(
                canvas.getWidth()  * 0.9 / graphW,
                canvas.getHeight() * 0.9 / graphH
        ));

        // The new scale is set first because centerOn computes the offsets with the current scale.
        viewport.setView(viewport.getOffsetX(), viewport.getOffsetY(), scale);
        centerOn((minX + maxX) / 2, (minY + maxY) / 2);
    }

    /** Animated centering on the person at {@link Person#getId()}. No-op if not in the current layout. */
    public void focusPerson(Person person) {
        // Deferred to the FX application thread, so the node is looked up only when the runnable
        // runs.
        Platform.runLater(() -> {
            VisualNode vn = nodes.get(person.getId());
            if (vn == null) return;
            animateTo(vn.getX(), vn.getY());
        });
    }

    /** Animated centering, but only if the person is outside the central {@link #centerFraction} of the viewport. */
    public void scrollToPerson(Person person) {
        Platform.runLater(() -> {
            VisualNode vn = nodes.get(person.getId());
            if (vn == null) return;

            // While an animation runs, its target counts as the view centre, so a repeated request
            // for a person already being approached does not restart it.
            double viewX = animation != null ? animationToX : getViewCenterX();
            double viewY = animation != null ? animationToY : getViewCenterY();

            double scale = FxCanvas.PIXELS_PER_MM * viewport.getScale();
            // Distances are converted to screen pixels. For example, a person 80 mm right of the
            // centre at scale 0.5 is about 151 px away, inside the 300 px half width of a 1000 px
            // canvas, so the view only repaints.
            double dx = Math.abs(vn.getX() - viewX) * scale;
            double dy = Math.abs(vn.getY() - viewY) * scale;
            double halfW = canvas.getWidth() * centerFraction / 2;
            double halfH = canvas.getHeight() * centerFraction / 2;

            boolean outside = dx > halfW || dy > halfH;
            if (outside) {
                animateTo(vn.getX(), vn.getY());
            } else {
                paint();
            }
        });
    }

    /**
     * Inverse of setCenter: converts the canvas midpoint back into plane millimetres.
     */
    private double getViewCenterX() {
        return (canvas.getWidth() / 2 - viewport.getOffsetX()) / (FxCanvas.PIXELS_PER_MM * viewport.getScale());
    }

    private double getViewCenterY() {
        return (canvas.getHeight() / 2 - viewport.getOffsetY()) / (FxCanvas.PIXELS_PER_MM * viewport.getScale());
    }

    /**
     * Starts from the centre currently visible and restarts the timing. An existing timer is
     * reused, so a new target during an animation takes over smoothly.
     */
    private void animateTo(double targetX, double targetY) {
        animationFromX = getViewCenterX();
        animationFromY = getViewCenterY();
        animationToX = targetX;
        animationToY = targetY;
        animationStart = -1;

        if (animation == null) {
            animation = new AnimationTimer() {
                @Override
                public void handle(long now) {
                    if (animationStart < 0) animationStart = now;
                    double progress = Math.min(1.0, (now - animationStart) / (double) animationDurationNanos);
                    // Ease-out cubic: progress 0.5 gives t = 1 − 0.5³ = 0.875, so most of the
                    // distance is covered early.
                    double t = 1.0 - Math.pow(1.0 - progress, 3); // ease-out cubic
                    setCenter(
                            animationFromX + (animationToX - animationFromX) * t,
                            animationFromY + (animationToY - animationFromY) * t
                    );
                    // Clearing the timer here also makes scrollToPerson compare against the real
                    // view centre afterwards.
                    if (progress >= 1.0) stopAnimation();
                }
            };
        }
        animation.start();
    }

    private void stopAnimation() {
        if (animation != null) {
            animation.stop();
            animation = null;
        }
    }

    /** Centers the view on the bounding box of all person nodes, without changing the zoom. */
    public void centerOnPersons() {
        if (nodes.isEmpty()) return;
        double minX=Double.MAX_VALUE, maxX=-Double.MAX_VALUE;
        double minY=Double.MAX_VALUE, maxY=-Double.MAX_VALUE;
        for (VisualNode n : nodes.values()) {
            if (n.getType() != VisualNode.NodeType.PERSON && n.getType() != VisualNode.NodeType.PERSON_COPY) continue;
            minX = Math.min(minX, n.getX());
            maxX = Math.max(maxX, n.getX());
            minY = Math.min(minY, n.getY());
            maxY = Math.max(maxY, n.getY());
        }
        // x and y are the centres of the person boxes, which are all of one size.
        double cx = (minX + maxX) / 2;
        double cy = (minY + maxY) / 2;
        // Deferred until the canvas has a size, since centerOn divides the canvas width and height
        // in half.
        whenSized(() -> this.centerOn(cx, cy));
    }

    /**
     * Runs the action on a later pulse, once the canvas has its size (after its first layout), and
     * only while the canvas is still shown (its tab may be closed meanwhile).
     */
    private void whenSized(Runnable pending) {
        // The scene check skips the action when the canvas has been removed from its scene before
        // the action runs.
        Runnable action = () -> { if (canvas.getScene() != null) pending.run(); };
        if (canvas.getWidth() > 0) {
            Platform.runLater(action);
        } else {
            // One-shot listener: it removes itself on the first width change, so the action is
            // queued only once.
            canvas.widthProperty().addListener(new InvalidationListener() {
                @Override
                public void invalidated(Observable observable) {
                    canvas.widthProperty().removeListener(this);
                    Platform.runLater(action);
                }
            });
        }
    }

    public VisualNode getNodeById(String id) {
        return nodes.get(id);
    }

    public VisualEdge getEdgeById(String key) {
        return edges.get(key);
    }

    public boolean hasEdge(String key) {
        return edges.values().stream().anyMatch(ed -> ed.getKey().equals(key));
    }

    /**
     * Removes only the node entry; edges that reference the node stay in the edge map.
     */
    public void removeNode(VisualNode vn) {
        nodes.remove(vn.getId());
    }

}
