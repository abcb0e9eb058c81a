package de.cydalin.stammbaum.gui.fx;

import de.cydalin.stammbaum.FxTestSupport;
import de.cydalin.stammbaum.controller.AppContext;
import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.data.drawing.Drawing;
import de.cydalin.stammbaum.data.drawing.VisualNode;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.options.Settings;
import de.cydalin.stammbaum.gui.fx.menu.FileMenu;
import de.cydalin.stammbaum.gui.fx.menu.FileType;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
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

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * The main window's pieces behind the licence gate, built as MainWindow.start builds them: a stage
 * whose BorderPane holds the File menu (tabs are made by FileMenu) and the Edit menu.
 * {@code @ExtendWith(TreeWindowFixture.class)} opens it before each test and closes it after.
 */
public final class TreeWindowFixture implements BeforeEachCallback, AfterEachCallback {

    public static Stage stage;
    public static BorderPane root;
    public static FileMenu fileMenu;
    public static Menu editMenu;
    private static Stage previousMainStage;
    /** Counts the windows opened; a waiting dialog step of an earlier window gives up. */
    private static int round;
    /** Settings the tests change, given back on close. */
    private static boolean autoParents;
    private static Set<FileType> dragTypes;

    private TreeWindowFixture() {
    }

    @Override
    public void beforeEach(ExtensionContext context) throws Exception {
        open();
    }

    @Override
    public void afterEach(ExtensionContext context) throws Exception {
        close();
    }

    public static void open() throws Exception {
        FxTestSupport.runFx(() -> {
            round++;
            Settings settings = AppContext.getInstance().getSettings();
            autoParents = settings.isAutoGenerationParents();
            dragTypes = settings.getFilesForDragAndDrop();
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
            stage.addEventHandler(KeyEvent.KEY_PRESSED, MainWindow::switchLayout);
            stage.setScene(new Scene(root, 1100, 800));
            stage.show();
        });
    }

