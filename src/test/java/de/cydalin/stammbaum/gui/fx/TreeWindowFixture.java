package de.cydalin.stammbaum.gui.fx;

import de.cydalin.stammbaum.FxTestSupport;
import de.cydalin.stammbaum.controller.AppContext;
import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.data.drawing.Drawing;
import de.cydalin.stammbaum.data.drawing.VisualNode;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.gui.fx.menu.FileMenu;

import java.lang.reflect.Method;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * The main window's pieces behind the licence gate, built as MainWindow.start builds them: a stage
 * whose BorderPane holds the File menu (tabs are made by FileMenu) and the Edit menu.
 */
public final class TreeWindowFixture {

    public static Stage stage;
    public static BorderPane root;
    public static FileMenu fileMenu;
    public static Menu editMenu;
    private static Stage previousMainStage;

    private TreeWindowFixture() {
    }

    public static void open() throws Exception {
        FxTestSupport.runFx(() -> {
            previousMainStage = MainWindow.mainStage;
            stage = new Stage();
            MainWindow.mainStage = stage;
            root = new BorderPane();
            fileMenu = new FileMenu(root);
            try {
                Method create = MainWindow.class.getDeclaredMethod("createEditMenu", Stage.class);
                create.setAccessible(true);
                editMenu = (Menu) create.invoke(new MainWindow(), stage);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            root.setTop(new MenuBar(fileMenu, editMenu));
            stage.setScene(new Scene(root, 1100, 800));
            stage.show();
        });
    }

    /** Drops the tabs and the window and gives the main stage back. */
    public static void close() throws Exception {
        FxTestSupport.runFx(() -> {
            if (root.getCenter() instanceof TabPane tabs) {
                tabs.getTabs().forEach(AppContext.getInstance().getTabContexts()::remove);
                tabs.getTabs().clear();
            }
            closeDialogs();
            stage.close();
            MainWindow.mainStage = previousMainStage;
        });
    }

    public static TabPane tabs() {
        return (TabPane) root.getCenter();
    }

    public static DocumentController doc() {
        return DocumentController.getInstance();
    }

    public static Drawing drawing() {
        return doc().getTreeBuilder().getDrawing();
    }

    /** The menu item with the given accelerator text, e.g. "Shortcut+N". */
    public static MenuItem item(Menu menu, String accelerator) {
        return menu.getItems().stream()
                .filter(i -> i.getAccelerator() != null && i.getAccelerator().getName().equalsIgnoreCase(accelerator))
                .findFirst().orElseThrow();
    }

    /** File › New, answering the name dialog with the given text (OK when enabled, else cancel). */
    public static void newTree(String name) {
        whenDialog(pane -> {
            TextField field = (TextField) pane.lookup(".text-field");
            field.setText("");
            field.replaceText(0, 0, name);
            Button ok = (Button) pane.lookupButton(ButtonType.OK);
            if (ok.isDisabled()) {
                ((Button) pane.lookupButton(ButtonType.CANCEL)).fire();
            } else {
                ok.fire();
            }
        });
        item(fileMenu, "Shortcut+N").fire();
    }

    /** Runs the action on the next dialog (Alert, TextInputDialog, ...) that shows. */
    public static void whenDialog(Consumer<DialogPane> action) {
        Platform.runLater(new Runnable() {
            private int tries;

            @Override
            public void run() {
                Optional<DialogPane> pane = dialogPane();
                if (pane.isPresent()) {
                    action.accept(pane.get());
                } else if (tries++ < 2000) {
                    Platform.runLater(this);
                }
            }
        });
    }

    /** Presses the button of the given type on the next dialog that shows. */
    public static void pressOnDialog(ButtonType type, StringBuilder seenText) {
        whenDialog(pane -> {
            seenText.append(pane.getHeaderText()).append('|').append(pane.getContentText());
            ((Button) pane.lookupButton(type)).fire();
        });
    }

    public static Optional<DialogPane> dialogPane() {
        return Window.getWindows().stream().filter(Window::isShowing).map(Window::getScene)
                .filter(Objects::nonNull).map(Scene::getRoot)
                .filter(DialogPane.class::isInstance).map(DialogPane.class::cast).findFirst();
    }

    /** Closes every other window still open (dialogs, dockable stages). */
    public static void closeDialogs() {
        Window.getWindows().stream().filter(w -> w != stage).toList().forEach(w -> {
            if (w instanceof Stage s) {
                s.close();
            } else {
                w.hide();
            }
        });
    }

    public static Person person(String name) {
        return doc().getAllPersons().stream().filter(p -> name.equals(p.getName())).findFirst().orElseThrow();
    }

    /** Canvas pixel of the centre of a person's node. */
    public static double[] screenOf(Person person) {
        VisualNode node = drawing().getNodeById(person.getId());
        double[] b = node.getBounds();
        double dots = drawing().getViewport().getScale() * 3.7795275590551185;
        return new double[]{drawing().getViewport().getOffsetX() + (b[0] + b[2] / 2) * dots,
                drawing().getViewport().getOffsetY() + (b[1] + b[3] / 2) * dots};
    }

    public static Node canvas() {
        return drawing().getCanvas();
    }

    /** The focusable pane around the canvas, where KeyEvents listens. */
    public static Node canvasPane() {
        return drawing().getCanvas().getParent();
    }

    public static void mouse(EventType<MouseEvent> type, MouseButton button, double x, double y,
                             boolean shortcut, int clicks) {
        Event.fireEvent(canvas(), new MouseEvent(type, x, y, x, y, button, clicks, false, shortcut, false,
                false, button == MouseButton.PRIMARY, false, button == MouseButton.SECONDARY, true, false,
                true, null));
    }

    /** A click: press and release at one point. */
    public static void click(MouseButton button, double[] at, boolean shortcut) {
        mouse(MouseEvent.MOUSE_PRESSED, button, at[0], at[1], shortcut, 1);
        mouse(MouseEvent.MOUSE_RELEASED, button, at[0], at[1], shortcut, 1);
    }

    /** Press at one point, drag in steps to another, release. */
    public static void drag(MouseButton button, double[] from, double[] to) {
        mouse(MouseEvent.MOUSE_PRESSED, button, from[0], from[1], false, 1);
        for (int i = 1; i <= 4; i++) {
            double x = from[0] + (to[0] - from[0]) * i / 4;
            double y = from[1] + (to[1] - from[1]) * i / 4;
            mouse(MouseEvent.MOUSE_DRAGGED, button, x, y, false, 1);
        }
        mouse(MouseEvent.MOUSE_RELEASED, button, to[0], to[1], false, 1);
    }

    public static void key(KeyCode code) {
        key(code, false, false);
    }

    public static void key(KeyCode code, boolean shortcut, boolean alt) {
        Event.fireEvent(canvasPane(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, shortcut, alt, false));
    }
}
