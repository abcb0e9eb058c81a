/*
 * Turns mouse, scroll and SPACE-key input on the family-tree canvas into zoom, panning,
 * rubber-band selection, horizontal node dragging with snapping, tooltips, context menus and
 * dialogs. A press classifies the gesture and records per-gesture state: the pressed node, the
 * group of nodes to move with their start positions, every node's x, a selection rectangle or the
 * panning flag. Drags then update the positions, the viewport or the rectangle from that state.
 * The release commits a move to the layout and the undo history, or treats the press as a click.
 * Screen coordinates are mapped to model millimetres through the viewport and
 * FxCanvas.PIXELS_PER_MM before any hit test.
 */
package de.cydalin.stammbaum.data.drawing;

import de.cydalin.stammbaum.controller.AppContext;
import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.UndoManager;
import de.cydalin.stammbaum.data.model.LifeStatus;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.render.NodePrefixes;
import de.cydalin.stammbaum.gui.fx.MainWindow;
import de.cydalin.stammbaum.gui.fx.interactions.ClipboardInteractions;
import de.cydalin.stammbaum.gui.fx.interactions.PersonContextMenu;
import de.cydalin.stammbaum.gui.fx.pane.child.ChildDevelopmentWindow;
import de.cydalin.stammbaum.gui.fx.pane.mod.PersonDialog;
import de.cydalin.stammbaum.gui.fx.pane.window.InfoWindow;
import de.cydalin.stammbaum.gui.fx.pane.window.MiscarriageAndPregnancyPane;

import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;

import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;

import static java.lang.Math.abs;
import static java.lang.Math.pow;
import static java.lang.Math.sqrt;
import static javafx.scene.input.MouseButton.MIDDLE;
import static javafx.scene.input.MouseButton.PRIMARY;
import static javafx.scene.input.MouseButton.SECONDARY;

public class CanvasInteractions {

  private final Canvas canvas;

  private final Viewport viewport;

  private PersonContextMenu contextMenu;

  private final Drawing model;

  /**
   * prevX/prevY advance on each drag event so panning uses incremental deltas, while pressX/pressY
   * stay at the press point.
   */
  private double prevX, prevY;    // for panning deltas

  /**
   * Node hit at the last press, or null over empty canvas; cleared at the end of every release,
   * including shortcut releases.
   */
  private VisualNode pressedNode = null;

  private boolean panning = false;

  /**
   * Becomes true once the cursor has left the press point by more than DRAG_THRESHOLD; on release
   * it separates a click from a move.
   */
  private boolean dragged = false;

  /**
   * Nodes moved by the current drag, each with its position at press time; identity keys keep
   * distinct node objects apart even when they compare equal.
   */
  private final Map<VisualNode, Point2D> dragStartPositions = new IdentityHashMap<>();

  /**
   * X of every node at press time, used to compute snap lines while dragging and to find the nodes
   * that actually moved on commit.
   */
  private final Map<VisualNode, Double> dragStartXs = new IdentityHashMap<>();

  private double pressX, pressY;

  // distance in pixel
  private static final double DRAG_THRESHOLD = 5;
  // Selektions-Bereich
  private Point2D selectionStart = null;
  private Point2D selectionEnd   = null;
  private boolean selecting      = false;

  /**
   * Set by the scene key filter: true between SPACE press and release, and cleared on mouse
   * release.
   */
  private boolean spaceHeld;

  /**
   * True from a press until its release; while true, SPACE key events are consumed so they go no
   * further than the scene filter.
   */
  private boolean pressActive;

  /**
   * NaN differs from every value, so the first drag event of a press always recomputes the snap
   * lines.
   */
  private double lastDeltaX = Double.NaN;

  /**
   * Created lazily on the first hover over a marker and reused afterwards.
   */
  private Tooltip manualTooltip;

  public CanvasInteractions(Canvas canvas, Viewport viewport, Drawing model) {
    this.canvas = canvas;
    this.viewport = viewport;
    this.model = model;

    model.getCanvas().setOnDragDetected(event -> {
      // Shift plus primary drag over empty canvas starts a drag export; pressedNode is null here
      // because no node was hit at the press.
      if (event.isShiftDown() && pressedNode == null && event.getButton().equals(MouseButton.PRIMARY)) {
        ClipboardInteractions.startDragExport(event, MainWindow.mainStage);
      }
    });
    installHandlers();
  }

  public Point2D getSelectionStart() {
    return selectionStart;
  }

  public Point2D getSelectionEnd() {
    return selectionEnd;
  }

