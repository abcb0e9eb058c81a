/*
 * Runs the tree canvas through synthetic key, mouse, scroll and drag events from TreeWindowFixture
 * on the FX thread. Each test checks the model, the drawing and the undo history together: the
 * model's persons, relations, gradients, broken edges and manual layout, and the drawing's
 * highlights, positions and viewport. Every test starts from a fresh tree holding only Rita, with
 * automatic parents off and undo reset, so undoSteps counts just the test's own actions. Letter
 * keys act only after quick edit is switched on via Shortcut+E. Dialogs and windows an action
 * opens are answered or closed by callbacks registered beforehand with whenDialogs or whenWindow.
 */
package de.cydalin.stammbaum.gui.fx;

import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.click;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.doc;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.drawing;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.key;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.mouse;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.screenOf;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.undoSteps;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydalin.stammbaum.FxTestSupport;
import de.cydalin.stammbaum.controller.AppContext;
import de.cydalin.stammbaum.controller.FamilyTreeEditor;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.PersonReducer;
import de.cydalin.stammbaum.controller.UndoManager;
import de.cydalin.stammbaum.data.drawing.Viewport;
import de.cydalin.stammbaum.data.drawing.VisualEdge;
import de.cydalin.stammbaum.data.drawing.VisualNode;
import de.cydalin.stammbaum.data.model.Gender;
import de.cydalin.stammbaum.data.model.GradientPercent;
import de.cydalin.stammbaum.data.model.LifeStatus;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.render.NodePrefixes;
import de.cydalin.stammbaum.gui.fx.form.richtext.RichTextEditor;
import de.cydalin.stammbaum.gui.fx.interactions.GradientShortcuts;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.scene.control.ButtonBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Jobs 29 and 53-63: mouse and keyboard on the tree canvas of a tab. */
@ExtendWith(TreeWindowFixture.class)
class CanvasEditingTest {

    /**
     * This is the only person in each new tree and is set fresh by openTree.
     */
    private Person rita;

    @BeforeEach
    void openTree() throws Exception {
        FxTestSupport.runFx(() -> {
            // Automatic parents are turned off first, so the new tree holds a single visible
            // person and the first one taken is Rita.
            AppContext.getInstance().getSettings().setAutoGenerationParents(false);
            TreeWindowFixture.newTree("Leinwand");
            rita = doc().getVisiblePersons().iterator().next();
            rita.setName("Rita");
            // Undo is reset last, so creating and naming Rita leaves no undo steps behind.
            UndoManager.reset();
        });
    }

    private static void quickEdit() {
        // Fires the Edit menu item with accelerator Shortcut+E, the same action the shortcut
        // triggers.
        TreeWindowFixture.item(TreeWindowFixture.editMenu, "Shortcut+E").fire();
    }

    private static Set<String> selectedIds() {
        // These are canvas highlights, which are kept apart from doc().getSelectedPerson();
        // several tests check both.
        return drawing().getNodes().stream().filter(VisualNode::isSelected).map(VisualNode::getId).collect(Collectors.toSet());
    }

    /** Rita's partner Paul and their son Max, one undo step. */
    private Person family() {
        Person paul = FamilyTreeEditor.addPartner(rita);
        paul.setName("Paul");
        FamilyTreeEditor.addChild(rita, Gender.MALE, LifeStatus.BORN);
        // The new son has no name yet, so he is looked up by the empty name.
        TreeWindowFixture.person("").setName("Max");
        // A single saveState after all three edits makes the family one undo step, which is why
        // later counts start at 1 for it.
        UndoManager.saveState();
        return paul;
    }

