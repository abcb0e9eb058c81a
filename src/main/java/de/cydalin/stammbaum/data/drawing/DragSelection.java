/*
 * Computes the group of nodes that must move along with a dragged node, with their current
 * positions. For a person node the group covers its own node and top-prefixed neighbours, its
 * children's nodes, multiple markers and top-prefixed neighbours, and its blood node. It also
 * covers its progeny-status nodes when the person has no children, and, through ConnectionGraph,
 * the connectors to children that are already being dragged. For a copy node it holds the node,
 * its top-prefixed neighbours and the distance-duplicate nodes linked to it by an edge. The
 * collected nodes are matched by id against all nodes, and the map is keyed by identity.
 */
package de.cydalin.stammbaum.data.drawing;

import de.cydalin.stammbaum.controller.DateFormats;
import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.render.NodePrefixes;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.geometry.Point2D;

public class DragSelection {

  public static Map<? extends VisualNode, ? extends Point2D> collectDragGroup(Set<VisualNode> alreadySelected, VisualNode root) {
    Person selectedPerson = DocumentController.getInstance().getPerson(root.getId());
    Drawing model = DocumentController.getInstance().getTreeBuilder().getDrawing();
    Set<VisualNode> result = new HashSet<>();
    if (selectedPerson != null) {
      // add all children
      selectedPerson.getChildren().forEach(child -> {
        // A child without a node gives null here; such nulls are dropped by the nonNull filter
        // before ids are collected.
        result.addAll(collectNeighbours(model.getNodeById(child.getId())));
        result.add(model.getNodeById(NodePrefixes.multiplePrefix + child.getId()));
      });
      if (selectedPerson.getChildren().isEmpty()) {
        // A childless person brings along the progeny-status nodes whose id ends with its id.
        model.getNodes().stream().filter(n -> n.getId().startsWith(NodePrefixes.progenyStatusPrefix) && n.getId().endsWith(selectedPerson.getId())).forEach(result::add);
      }
      // add blood node
      model.getNodes().stream().filter(n -> n.getId().equals(NodePrefixes.bloodPrefix + selectedPerson.getId())).forEach(result::add);
      // The connection graph is built only if at least one child is already being dragged; the
      // connectors between parent and those children then join the group.
      Set<Person> children = selectedPerson.getChildren().stream().filter(child -> alreadySelected.stream().anyMatch(n -> n.getId().equals(child.getId()))).collect(Collectors.toSet());
      if (!children.isEmpty()) {
        ConnectionGraph graph = ConnectionGraph.create(model);
        children.forEach(toPerson ->
            result.addAll(graph.findRelatedNodes(selectedPerson, toPerson))
        );
      }
      // add neighbours
      result.addAll(collectNeighbours(root));
      if (DateFormats.copyOf(selectedPerson.getParents()).stream().allMatch(p -> alreadySelected.stream().anyMatch(n -> n.getId().equals(p.getId())))) {
      }
    }
    // Copy nodes have no person behind their id, so their group is found through edges alone.
    if (selectedPerson == null && root.getType().equals(VisualNode.NodeType.PERSON_COPY)) {
      result.addAll(collectNeighbours(root));
      model.getEdges().values().forEach(edge -> {
        // Checks both reference and equals on each edge end and takes the opposite end; edges not
        // touching the root give null.
        VisualNode otherNode = (edge.getStart() == root || edge.getStart().equals(root)) ? edge.getEnd() : (edge.getEnd() == root || edge.getEnd().equals(root)) ? edge.getStart() : null;
        if (otherNode != null && otherNode.getId().startsWith(NodePrefixes.distancePrefix + NodePrefixes.duplicatePrefix)) {
          result.add(otherNode);
        }
      });
    }
    Set<VisualNode> allNodes = model.getAllNodes();
    Set<String> ids = result.stream().filter(Objects::nonNull).map(VisualNode::getId).collect(Collectors.toSet());
    Map<VisualNode, Point2D> ret = new IdentityHashMap<>();
    // Matching by id picks up every node object with a collected id, including ones that are not
    // the objects gathered above. Positions are taken at call time.
    allNodes.stream()
        .filter(n -> ids.contains(n.getId()))
        .forEach(n -> ret.put(n, new Point2D(n.getX(), n.getY())));
    return ret;
  }

  /**
   * Returns the node itself plus every node joined to it by an edge whose id starts with the top
   * prefix.
   */
  private static Set<VisualNode> collectNeighbours(VisualNode node) {
    Set<VisualNode> nodes = new HashSet<>();
    nodes.add(node);
    DocumentController.getInstance().getTreeBuilder().getDrawing().getEdges().values().stream()
        .filter(e -> e.getStart().equals(node) || e.getEnd().equals(node))
        .collect(Collectors.toSet()).stream()
        .flatMap(e -> Stream.of(e.getStart(), e.getEnd()))
        .filter(n -> !n.equals(node))
        .filter(n -> n.getId().startsWith(NodePrefixes.topPrefix))
        .forEach(nodes::add);
    return nodes;
  }

}