  public boolean isSelecting() {
    return selecting;
  }

  private void installHandlers() {
    // SPACE is tracked in a scene-level event filter to override snapping while dragging;
    // while a mouse press is active the key event is consumed.
    final EventHandler<KeyEvent> keyFilter = event -> {
      if (event.getCode() == KeyCode.SPACE) {
        spaceHeld = event.getEventType() == KeyEvent.KEY_PRESSED;
        if (pressActive) {
          event.consume();
        }
      }
    };
    // The filter is moved whenever the canvas changes scene; the direct add below covers a scene
    // that already exists, since the listener only fires on later changes.
    canvas.sceneProperty().addListener((observable, oldScene, newScene) -> {
      if (oldScene != null) {
        oldScene.removeEventFilter(KeyEvent.ANY, keyFilter);
      }
      if (newScene != null) {
        newScene.addEventFilter(KeyEvent.ANY, keyFilter);
      }
    });
    if (canvas.getScene() != null) {
      canvas.getScene().addEventFilter(KeyEvent.ANY, keyFilter);
    }

    canvas.addEventHandler(ScrollEvent.SCROLL, this::handleScroll);
    canvas.addEventHandler(MouseEvent.MOUSE_PRESSED, this::handleMousePressed);
    canvas.addEventHandler(MouseEvent.MOUSE_DRAGGED, this::handleMouseDragged);
    canvas.addEventHandler(MouseEvent.MOUSE_RELEASED, this::handleMouseReleased);
    canvas.addEventHandler(MouseEvent.MOUSE_MOVED, this::updateTooltip);
    canvas.addEventHandler(MouseEvent.MOUSE_EXITED, e -> hideTooltip());

    canvas.setOnMouseClicked(mouseEvent -> {
      if (mouseEvent.getButton() == MouseButton.PRIMARY && mouseEvent.getClickCount() == 2){
        // convert canvas coordinates to model units
        double mx = viewport.toModelX(mouseEvent.getX()) / FxCanvas.PIXELS_PER_MM;
        double my = viewport.toModelY(mouseEvent.getY()) / FxCanvas.PIXELS_PER_MM;
        VisualNode node = model.getPersonAt(mx, my);
        // Double-clicking a copy node jumps to its original; any other double-click clears the
        // highlights.
        if (node != null && node.getType().equals(VisualNode.NodeType.PERSON_COPY)){
          selectPersonCopy(node);
        } else {
          model.clearHighlights();
          // On empty canvas the whole tree is fitted into the window.
          if (node == null) {
            model.zoomToFit();
          }
        }
      }
    });
  }

  private void selectPersonCopy(VisualNode node) {
    // The copy id is the duplicate prefix followed by the original id and an optional
    // comma-separated suffix, so a copy id of prefix plus "P7,2" yields "P7".
    String origId = node.getId().substring(NodePrefixes.duplicatePrefix.length()).split(",")[0];
    Person selectedPerson = DocumentController.getInstance().getPerson(origId);
    VisualNode origNode = model.getNodeById(origId);
    // If the person or its node is not found, nothing changes and nothing is repainted.
    if (selectedPerson == null || origNode == null) {
      return;
    }
    model.clearHighlights();
    origNode.setSelected(true);
    DocumentController.getInstance().selectPerson(origId);
    model.focusPerson(selectedPerson);
    model.paint();
  }

  // ── Hover tooltip on manually-set nodes ───────────────────────────────

  private void updateTooltip(MouseEvent e) {
    double mx = viewport.toModelX(e.getX()) / FxCanvas.PIXELS_PER_MM;
    double my = viewport.toModelY(e.getY()) / FxCanvas.PIXELS_PER_MM;
    // The tooltip shows only while the cursor is over a manual-position marker; anywhere else it
    // is hidden.
    if (!model.hitsMarker(mx, my)) {
      hideTooltip();
      return;
    }
    if (manualTooltip == null) {
      manualTooltip = new Tooltip(I18n.translate("tooltip.manual_mark"));
    }
    // Once the tooltip is showing it is not shown again, so it stays where it first appeared, 12
    // px below and to the right of the cursor.
    if (!manualTooltip.isShowing()) {
      manualTooltip.show(canvas, e.getScreenX() + 12, e.getScreenY() + 12);
    }
  }

  private void hideTooltip() {
    if (manualTooltip != null) {
      manualTooltip.hide();
    }
  }

  // ── Zoom via scroll wheel ────────────────────────────────────────────