    @Test
    void quickEditKeysBuildTheFamilyOneUndoStepEach() throws Exception {
        FxTestSupport.runFx(() -> {
            quickEdit();
            assertTrue(doc().getToggleStateProperty().get());
            assertSame(rita, doc().getSelectedPerson());
            // Ten keys give ten undo steps; according to the assertions, they add two parents, one
            // partner, five children of varied gender and life status, and three more children of
            // Rita's mother.
            for (KeyCode code : List.of(KeyCode.E, KeyCode.P, KeyCode.S, KeyCode.T, KeyCode.B, KeyCode.W, KeyCode.A,
                    KeyCode.U, KeyCode.K, KeyCode.G)) {
                key(code);
            }
            assertEquals(10, undoSteps());
            assertEquals(2, rita.getParents().size());
            assertEquals(1, rita.getPartners().size());
            assertEquals(Set.of(Gender.MALE, Gender.FEMALE, Gender.DIVERSE),
                    rita.getChildren().stream().map(Person::getGender).collect(Collectors.toSet()));
            assertEquals(Set.of(LifeStatus.BORN, LifeStatus.ABORTED, LifeStatus.PREGNANCY),
                    rita.getChildren().stream().map(Person::getLifeStatus).collect(Collectors.toSet()));
            assertEquals(5, rita.getChildren().size());
            Person mother = rita.getParents().stream().filter(p -> p.getGender() == Gender.FEMALE).findFirst().orElseThrow();
            assertEquals(4, mother.getChildren().size(), "Rita, brother, sister, sibling");
            // Every visible person must have exactly one PERSON node in the drawing, so the two
            // counts match.
            assertEquals(doc().getVisiblePersons().size(),
                    drawing().getNodes().stream().filter(n -> n.getType() == VisualNode.NodeType.PERSON).count());
            assertTrue(drawing().getNodeById(mother.getId()).getY() < drawing().getNodeById(rita.getId()).getY(),
                    "parents are drawn above");

            // V marks Rita as dead. The arrow keys then walk the drawing: UP goes to the mother,
            // DOWN to one of her children, and RIGHT to a node drawn further right.
            key(KeyCode.V);
            assertTrue(rita.getDeath().isDeath());
            key(KeyCode.UP);
            assertSame(mother, doc().getSelectedPerson());
            key(KeyCode.DOWN);
            Person first = doc().getSelectedPerson();
            assertTrue(mother.getChildren().contains(first));
            key(KeyCode.RIGHT);
            assertTrue(drawing().getNodeById(doc().getSelectedPerson().getId()).getX()
                    > drawing().getNodeById(first.getId()).getX());

            // the root person cannot be removed
            StringBuilder seen = new StringBuilder();
            // The handler is registered before DELETE so the error dialog gets OK at once; the
            // part of seen after the first | is compared with the message.
            TreeWindowFixture.whenDialogs(TreeWindowFixture.pressing(ButtonBar.ButtonData.OK_DONE, seen));
            doc().selectPerson(rita.getId());
            key(KeyCode.DELETE);
            assertTrue(doc().getAllPersons().contains(rita));
            assertEquals(I18n.translate("msg.error.index_no_remove"), seen.toString().split("\\|")[1].trim());
            Person brother = mother.getChildren().stream().filter(p -> p.getGender() == Gender.MALE).findFirst().orElseThrow();
            doc().selectPerson(brother.getId());
            key(KeyCode.DELETE);
            assertFalse(doc().getAllPersons().contains(brother));
            // The count is 12: the ten family keys, V, and the brother's removal, while the
            // refused removal of Rita adds none.
            assertEquals(12, undoSteps());
        });
    }

    @Test
    void quickEditKeysActOnTheHighlightedPerson() throws Exception {
        FxTestSupport.runFx(() -> {
            Person paul = family();
            doc().selectPerson(paul.getId());
            // Rita's node is highlighted while Paul is the selected person; switching on quick
            // edit must replace that highlight with Paul alone.
            drawing().getNodeById(rita.getId()).setSelected(true);
            quickEdit();
            assertEquals(Set.of(paul.getId()), selectedIds(), "Ctrl+E highlights Paul, whom the keys act on");
            drawing().clearHighlights();
            key(KeyCode.B);
            assertEquals(Set.of(paul.getId()), selectedIds(), "B on Paul highlights him again");
            doc().selectPerson(rita.getId());
            key(KeyCode.T);
            // Merging Rita's children creates a reduction, and its key is selected; ENTER expands
            // it, and the highlight must follow the new selected person.
            PersonReducer.mergeEquivalentPersons(List.copyOf(rita.getChildren()));
            doc().selectPerson(doc().getDocument().getReduction().keySet().iterator().next());
            key(KeyCode.ENTER);
            assertEquals(Set.of(doc().getSelectedPerson().getId()), selectedIds(), "Enter highlights the expanded anchor");
        });
    }

    @Test
    void altKOpensTheChildrenDialog() throws Exception {
        FxTestSupport.runFx(() -> {
            quickEdit();
            StringBuilder title = new StringBuilder();
            TreeWindowFixture.whenWindow(w -> {
                title.append(w.getTitle());
                w.close();
            });
            // The two flags are shortcut and alt, so this call presses Alt+K.
            key(KeyCode.K, false, true);
            assertEquals(I18n.translate("label.family.children"), title.toString());
        });
    }

