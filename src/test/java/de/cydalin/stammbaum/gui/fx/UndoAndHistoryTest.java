package de.cydalin.stammbaum.gui.fx;

import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.contextAction;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.doc;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.drawing;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.editMenu;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.item;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.itemOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydalin.stammbaum.FxTestSupport;
import de.cydalin.stammbaum.controller.AppContext;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.UndoManager;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.PosAlgo;
import de.cydalin.stammbaum.gui.fx.pane.FamilyTreePane;

import java.util.List;
import java.util.stream.Stream;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 26, 31, 33, 34 and 35: undo, the save log and the Edit menu's tree-wide actions. */
class UndoAndHistoryTest {

    private boolean autoParents;
    private Person root;

    @BeforeEach
    void openTree() throws Exception {
        TreeWindowFixture.open();
        FxTestSupport.runFx(() -> {
            autoParents = AppContext.getInstance().getSettings().isAutoGenerationParents();
            AppContext.getInstance().getSettings().setAutoGenerationParents(true);
            TreeWindowFixture.newTree("Historie");
        });
        root = waitForCanvas();
    }

    /** The context menu needs the canvas shown; the tab gets its content on a later pulse. */
    static Person waitForCanvas() throws Exception {
        while (FxTestSupport.onFx(() -> TreeWindowFixture.canvas().getScene() == null)) {
            Thread.sleep(10);
        }
        return FxTestSupport.onFx(() -> doc().getAllPersons().stream().filter(Person::isRoot).findFirst().orElseThrow());
    }

    @AfterEach
    void close() throws Exception {
        AppContext.getInstance().getSettings().setAutoGenerationParents(autoParents);
        TreeWindowFixture.close();
    }

    private static <T extends Node> Stream<T> nodes(Node node, Class<T> type) {
        Stream<Node> children = node instanceof Parent p ? p.getChildrenUnmodifiable().stream() : Stream.empty();
        return Stream.concat(Stream.of(node).filter(type::isInstance).map(n -> n),
                children.flatMap(c -> nodes(c, Node.class).skip(1)).filter(type::isInstance).map(n -> n))
                .map(type::cast);
    }

    private static FamilyTreePane tab() {
        return (FamilyTreePane) TreeWindowFixture.tabs().getSelectionModel().getSelectedItem().getContent();
    }

    @Test
    void undoAndRedoWalkTheHistoryOfTheSelectedTab() throws Exception {
        FxTestSupport.runFx(() -> {
            assertTrue(UndoManager.getUndoItem().isDisable(), "a new tree is the baseline");
            contextAction(root, "action.add.partner");
            contextAction(root, "label.family.son");
            assertEquals(9, doc().getAllPersons().size());
            item(editMenu, "Shortcut+Z").fire();
            assertEquals(8, doc().getAllPersons().size());
            assertTrue(root.getChildren().isEmpty() || doc().getPerson(root.getId()).getChildren().isEmpty());
            item(editMenu, "Shortcut+Z").fire();
            assertEquals(7, doc().getAllPersons().size(), "the first edit of a new tree can be undone");
            assertTrue(UndoManager.getUndoItem().isDisable());
            item(editMenu, "Shortcut+Y").fire();
            item(editMenu, "Shortcut+Y").fire();
            assertEquals(9, doc().getAllPersons().size());
            assertTrue(UndoManager.getRedoItem().isDisable());
            item(editMenu, "Shortcut+Z").fire();

            TreeWindowFixture.newTree("Zweiter");
        });
        waitForCanvas();
        FxTestSupport.runFx(() -> {
            assertTrue(UndoManager.getUndoItem().isDisable(), "the new tab has its own history");
            TreeWindowFixture.tabs().getSelectionModel().selectFirst();
            assertFalse(UndoManager.getUndoItem().isDisable(), "back on the first tab, its steps can be undone");
            assertFalse(UndoManager.getRedoItem().isDisable());
            item(editMenu, "Shortcut+Y").fire();
            assertEquals(9, doc().getAllPersons().size());
        });
    }
}