  private void handleScroll(ScrollEvent e) {
    // Any positive delta zooms by a factor of 1.1 around the cursor; zero and negative deltas both
    // use 0.9.
    double zoomStep = e.getDeltaY() > 0 ? 1.1 : 0.9;
    viewport.zoomAt(zoomStep, e.getX(), e.getY());
    model.paint();
  }

  // ── Panning ──────────────────────────────────────────────────────────

  /**
   * Handles both left-drag (move tree node) and right-drag (pan canvas).
   * A simple hit-test determines what is under the cursor.
   */
  private void handleMousePressed(MouseEvent e) {
    hideTooltip();
    if (contextMenu != null) {
      contextMenu.hideMenu();
    }
    // Per-press state is reset, and every node's x is recorded before anything can move.
    dragged = false;
    pressActive = true;
    lastDeltaX = Double.NaN;
    dragStartPositions.clear();
    dragStartXs.clear();
    model.getAllNodes().forEach(n -> dragStartXs.put(n, n.getX()));
    pressX = e.getX();
    pressY = e.getY();
    prevX = pressX;
    prevY = pressY;

    double mx = viewport.toModelX(e.getX()) / FxCanvas.PIXELS_PER_MM;
    double my = viewport.toModelY(e.getY()) / FxCanvas.PIXELS_PER_MM;
    // Shortcut plus primary toggles a node's selection or starts a rubber band. Shift alone sets
    // no state here and leaves pressedNode null, which is what the drag-detected export handler
    // checks.
    if (e.isShortcutDown() || e.isShiftDown()) {
      if (e.isShortcutDown() && e.getButton() == PRIMARY) {
        pressedNode = model.getPersonAt(mx, my);
        if (pressedNode != null) {
          boolean newSelectionState = !pressedNode.isSelected();
          pressedNode.setSelected(newSelectionState);
          // Each selected node is added together with its drag group. The keys collected so far
          // are passed in, so the group can see which other nodes are already moving.
          for (VisualNode node : model.getNodes().stream().filter(VisualNode::isSelected).toList()) {
            dragStartPositions.put(node, new Point2D(node.getX(), node.getY()));
            Map<? extends VisualNode, ? extends Point2D> related = DragSelection.collectDragGroup(dragStartPositions.keySet(), node);
            dragStartPositions.putAll(related);
          }
        } else {
          selecting     = true;
          selectionStart = new Point2D(e.getX(), e.getY());
          selectionEnd   = selectionStart;
          // Consumed so the shortcut press on empty canvas goes no further than this handler.
          e.consume();
        }
      }
    } else {
      pressedNode = model.getPersonAt(mx, my);

      if (pressedNode != null) {
        // Pressing an unselected node replaces the selection. Pressing a node that is already
        // selected keeps a multi-selection, so the whole group is dragged.
        if (!pressedNode.isSelected()) {
          model.clearHighlights();
          pressedNode.setSelected(true);
        }
      }
      if (e.getButton() == PRIMARY) {
        if (pressedNode == null) {
          boolean iconHandled = false;
          // The first node whose icon at the point is one of these three images opens the matching
          // window for that person. Other icons are skipped and the search continues.
          for (VisualNode node : model.getNodes()) {
            String icon = node.getIconAt(mx, my);
            if (icon == null) continue;
            if (icon.endsWith("/images/info.png")) {
              DocumentController.getInstance().selectPerson(node.getId());
              new InfoWindow(MainWindow.mainStage);
              iconHandled = true;
              break;
            }
            if (icon.endsWith("/images/childinfo.png")) {
              DocumentController.getInstance().selectPerson(node.getId());
              new ChildDevelopmentWindow(MainWindow.mainStage);
              iconHandled = true;
              break;
            }
            if (icon.endsWith("/images/hpo.png")) {
              DocumentController.getInstance().selectPerson(node.getId());
              // Persons with the ABORTED life status get the miscarriage and pregnancy pane
              // instead of the person dialog.
              if (DocumentController.getInstance().getSelectedPerson().getLifeStatus().equals(LifeStatus.ABORTED)) {
                new MiscarriageAndPregnancyPane(MainWindow.mainStage).buildView(true);
              } else {
                new PersonDialog(MainWindow.mainStage).build(true);
              }
              iconHandled = true;
              break;
            }
          }
          // A primary press on empty canvas that hit no icon clears the selection and starts a
          // rubber band.
          if (!iconHandled) {
            model.clearHighlights();
            selecting      = true;
            selectionStart = new Point2D(e.getX(), e.getY());
            selectionEnd   = selectionStart;
          }
        } else {
          for (VisualNode node : model.getNodes().stream().filter(VisualNode::isSelected).toList()) {
            dragStartPositions.put(node, new Point2D(node.getX(), node.getY()));
            Map<? extends VisualNode, ? extends Point2D> related = DragSelection.collectDragGroup(dragStartPositions.keySet(), node);
            dragStartPositions.putAll(related);
          }
        }
      } else if (e.getButton() == SECONDARY || e.getButton() == MIDDLE) {
        // Secondary or middle press over empty canvas deletes an edge under the cursor and records
        // an undo state; with no edge there, it starts panning. Over a node it does neither.
        if (pressedNode == null) {
          VisualEdge edge = model.getEdgeAt(mx, my);
          if (edge != null) {
            DocumentController.getInstance().getTreeBuilder().removeEdge(edge);
            UndoManager.saveState();
          } else {
            DocumentController.getInstance().getTreeBuilder().getDrawing().getCanvas().setCursor(Cursor.CLOSED_HAND);
            panning = true;
          }
        }
      }
    }
    model.paint();
  }