    @Test
    void digitKeysSetFillPatternsOnThePersonOrTheAreaSelection() throws Exception {
        FxTestSupport.runFx(() -> {
            Person paul = family();
            Person max = TreeWindowFixture.person("Max");
            doc().selectPerson(rita.getId());
            quickEdit();
            key(KeyCode.DIGIT1);
            // The stored gradient depends on gender, so Rita, who is female, gets the female form
            // of the pattern mapped to DIGIT1.
            GradientPercent filled = GradientShortcuts.forKey(KeyCode.DIGIT1).orElseThrow();
            assertEquals(filled.forGender(Gender.FEMALE), rita.getGradient());
            quickEdit();
            // With Paul and Max highlighted, the digit key acts on that area selection; NUMPAD2
            // must work like DIGIT2.
            drawing().clearHighlights();
            drawing().getNodeById(paul.getId()).setSelected(true);
            drawing().getNodeById(max.getId()).setSelected(true);
            key(KeyCode.NUMPAD2);
            GradientPercent second = GradientShortcuts.forKey(KeyCode.DIGIT2).orElseThrow();
            assertEquals(second.forGender(Gender.MALE), paul.getGradient());
            assertEquals(second.forGender(Gender.MALE), max.getGradient());
            // The count is 3: the family plus one step per digit key.
            assertEquals(3, undoSteps());
        });
    }

    @Test
    void clicksAndRubberBandSelect() throws Exception {
        FxTestSupport.runFx(() -> {
            Person paul = family();
            StringBuilder opened = new StringBuilder();
            TreeWindowFixture.whenWindow(w -> {
                opened.append(w.getTitle());
                w.close();
            });
            // A plain primary click highlights only Paul, makes him the selected person and opens
            // his dialog, which the whenWindow callback closes.
            click(MouseButton.PRIMARY, screenOf(paul), false);
            assertEquals(Set.of(paul.getId()), selectedIds());
            assertSame(paul, doc().getSelectedPerson());
            assertFalse(opened.isEmpty(), "a click opens the person dialog");

            // The true flag toggles a node in the highlight: the first click adds Rita and the
            // second takes her out again.
            click(MouseButton.PRIMARY, screenOf(rita), true);
            assertEquals(Set.of(paul.getId(), rita.getId()), selectedIds());
            click(MouseButton.PRIMARY, screenOf(rita), true);
            assertEquals(Set.of(paul.getId()), selectedIds());

            // Zooming first checks that the band is mapped back through the viewport; the box
            // reaches 40 model units beyond both nodes.
            drawing().getViewport().zoom(2);
            // a band from above-left of Rita to below-right of Paul
            VisualNode r = drawing().getNodeById(rita.getId());
            VisualNode p = drawing().getNodeById(paul.getId());
            double[] a = screenOf(Math.min(r.getX(), p.getX()) - 40, r.getY() - 40);
            double[] b = screenOf(Math.max(r.getX(), p.getX()) + 40, r.getY() + 40);
            TreeWindowFixture.drag(MouseButton.PRIMARY, a, b);
            assertEquals(Set.of(paul.getId(), rita.getId()), selectedIds());
            // A double click on empty canvas clears the highlights and fits the tree to the
            // window, which brings the scale to 0.25 or less.
            mouse(MouseEvent.MOUSE_CLICKED, MouseButton.PRIMARY, a[0], a[1], false, 2);
            assertTrue(selectedIds().isEmpty());
            assertTrue(drawing().getViewport().getScale() <= 0.25, "the whole tree is fitted into the window");
            // The rebuild must not bring back highlights from earlier clicks.
            doc().getTreeBuilder().refresh();
            assertTrue(selectedIds().isEmpty(), "Paul, clicked first, stays out on a rebuild");
        });
    }

    @Test
    void infoIconOpensTheInfoWindow() throws Exception {
        FxTestSupport.runFx(() -> {
            RichTextEditor editor = new RichTextEditor();
            editor.setText("Hinweis");
            rita.setInfo(editor.toBytes());
            doc().getTreeBuilder().refresh();
            VisualNode node = drawing().getNodeById(rita.getId());
            StringBuilder opened = new StringBuilder();
            TreeWindowFixture.whenWindow(w -> {
                opened.append(w.getTitle());
                w.close();
            });
            // The point 50 right and 30 below the node's position is where the click hits the info
            // icon shown for a person with info text.
            click(MouseButton.PRIMARY, screenOf(node.getX() + 50, node.getY() + 30), false);
            assertFalse(opened.isEmpty(), "the info window opened");
        });
    }

