package de.cydalin.stammbaum.gui.fx.interactions;

import de.cydalin.stammbaum.controller.DateFormats;
import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.controller.FamilyTreeEditor;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.PersonReducer;
import de.cydalin.stammbaum.controller.UndoManager;
import de.cydalin.stammbaum.data.drawing.Drawing;
import de.cydalin.stammbaum.data.drawing.VisualNode;
import de.cydalin.stammbaum.data.drawing.Viewport;
import de.cydalin.stammbaum.data.model.Gender;
import de.cydalin.stammbaum.data.model.GradientPercent;
import de.cydalin.stammbaum.data.model.LifeStatus;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.render.NodeOrdering;
import de.cydalin.stammbaum.gui.fx.controls.Toast;
import de.cydalin.stammbaum.gui.fx.pane.child.ChildDevelopmentWindow;
import de.cydalin.stammbaum.gui.fx.pane.mod.PersonDialog;
import de.cydalin.stammbaum.gui.fx.pane.window.ChildrenDialog;
import de.cydalin.stammbaum.gui.fx.pane.window.FBREKWindow;
import de.cydalin.stammbaum.gui.fx.pane.window.InfoWindow;
import de.cydalin.stammbaum.gui.fx.pane.window.MiscarriageAndPregnancyPane;
import de.cydalin.stammbaum.gui.fx.pane.window.RelationsPane;

import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

public class KeyEvents {

    /**
     * Keys that count as quick-edit keys; with no selection any of them, or a key
     * GradientShortcuts.forKey accepts, shows the no-selection hint instead of acting.
     */
    static final Set<KeyCode> shortcutKeys = Set.of(KeyCode.ENTER, KeyCode.H, KeyCode.F, KeyCode.D,
            KeyCode.V,
            KeyCode.DELETE, KeyCode.BACK_SPACE, KeyCode.C,
            KeyCode.I,
            KeyCode.G, KeyCode.K,
            KeyCode.W, KeyCode.B, KeyCode.A, KeyCode.U, KeyCode.T, KeyCode.S, KeyCode.P, KeyCode.E, KeyCode.O);

    static void applyGradient(Set<Person> persons, GradientPercent gradient) {
        boolean changed = false;
        for (Person p : persons) {
            // Aborted persons are skipped, and so is any person who already has the pattern in the
            // variant for its gender; only real changes count.
            if (!p.getLifeStatus().equals(LifeStatus.ABORTED) && !p.getGradient().equals(gradient.forGender(p.getGender()))) {
                p.setGradient(gradient.forGender(p.getGender()));
                changed = true;
            }
        }
        // The tree is rebuilt and an undo step recorded once for the whole batch, and not at all
        // when nothing changed, so a no-op key adds no undo entry.
        if (changed) {
            DocumentController.getInstance().getTreeBuilder().refresh();
            UndoManager.saveState();
        }
    }