  private void handleMouseDragged(MouseEvent e) {
    // While a rubber band is active, only its end corner follows the cursor. With the shortcut
    // held and no rubber band, the drag is ignored.
    if (selecting) {
      selectionEnd = new Point2D(e.getX(), e.getY());
      model.paint();
    } else if (!e.isShortcutDown()) {
      // Euclidean distance from the press point: a move of (3,4) is exactly 5 px and still counts
      // as a click, while (4,4), about 5.66 px, starts the drag. The drag is begun and the undo
      // state saved once, before this handler moves any node.
      if (!dragged && !panning && sqrt(pow(e.getX() - pressX, 2) + pow(e.getY() - pressY, 2)) > DRAG_THRESHOLD) {
        dragged = true;
        DocumentController.getInstance().getTreeBuilder().beginDrag();
        UndoManager.saveState();
      }
      // Pixels per model millimetre; if scale times PIXELS_PER_MM is 8, a 40 px cursor move gives
      // dx = 5. Because deltaX is measured from the press point, positions are start plus offset
      // and do not accumulate drift.
      double zoom = viewport.getScale() * FxCanvas.PIXELS_PER_MM;
      double deltaX = e.getX() - pressX;
      if (pressedNode != null) {
        if (!dragged) {
          return;
        }
        double dx = deltaX / zoom;
        model.setGuideX(null);
        Point2D start = dragStartPositions.get(pressedNode);
        // Start is null when the pressed node is not among the nodes being dragged; the raw dx is
        // then used without snapping.
        if (start != null) {
          // Hold SPACE to disable snapping: nodes follow the cursor directly.
          if (!spaceHeld) {
            Person movedPerson = DocumentController.getInstance().getPerson(pressedNode.getId());
            // The moved person's partners are excluded from the snap targets.
            Set<String> excludePartners = new HashSet<>();
            if (movedPerson != null) {
              movedPerson.getPartners().forEach(p -> excludePartners.add(p.getId()));
            }
            SnapCalculator.SnapResult snap = SnapCalculator.snapTo(
                start.getX() + dx, pressedNode, dragStartPositions.keySet(),
                model.getNodes(), excludePartners, model.computeJumpLine().map(ds -> ds[0]));
            // The offset is replaced so the pressed node lands exactly on the snapped x, and the
            // guide line is shown at the snap line if there is one.
            dx = snap.getX() - start.getX();
            model.setGuideX(snap.getLine().orElse(null));
          }
        }
        double finalDx = dx;
        // Every node in the group shifts by the same horizontal offset; y positions are never
        // changed by a drag.
        dragStartPositions.forEach((n, startPos) -> {
          if (startPos != null) {
            n.setX(startPos.getX() + finalDx);
          }
        });
        // update snap-lines
        if (dx != lastDeltaX) {
          lastDeltaX = dx;
          model.setHighlightedNodes(DocumentController.getInstance().getTreeBuilder()
              .computeSnapLines(dragStartPositions.keySet(), dragStartXs));
        }
      } else if (panning) {
        // Panning uses the delta since the previous event rather than since the press.
        double panDeltaX = e.getX() - prevX;
        double deltaY = e.getY() - prevY;
        viewport.pan(panDeltaX, deltaY);
      }
      prevX = e.getX();
      prevY = e.getY();
      model.paint();
    }
  }