    @Test
    void draggingMovesAPersonAndStoresThePosition() throws Exception {
        FxTestSupport.runFx(() -> {
            Person paul = family();
            double x = drawing().getNodeById(paul.getId()).getX();
            double[] from = screenOf(paul);
            // A pressed Space key turns the following drag into free movement.
            Event.fireEvent(TreeWindowFixture.canvas(),
                    new KeyEvent(KeyEvent.KEY_PRESSED, " ", " ", KeyCode.SPACE, false, false, false, false));
            TreeWindowFixture.drag(MouseButton.PRIMARY, from, new double[]{from[0] + 150, from[1]});
            double moved = drawing().getNodeById(paul.getId()).getX();
            // The 150 screen pixels become model units through the scale times 96/25.4, which is
            // 3.7795275590551185; at scale 1 that is about 39.69.
            assertEquals(x + 150 / (drawing().getViewport().getScale() * 3.7795275590551185), moved, 1e-3, "Space moves freely");
            // The move marks Paul as manually placed and stores his x in the graph container,
            // which is why a rebuild keeps it; the 2 undo steps are the family and the move.
            assertTrue(doc().getDocument().getLayout().getManual().contains(paul.getId()));
            assertEquals(moved, doc().getTreeBuilder().getGraphContainer().get(paul.getId()), 1e-6);
            assertEquals(2, undoSteps());
            doc().getTreeBuilder().refresh();
            assertEquals(moved, drawing().getNodeById(paul.getId()).getX(), 1e-6, "kept on rebuild");
        });
    }

    @Test
    void wheelKeysAndRightDragZoomAndPan() throws Exception {
        FxTestSupport.runFx(() -> {
            Viewport view = drawing().getViewport();
            double scale = view.getScale();
            // A scroll with deltaY 40 zooms in by 10 %, and MINUS then zooms out by 10 %, so the
            // scale ends at scale × 1.1 × 0.9 = 0.99 × scale.
            Event.fireEvent(TreeWindowFixture.canvas(), new ScrollEvent(ScrollEvent.SCROLL, TreeWindowFixture.canvas().localToScene(300, 300).getX(),
                    TreeWindowFixture.canvas().localToScene(300, 300).getY(), 300, 300,
                    false, false, false, false, false, false, 0, 40, 0, 40, ScrollEvent.HorizontalTextScrollUnits.NONE, 0,
                    ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null));
            assertEquals(scale * 1.1, view.getScale(), 1e-9);
            key(KeyCode.MINUS);
            assertEquals(scale * 1.1 * 0.9, view.getScale(), 1e-9);
            double ox = view.getOffsetX();
            double oy = view.getOffsetY();
            // A right drag shifts the offset by the screen delta, +50 in x and -50 in y, without
            // zooming.
            TreeWindowFixture.drag(MouseButton.SECONDARY, new double[]{900, 700}, new double[]{950, 650});
            assertEquals(ox + 50, view.getOffsetX(), 1e-9);
            assertEquals(oy - 50, view.getOffsetY(), 1e-9);
            // LEFT raises the x offset beyond the value the drag left, which shows that arrow keys
            // pan when quick edit is off.
            key(KeyCode.LEFT);
            assertTrue(view.getOffsetX() > ox + 50, "arrow keys pan in normal mode");
        });
    }

    @Test
    void rightPressOnALineDeletesIt() throws Exception {
        FxTestSupport.runFx(() -> {
            Person paul = family();
            VisualNode r = drawing().getNodeById(rita.getId());
            VisualNode p = drawing().getNodeById(paul.getId());
            // A point a quarter of the way from Rita to Paul, at Rita's height, lies on their
            // partner line but clear of both nodes.
            double mx = (3 * r.getX() + p.getX()) / 4;
            VisualEdge edge = drawing().getEdgeAt(mx, r.getY());
            assertNotNull(edge, "the partner line");
            double[] at = screenOf(mx, r.getY());
            // A right press and release at the same spot, with no drag between them, removes the
            // edge at once and records its key among the document's broken edges, so a refresh
            // does not draw it again.
            mouse(MouseEvent.MOUSE_PRESSED, MouseButton.SECONDARY, at[0], at[1], false, 1);
            mouse(MouseEvent.MOUSE_RELEASED, MouseButton.SECONDARY, at[0], at[1], false, 1);
            assertNull(drawing().getEdgeById(edge.getKey()), "removed at once");
            assertTrue(doc().getDocument().getBreakedEdges().contains(edge.getKey()));
            doc().getTreeBuilder().refresh();
            assertNull(drawing().getEdgeById(edge.getKey()), "stays gone");
            assertEquals(2, undoSteps());
        });
    }

