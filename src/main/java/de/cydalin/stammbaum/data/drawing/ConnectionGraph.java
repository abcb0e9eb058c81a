/*
 * Finds the connector nodes that belong to the link between two persons, so that they can move
 * with a drag. Each instance builds an undirected adjacency map of the drawing's edges once.
 * findRelatedNodes runs a breadth-first search from the pair node of the two persons through
 * connector nodes. It then adds the pair's blood node and the progeny-status nodes that name both
 * persons.
 */
package de.cydalin.stammbaum.data.drawing;

import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.render.NodePrefixes;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ConnectionGraph {

  private final Drawing model;
  /**
   * Each edge is stored in both directions; repeated edges only add repeated neighbours, which the
   * visited set absorbs.
   */
  private final Map<VisualNode, List<VisualNode>> adjacency = new IdentityHashMap<>();

  private ConnectionGraph(Drawing model) {
    this.model = model;
    model.getEdges().values().forEach(e -> {
      adjacency.computeIfAbsent(e.getStart(), k -> new ArrayList<>()).add(e.getEnd());
      adjacency.computeIfAbsent(e.getEnd(),   k -> new ArrayList<>()).add(e.getStart());
    });
  }

  public static ConnectionGraph create(Drawing model) {
    return new ConnectionGraph(model);
  }

  public Set<VisualNode> findRelatedNodes(Person start, Person end) {
    final Set<VisualNode> visited = Collections.newSetFromMap(new IdentityHashMap<>());
    String pairId = NodePrefixes.pairId(start.getId(), end.getId());
    Deque<VisualNode> queue = new ArrayDeque<>();

    // The search starts from every node object in the adjacency map that carries the pair id. The
    // node looked up by id is added as well, in case it has no edges; the identity set keeps
    // distinct objects with the same id.
    for (VisualNode v : adjacency.keySet()) {
      if (v.getId().equals(pairId) && visited.add(v)) {
        queue.add(v);
      }
    }
    VisualNode dupNode = model.getNodeById(pairId);
    if (dupNode != null && visited.add(dupNode)) {
      queue.add(dupNode);
    }

    while (!queue.isEmpty()) {
      VisualNode current = queue.poll();
      String id = current.getId();
      // Group nodes and top-diagonal nodes stay in the result, but their neighbours are not
      // explored.
      if (id.startsWith(NodePrefixes.groupPrefix)
              || id.startsWith(NodePrefixes.topPrefix + NodePrefixes.diagonalPrefix)) {
        continue;
      }
      for (VisualNode neighbor : adjacency.getOrDefault(current, List.of())) {
        // Person and jump nodes are never entered or returned, so the search stops at the persons
        // themselves.
        if (neighbor.getType().equals(VisualNode.NodeType.PERSON)
                || neighbor.getType().equals(VisualNode.NodeType.JUMP)) {
          continue;
        }
        if (visited.add(neighbor)) {
          queue.add(neighbor);
        }
      }
    }

    // Added without expansion, and only when it exists.
    VisualNode bloodNode = model.getNodeById(NodePrefixes.bloodPrefix + pairId);
    if (bloodNode != null) {
      visited.add(bloodNode);
    }
    visited.addAll(findMatchingNodes(model, start, end));
    return visited;
  }

  /**
   * Progeny-status nodes whose id names both persons, each either at the end after a comma or
   * after an underscore and before a comma. For a person "B", an id ending in ",B" or containing
   * "_B," matches.
   */
  static List<VisualNode> findMatchingNodes(Drawing model, Person a, Person b) {
    return model.getNodes().stream()
            .filter(n -> n.getId().startsWith(NodePrefixes.progenyStatusPrefix))
            .filter(n -> n.getId().matches(".*(," + b.getId() + "$|_" + b.getId() + ",.*)"))
            .filter(n -> n.getId().matches(".*(," + a.getId() + "$|_" + a.getId() + ",.*)"))
            .toList();
  }
}