    /** Gives the settings back, drops the tabs and the window and gives the main stage back. */
    public static void close() throws Exception {
        FxTestSupport.runFx(() -> {
            AppContext.getInstance().getSettings().setAutoGenerationParents(autoParents);
            AppContext.getInstance().getSettings().setFilesForDragAndDrop(dragTypes);
            round++;
            if (root.getCenter() instanceof TabPane tabs) {
                tabs.getTabs().forEach(AppContext.getInstance().getTabContexts()::remove);
                tabs.getTabs().clear();
            }
            closeDialogs();
            editMenu.getItems().clear();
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

    /** File › New; the name dialog gets the given text, then the steps answer later dialogs. */
    @SafeVarargs
    public static void newTree(String name, Consumer<DialogPane>... then) {
        answer(name, then);
        item(fileMenu, "Shortcut+N").fire();
    }

    /** Types the text into the next dialog's text field and presses OK (cancel while OK is disabled). */
    @SafeVarargs
    public static void answer(String text, Consumer<DialogPane>... then) {
        Consumer<DialogPane>[] steps = java.util.Arrays.copyOf(then, then.length + 1);
        System.arraycopy(then, 0, steps, 1, then.length);
        steps[0] = pane -> {
            TextField field = (TextField) pane.lookup(".text-field");
            field.setText("");
            field.replaceText(0, 0, text);
            Button ok = (Button) pane.lookupButton(ButtonType.OK);
            press(pane, ok.isDisabled() ? ButtonBar.ButtonData.CANCEL_CLOSE : ButtonBar.ButtonData.OK_DONE);
        };
        whenDialogs(steps);
    }

    /** File › New with the settings' auto-generation of parents on; the root person once the canvas shows. */
    public static Person newTreeWithParents(String name) throws Exception {
        FxTestSupport.runFx(() -> {
            AppContext.getInstance().getSettings().setAutoGenerationParents(true);
            newTree(name);
        });
        return waitForCanvas();
    }

    /** The context menu needs the canvas shown; the tab gets its content on a later pulse. */
    public static Person waitForCanvas() throws Exception {
        while (FxTestSupport.onFx(() -> canvas().getScene() == null)) {
            Thread.sleep(10);
        }
        return FxTestSupport.onFx(() -> doc().getAllPersons().stream().filter(Person::isRoot).findFirst().orElseThrow());
    }

    /** Runs the steps one by one, each on the next dialog (Alert, TextInputDialog, ...) that shows. */
    @SafeVarargs
    public static void whenDialogs(Consumer<DialogPane>... steps) {
        if (steps.length == 0) {
            return;
        }
        Platform.runLater(new Runnable() {
            private final int ownRound = round;
            private int tries;

            @Override
            public void run() {
                Optional<DialogPane> pane = dialogPane();
                if (ownRound != round) {
                    return;
                } else if (pane.isPresent()) {
                    steps[0].accept(pane.get());
                    whenDialogs(java.util.Arrays.copyOfRange(steps, 1, steps.length));
                } else if (tries++ < 2000) {
                    Platform.runLater(this);
                }
            }
        });
    }

    /** Runs the action on the next window other than the main stage that shows (BaseDialog, DockableStage). */
    public static void whenWindow(Consumer<Stage> action) {
        Platform.runLater(new Runnable() {
            private final int ownRound = round;
            private int tries;

            @Override
            public void run() {
                Optional<Stage> other = Window.getWindows().stream().filter(Window::isShowing)
                        .filter(w -> w != stage).filter(Stage.class::isInstance).map(Stage.class::cast).findFirst();
                if (ownRound != round) {
                    return;
                } else if (other.isPresent()) {
                    action.accept(other.get());
                } else if (tries++ < 2000) {
                    Platform.runLater(this);
                }
            }
        });
    }

    /** A dialog step: notes header and content text, then presses the button with that data. */
    public static Consumer<DialogPane> pressing(ButtonBar.ButtonData data, StringBuilder seen) {
        return pane -> {
            seen.append(pane.getHeaderText()).append('|').append(pane.getContentText()).append('\n');
            press(pane, data);
        };
    }

    public static void press(DialogPane pane, ButtonBar.ButtonData data) {
        ButtonType type = pane.getButtonTypes().stream().filter(t -> t.getButtonData() == data).findFirst().orElseThrow();
        ((Button) pane.lookupButton(type)).fire();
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

    /** The steps Undo can take back in the open tree. */
    public static int undoSteps() {
        return doc().getUndoManager().undoStack.size();
    }

    /** The node and all nodes below it, those of the type. */
    public static <T> Stream<T> nodes(Node node, Class<T> type) {
        Stream<Node> below = node instanceof Parent p
                ? p.getChildrenUnmodifiable().stream().flatMap(c -> nodes(c, Node.class)) : Stream.empty();
        return Stream.concat(Stream.of(node), below).filter(type::isInstance).map(type::cast);
    }

    public static Person person(String name) {
        return doc().getAllPersons().stream().filter(p -> name.equals(p.getName())).findFirst().orElseThrow();
    }

    /** Canvas pixel of the centre of a person's node. */
    public static double[] screenOf(Person person) {
        VisualNode node = drawing().getNodeById(person.getId());
        return screenOf(node.getX(), node.getY());
    }

    /** Canvas pixel of a point of the drawing plane (mm). */
    public static double[] screenOf(double x, double y) {
        double dots = drawing().getViewport().getScale() * 3.7795275590551185;
        return new double[]{drawing().getViewport().getOffsetX() + x * dots, drawing().getViewport().getOffsetY() + y * dots};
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
        // the event carries scene coordinates; the canvas gets them back as its own
        javafx.geometry.Point2D scene = canvas().localToScene(x, y);
        Event.fireEvent(canvas(), new MouseEvent(type, scene.getX(), scene.getY(), x, y, button, clicks, false, shortcut, false,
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

    /** The context menu a right click on the person opened (single or group menu). */
    public static ContextMenu contextMenuAt(Person person) {
        click(MouseButton.SECONDARY, screenOf(person), false);
        return Window.getWindows().stream().filter(ContextMenu.class::isInstance).map(ContextMenu.class::cast)
                .filter(Window::isShowing).findFirst().orElseThrow();
    }

    /** The item with the translated text of the key, searched through submenus. */
    public static MenuItem itemOf(List<MenuItem> items, String key) {
        String text = I18n.translate(key);
        for (MenuItem item : items) {
            if (text.equals(item.getText())) {
                return item;
            }
            if (item instanceof Menu sub) {
                try {
                    return itemOf(sub.getItems(), key);
                } catch (java.util.NoSuchElementException notInSubmenu) {
                    // search on
                }
            }
        }
        throw new java.util.NoSuchElementException(key);
    }

    /** Fires the context menu item (found by its i18n key) of the person under the right click. */
    public static void contextAction(Person person, String key) {
        ContextMenu menu = contextMenuAt(person);
        MenuItem item = itemOf(menu.getItems(), key);
        menu.hide();
        item.fire();
    }

    public static void key(KeyCode code) {
        key(code, false, false);
    }

    public static void key(KeyCode code, boolean shortcut, boolean alt) {
        Event.fireEvent(canvasPane(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, shortcut, alt, false));
    }
}