    @Test
    void doubleClickOnACopyJumpsToTheOriginal() throws Exception {
        FxTestSupport.runFx(() -> {
            Person paul = family();
            // Changing Paul's generation makes the rebuild draw a PERSON_COPY node for one of the
            // persons.
            paul.setGeneration(1);
            doc().getTreeBuilder().refresh();
            VisualNode copy = drawing().getNodes().stream().filter(n -> n.getType() == VisualNode.NodeType.PERSON_COPY)
                    .findFirst().orElseThrow();
            double[] at = screenOf(copy.getX(), copy.getY());
            mouse(MouseEvent.MOUSE_CLICKED, MouseButton.PRIMARY, at[0], at[1], false, 2);
            // A copy's id is the duplicate prefix followed by comma-separated parts, and the first
            // part is the original's id.
            String original = copy.getId().substring(NodePrefixes.duplicatePrefix.length()).split(",")[0];
            assertEquals(Set.of(original), selectedIds());
            assertEquals(original, doc().getSelectedPerson().getId());
        });
    }

    @Test
    void deleteRemovesTheAreaSelectionAsOneUndoStep() throws Exception {
        FxTestSupport.runFx(() -> {
            Person paul = family();
            Person max = TreeWindowFixture.person("Max");
            drawing().getNodeById(paul.getId()).setSelected(true);
            drawing().getNodeById(max.getId()).setSelected(true);
            // DELETE removes Max, which leaves Paul with no child, so Paul goes too, all in one
            // undo step; undo restores all three persons.
            key(KeyCode.DELETE);
            assertFalse(doc().getAllPersons().contains(max));
            assertFalse(doc().getAllPersons().contains(paul), "without Max, Paul has no child left");
            assertEquals(2, undoSteps());
            UndoManager.getUndoItem().fire();
            assertEquals(3, doc().getAllPersons().size());
        });
    }

    @Test
    void deleteKeepsParentsWhoseOtherPartnerIsNotSelected() throws Exception {
        FxTestSupport.runFx(() -> {
            // Rita's parents each have a second partner, who stays out of the selection
            FamilyTreeEditor.addDefaultParents(rita);
            List<Person> parents = List.copyOf(rita.getParents());
            List<Person> others = parents.stream().map(FamilyTreeEditor::addPartner).toList();
            StringBuilder seen = new StringBuilder();
            TreeWindowFixture.whenDialogs(TreeWindowFixture.pressing(ButtonBar.ButtonData.OK_DONE, seen),
                    TreeWindowFixture.pressing(ButtonBar.ButtonData.OK_DONE, seen),
                    TreeWindowFixture.pressing(ButtonBar.ButtonData.OK_DONE, seen));
            drawing().getNodeById(rita.getId()).setSelected(true);
            parents.forEach(p -> drawing().getNodeById(p.getId()).setSelected(true));
            key(KeyCode.DELETE);
            assertTrue(doc().getAllPersons().containsAll(parents), "each parent has an unselected partner");
            assertTrue(doc().getAllPersons().containsAll(others));
            // Parents who keep an unselected partner are protected, and a node_protected message
            // is shown instead of removing them.
            assertTrue(seen.toString().contains(I18n.translate("msg.error.node_protected")));
        });
    }

    @Test
    void ctrlXJumpsToTheIndexPerson() throws Exception {
        FxTestSupport.runFx(() -> {
            Person paul = family();
            // With Paul as the index person, Ctrl+X moves both the selection and the highlight to
            // him from Rita.
            doc().getTreeBuilder().setIndex(List.of(paul));
            doc().selectPerson(rita.getId());
            key(KeyCode.X, true, false);
            assertSame(paul, doc().getSelectedPerson());
            assertEquals(Set.of(paul.getId()), selectedIds(), "Paul alone is highlighted");
        });
    }
}