    public static void register(Node root, Stage primaryStage) {
        root.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.isShortcutDown()) {
                switch (event.getCode()) {
                    // Shortcut+X selects the marked person and then centres the view on it,
                    // only when a person ended up selected.
                    case X -> {
                        selectMarked();
                        Person activePerson = DocumentController.getInstance().getSelectedPerson();
                        if (activePerson != null)
                            DocumentController.getInstance().getTreeBuilder().getDrawing().focusPerson(activePerson);
                        event.consume();
                    }
                    default -> {
                    }
                }
            } else {

                if (event.getCode() == KeyCode.PLUS || event.getCode() == KeyCode.MINUS || event.getCode() == KeyCode.SUBTRACT
                        || event.getCode() == KeyCode.ADD) {
                    double zoomFactor = switch (event.getCode()) {
                        case PLUS, ADD -> 1.1;
                        case MINUS, SUBTRACT -> 0.9;
                        default -> 1;
                    };
                    // Zoom changes by ten percent per press, and the view is redrawn
                    // right after.
                    DocumentController.getInstance().getTreeBuilder().getDrawing().getViewport().zoom(zoomFactor);
                    event.consume();
                    DocumentController.getInstance().getTreeBuilder().getDrawing().paint();
                }

                // Quick-edit mode is on when this property is true; otherwise keys act on the
                // canvas: pattern recoloring of the area selection, panning and bulk delete.
                if (!DocumentController.getInstance().getToggleStateProperty().get()) {
                    // Bulk: a pattern key over an area selection recolors every person in the
                    // selection at once.
                    var patternShortcut = GradientShortcuts.forKey(event.getCode());
                    // The isShortcutDown check is always true in this branch, since shortcut
                    // presses are handled above.
                    if (patternShortcut.isPresent() && !event.isShortcutDown()) {
                        Set<Person> selected = DocumentController.getInstance().getTreeBuilder().getDrawing().getNodes().stream()
                                .filter(VisualNode::isSelected).map(VisualNode::getId)
                                .map(DocumentController.getInstance()::getPerson)
                                .filter(Objects::nonNull)
                                .collect(Collectors.toSet());
                        // With an empty area selection the key falls through to the panning and
                        // delete switch below instead of being consumed.
                        if (!selected.isEmpty()) {
                            applyGradient(selected, patternShortcut.get());
                            event.consume();
                            return;
                        }
                    }

                    Viewport viewport = DocumentController.getInstance().getTreeBuilder().getDrawing().getViewport();
                    // One step pans by 200 units scaled by the viewport's scale, so the step
                    // size tracks it; with scale 0.5 one press moves 100 units.
                    final double move = 2 * 100 * viewport.getScale();
                    final double dx = viewport.getOffsetX();
                    final double dy = viewport.getOffsetY();
                    switch (event.getCode()) {
                        // UP adds to the y offset and LEFT adds to the x offset, so the content
                        // shifts the opposite way to the key, which reads as moving the view.
                        case UP -> {
                            viewport.setView(dx, dy + move, viewport.getScale());
                            event.consume();
                            DocumentController.getInstance().getTreeBuilder().getDrawing().paint();
                        }
                        case DOWN -> {
                            viewport.setView(dx, dy - move, viewport.getScale());
                            event.consume();
                            DocumentController.getInstance().getTreeBuilder().getDrawing().paint();
                        }
                        case LEFT -> {
                            viewport.setView(dx + move, dy, viewport.getScale());
                            event.consume();
                            DocumentController.getInstance().getTreeBuilder().getDrawing().paint();
                        }
                        case RIGHT -> {
                            viewport.setView(dx - move, dy, viewport.getScale());
                            event.consume();
                            DocumentController.getInstance().getTreeBuilder().getDrawing().paint();
                        }
                        case DELETE, BACK_SPACE -> {
                            // Like every keyboard edit, a removal is one undo step.
                            if (FamilyTreeEditor.removePersons(DocumentController.getInstance().getTreeBuilder().getDrawing().getNodes().stream()
                                    .filter(VisualNode::isSelected)
                                    .map(VisualNode::getId).map(DocumentController.getInstance()::getPerson)
                                    .filter(Objects::nonNull)
                                    .collect(Collectors.toSet()))) {
                                UndoManager.saveState();
                            }
                        }
                        default -> {
                        }
                    }
                } else {
                    Person activePerson = DocumentController.getInstance().lastSelectedPerson();
                    Person displayed = resolveDisplayed(activePerson);
                    QuickAction action = quickAction(event.getCode(), event.isAltDown(), displayed);
                    // In quick-edit mode the last focused person is reselected and made the only one
                    // highlighted before any action, so every quick action works on the person the
                    // user sees highlighted, even after focus or the highlight moved elsewhere.
                    if (activePerson != null && action != QuickAction.NONE) {
                        selectAndHighlight(activePerson);
                    }
                    // Only the two hint actions consume the event here; every other action,
                    // including NONE, leaves the key free for other handlers such as focused text
                    // fields.
                    if (action == QuickAction.NO_SELECTION_HINT || action == QuickAction.REDUCED_HINT)
                        event.consume();
                    runQuickAction(action, displayed, event.getCode(), primaryStage);
                }
            }
        });
    }

    /**
     * Resolves the person the quick-edit actions work on.
     * {@code null} when nothing is selected.
     */
    static Person resolveDisplayed(Person activePerson) {
        return activePerson == null ? null : PersonReducer.findRootPerson(activePerson);
    }

    /**
     * Maps a QuickEdit key to the action it should trigger for the currently
     * displayed person. Arrow keys always navigate; while a reduced person is
     * selected, any other key gives EXPAND_REDUCED (Enter), REDUCED_HINT (any other
     * quick-edit key) or NONE.
     */
    static QuickAction quickAction(KeyCode key, boolean altDown, Person selected) {
        // Pattern keys are tested here and applied further down.
        boolean quickKey = shortcutKeys.contains(key) || GradientShortcuts.forKey(key).isPresent();
        boolean arrow = key == KeyCode.UP || key == KeyCode.DOWN
                || key == KeyCode.LEFT || key == KeyCode.RIGHT;
        // Without a selection an arrow key picks the marked person instead of navigating, and any
        // other non quick-edit key does nothing.
        if (selected == null)
            return quickKey ? QuickAction.NO_SELECTION_HINT
                    : (arrow ? QuickAction.SELECT_INDEX : QuickAction.NONE);
        // Arrow navigation is decided before the reduced check, so a reduced person can still be
        // left with the arrow keys.
        switch (key) {
            case UP -> {
                return QuickAction.UP;
            }
            case DOWN -> {
                return QuickAction.DOWN;
            }
            case LEFT -> {
                return QuickAction.LEFT;
            }
            case RIGHT -> {
                return QuickAction.RIGHT;
            }
            default -> {
            }
        }
        // A hidden reduced person stands in for a reduction: Enter undoes it (centered
        // on its anchor); any other QuickEdit key does nothing but point the user at
        // Enter.
        if (DocumentController.getInstance().getDocument().getReduction().containsKey(selected.getId()))
            return key == KeyCode.ENTER ? QuickAction.EXPAND_REDUCED
                    : (quickKey ? QuickAction.REDUCED_HINT : QuickAction.NONE);
        // Pattern keys take precedence over the other quick-edit keys.
        if (GradientShortcuts.forKey(key).isPresent())
            return QuickAction.PATTERN;

        boolean born = selected.getLifeStatus().equals(LifeStatus.BORN);
        boolean aborted = selected.getLifeStatus().equals(LifeStatus.ABORTED);
        // Alt combinations are checked before the plain key switch; without Alt, G and K fall
        // through to adding a sibling or a child.
        if (altDown && key == KeyCode.G)
            return QuickAction.SIBLINGS_DIALOG;
        if (altDown && key == KeyCode.K)
            return born ? QuickAction.CHILDREN_DIALOG : QuickAction.NONE;
        return switch (key) {
            case ENTER -> aborted ? QuickAction.PROPERTIES_ABORTED : QuickAction.PROPERTIES;
            case O -> aborted ? QuickAction.HPO_ABORTED : QuickAction.HPO;
            case H -> born ? QuickAction.RISK : QuickAction.NONE;
            case F -> born ? QuickAction.FBREK : QuickAction.NONE;
            case D -> born ? QuickAction.CHILD_DEVELOPMENT : QuickAction.NONE;
            case V -> born ? QuickAction.TOGGLE_DEATH : QuickAction.NONE;
            case DELETE, BACK_SPACE -> QuickAction.REMOVE;
            case C -> QuickAction.CONNECTION;
            case I -> QuickAction.INFO;
            case W -> QuickAction.ADD_SISTER;
            case G -> QuickAction.ADD_SIBLING;
            case B -> QuickAction.ADD_BROTHER;
            case K -> born ? QuickAction.ADD_CHILD : QuickAction.NONE;
            case A -> born ? QuickAction.ADD_ABORTION : QuickAction.NONE;
            case U -> born ? QuickAction.ADD_PREGNANCY : QuickAction.NONE;
            case T -> born ? QuickAction.ADD_DAUGHTER : QuickAction.NONE;
            case S -> born ? QuickAction.ADD_SON : QuickAction.NONE;
            case P -> born ? QuickAction.ADD_PARTNER : QuickAction.NONE;
            case E -> born ? QuickAction.ADD_PARENTS : QuickAction.NONE;
            default -> QuickAction.NONE;
        };
    }

    private static void runQuickAction(QuickAction action, Person sel, KeyCode key, Stage primaryStage) {
        switch (action) {
            case NONE -> {
            }
            case NO_SELECTION_HINT ->
                    Toast.showToast(primaryStage, I18n.translate("msg.warn.quick_edit_no_selection"));
            case REDUCED_HINT ->
                    Toast.showToast(primaryStage, I18n.translate("msg.warn.quick_edit_reduced"));
            case EXPAND_REDUCED -> {
                // Select and reveal the recorded anchor after expanding.
                var info = DocumentController.getInstance().getDocument().getReduction().get(sel.getId());
                Optional<Person> anchor = info.getAnchor();
                PersonReducer.unreduce(sel);
                UndoManager.saveState();
                anchor.ifPresent(KeyEvents::selectAndReveal);
            }
            case SELECT_INDEX -> {
                selectMarked();
                DocumentController.getInstance().getTreeBuilder().getDrawing().focusPerson(DocumentController.getInstance().getSelectedPerson());
            }
            // Up goes to the parent with the lowest DateFormats.sortKey (mother before father); down goes to the first
            // child by birth, then by id. Nothing happens when there is no parent or child.
            case UP -> sel.getParents().stream().min(Comparator.comparingInt(DateFormats::sortKey))
                    .ifPresent(KeyEvents::selectAndReveal);
            case DOWN ->
                    sel.getChildren().stream().min(NodeOrdering.byBirthThenId)
                            .ifPresent(KeyEvents::selectAndReveal);
            case LEFT ->
                    DocumentController.getInstance().getTreeBuilder().neighbourOf(-1, sel)
                            .ifPresent(KeyEvents::selectAndReveal);
            case RIGHT ->
                    DocumentController.getInstance().getTreeBuilder().neighbourOf(1, sel)
                            .ifPresent(KeyEvents::selectAndReveal);
            // PATTERN is only returned when GradientShortcuts.forKey gives a value for this key, so
            // orElseThrow cannot fail here.
            case PATTERN -> applyGradient(Set.of(sel), GradientShortcuts.forKey(key).orElseThrow());
            case PROPERTIES -> new PersonDialog(primaryStage).show();
            case PROPERTIES_ABORTED -> new MiscarriageAndPregnancyPane(primaryStage).createView();
            case HPO -> new PersonDialog(primaryStage).build(true);
            case HPO_ABORTED -> new MiscarriageAndPregnancyPane(primaryStage).buildView(true);
            case RISK -> new FBREKWindow(primaryStage, FBREKWindow.Section.RISK).open();
            case FBREK -> new FBREKWindow(primaryStage).open();
            case CHILD_DEVELOPMENT -> new ChildDevelopmentWindow(primaryStage);
            case TOGGLE_DEATH -> {
                // Flips the death flag, then rebuilds the tree and records an undo
                // step like the other edits.
                sel.getDeath().setDeath(!sel.getDeath().isDeath());
                DocumentController.getInstance().getTreeBuilder().refresh();
                UndoManager.saveState();
            }
            case REMOVE -> {
                // Selection is cleared and undo recorded only when removePersons reports a change.
                if (FamilyTreeEditor.removePersons(Set.of(sel))) {
                    // Selecting the empty id clears the selection, so it does not point at the
                    // removed person.
                    DocumentController.getInstance().selectPerson("");
                    UndoManager.saveState();
                }
            }
            case CONNECTION -> new RelationsPane();
            case INFO -> new InfoWindow(primaryStage);
            case SIBLINGS_DIALOG -> new ChildrenDialog(primaryStage, sel, DateFormats.toList(sel.getParents().stream()), sel.getGeneration());
            // The passed generation is one less than the person's; the parents are the person and
            // the first partner, which may be null without partners.
            case CHILDREN_DIALOG -> new ChildrenDialog(primaryStage, sel,
                    DateFormats.toList(Stream.of(sel, sel.getPartners().stream().findFirst().orElse(null))),
                    sel.getGeneration() - 1);
            case ADD_SISTER -> runAndRefresh(() -> FamilyTreeEditor.addSibling(sel, Gender.FEMALE));
            case ADD_SIBLING -> runAndRefresh(() -> FamilyTreeEditor.addSibling(sel, Gender.DIVERSE));
            case ADD_BROTHER -> runAndRefresh(() -> FamilyTreeEditor.addSibling(sel, Gender.MALE));
            case ADD_CHILD -> runAndRefresh(() -> FamilyTreeEditor.addChild(sel, Gender.DIVERSE, LifeStatus.BORN));
            case ADD_ABORTION -> runAndRefresh(() -> FamilyTreeEditor.addChild(sel, Gender.DIVERSE, LifeStatus.ABORTED));
            case ADD_PREGNANCY -> runAndRefresh(() -> FamilyTreeEditor.addChild(sel, Gender.DIVERSE, LifeStatus.PREGNANCY));
            case ADD_DAUGHTER -> runAndRefresh(() -> FamilyTreeEditor.addChild(sel, Gender.FEMALE, LifeStatus.BORN));
            case ADD_SON -> runAndRefresh(() -> FamilyTreeEditor.addChild(sel, Gender.MALE, LifeStatus.BORN));
            case ADD_PARTNER -> runAndRefresh(() -> FamilyTreeEditor.addPartner(sel));
            case ADD_PARENTS -> runAndRefresh(() -> FamilyTreeEditor.addDefaultParents(sel));
        }
    }

    /**
     * Every edit made from the keyboard records exactly one undo step after it runs.
     */
    private static void runAndRefresh(Runnable edit) {
        edit.run();
        UndoManager.saveState();
    }

    private static void selectAndReveal(Person node) {
        selectAndHighlight(node);
        DocumentController.getInstance().getTreeBuilder().getDrawing().scrollToPerson(node);
    }

    /** Makes the person the selected one and the only one highlighted on the canvas. */
    public static void selectAndHighlight(Person person) {
        DocumentController.getInstance().selectPerson(person.getId());
        Drawing drawing = DocumentController.getInstance().getTreeBuilder().getDrawing();
        drawing.clearHighlights();
        Optional.ofNullable(drawing.getNodeById(person.getId())).ifPresent(node -> node.setSelected(true));
        drawing.paint();
    }

    /**
     * Selects the first visible index person; when there is none, the selection
     * stays as it is.
     */
    public static void selectMarked() {
        DocumentController.getInstance().getVisiblePersons().stream().filter(Person::isIndex).findFirst()
                .ifPresent(KeyEvents::selectAndHighlight);
    }

    enum QuickAction {
        NONE,
        NO_SELECTION_HINT, REDUCED_HINT, EXPAND_REDUCED,
        SELECT_INDEX, UP, DOWN, LEFT, RIGHT,
        PATTERN,
        PROPERTIES, PROPERTIES_ABORTED, HPO, HPO_ABORTED,
        RISK, FBREK, CHILD_DEVELOPMENT, TOGGLE_DEATH, REMOVE,
        CONNECTION, INFO, SIBLINGS_DIALOG, CHILDREN_DIALOG,
        ADD_SISTER, ADD_SIBLING, ADD_BROTHER, ADD_CHILD, ADD_ABORTION, ADD_PREGNANCY,
        ADD_DAUGHTER, ADD_SON, ADD_PARTNER, ADD_PARENTS
    }

}