  private void handleMouseReleased(MouseEvent e) {
    if (selecting) {
      // The rubber band selects the nodes between its corners. If the shortcut is still held,
      // pressActive and spaceHeld stay set.
      model.selectNodesIn(selectionStart, selectionEnd);
      if (!e.isShortcutDown()) {
        pressActive = false;
        spaceHeld   = false;
      }
      selecting      = false;
      selectionStart = null;
      selectionEnd   = null;
      model.paint();
    }
    else {
      if (!e.isShortcutDown()){
        panning     = false;
        pressActive = false;
        spaceHeld   = false;
        model.setGuideX(null);
        model.setHighlightedNodes(Set.of());
        DocumentController.getInstance().getTreeBuilder().getDrawing().getCanvas().setCursor(Cursor.DEFAULT);
        // A press without drag on a non-copy node is a click: it selects the person and builds a
        // fresh context menu. A copy node or empty canvas falls through to commitDrag, even when
        // nothing moved.
        if (!dragged && pressedNode != null && !model.getNodeById(pressedNode.getId()).getType().equals(VisualNode.NodeType.PERSON_COPY)) {
          DocumentController.getInstance().selectPerson(pressedNode.getId());
          model.paint();
          contextMenu = new PersonContextMenu(MainWindow.mainStage);
          if (e.getButton() == SECONDARY) {
            List<VisualNode> selectedNodes = model.getNodes().stream().filter(VisualNode::isSelected).toList();
            // The group menu appears only when more than one node is selected and the clicked node
            // is one of them; its persons are sorted by id. A selected person found in the
            // document's reduction map gets the expand entry instead.
            if (!selectedNodes.isEmpty() && selectedNodes.size() > 1 && selectedNodes.contains(pressedNode)) {
              Set<Person> personSet = new HashSet<>();
              selectedNodes.forEach(vn -> {
                Person person = DocumentController.getInstance().getPerson(vn.getId());
                if (person != null) {
                  personSet.add(person);
                }
              });
              if (!DocumentController.getInstance().getDocument().getReduction().containsKey(DocumentController.getInstance().getSelectedPerson().getId())) {
                contextMenu.fillGroupMenu(personSet.stream().sorted(Comparator.comparing(Person::getId)).toList());
              } else {
                contextMenu.expand(DocumentController.getInstance().getSelectedPerson());
              }
            } else if (DocumentController.getInstance().getSelectedPerson() != null) {
              if (!DocumentController.getInstance().getDocument().getReduction().containsKey(DocumentController.getInstance().getSelectedPerson().getId())) {
                contextMenu.fillMenu(List.of(DocumentController.getInstance().getSelectedPerson()));
              } else {
                contextMenu.expand(DocumentController.getInstance().getSelectedPerson());
              }
            }
            contextMenu.showAt(DocumentController.getInstance().getTreeBuilder().getDrawing().getCanvas(), e);
          } else if (e.getButton() == PRIMARY && DocumentController.getInstance().getSelectedPerson() != null &&
              !DocumentController.getInstance().getDocument().getReduction().containsKey(DocumentController.getInstance().getSelectedPerson().getId()) &&
              !AppContext.getInstance().getReadOnlyProperty().get()) {
            if (DocumentController.getInstance().getSelectedPerson().getLifeStatus().equals(LifeStatus.ABORTED)) {
              new MiscarriageAndPregnancyPane(MainWindow.mainStage).createView();
            } else {
              new PersonDialog(MainWindow.mainStage).show();
            }
          }
        } else {
          DocumentController.getInstance().getTreeBuilder().commitDrag(dragStartXs);

          if (dragged) {
            // Nodes are recorded in the layout's manual set: every dragged node, plus any non-JUMP
            // node whose x changed by more than 1e-6, which ignores floating-point noise.
            SortedSet<String> modifiedIds = DocumentController.getInstance().getDocument().getLayout().getManual();
            dragStartPositions.keySet().forEach(k -> modifiedIds.add(k.getId()));
            model.getNodes().stream()
                .filter(Objects::nonNull)
                .filter(n -> !n.getType().equals(VisualNode.NodeType.JUMP))
                .filter(n -> dragStartXs.containsKey(n) && abs(dragStartXs.get(n) - n.getX()) > 0.000001)
                .forEach(n -> modifiedIds.add(n.getId()));
            DocumentController.getInstance().getTreeBuilder().commitMove();
            DocumentController.getInstance().getTreeBuilder().finishMove();

            UndoManager.saveState();
          }

          model.paint();
        }
      }
    }
    // Cleared on every release, so the next press starts without a stale pressed node.
    pressedNode = null;
  }
}
