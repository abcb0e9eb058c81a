package de.cydalin.stammbaum.brickbuilder.ui.editor;

import static de.cydalin.stammbaum.FxTestSupport.onFx;
import static de.cydalin.stammbaum.FxTestSupport.runFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydalin.stammbaum.FxTestSupport;
import de.cydalin.stammbaum.brickbuilder.LexiconBuilder;
import de.cydalin.stammbaum.brickbuilder.RuleSet;
import de.cydalin.stammbaum.brickbuilder.relation.RuleMerger;
import de.cydalin.stammbaum.controller.AppContext;
import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.controller.FamilyTreeEditor;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.data.io.AppStorage;
import de.cydalin.stammbaum.data.model.Gender;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.fbrek.Diagnose.DiagnoseId;
import de.cydalin.stammbaum.gui.fx.MainWindow;
import de.cydalin.stammbaum.gui.fx.controls.PersonComboBox;
import de.cydalin.stammbaum.gui.fx.menu.FileMenu;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 32, 77-80: Edit › Text modules from the main window, the letter-rule editor and its panes. */
class TextModuleJobsTest {

    private static Stage mainStage;
    private static File rules;

    @BeforeAll
    static void startMainWindow() throws Exception {
        rules = AppStorage.getDataDirectory().resolve("brickGenerator.json").toFile();
        runFx(() -> {
            LexiconBuilder.rebuild();
            // MainWindow.start needs the licence (heartbeat): its pieces are built as it builds them
            mainStage = new Stage();
            MainWindow.mainStage = mainStage;
            BorderPane pane = new BorderPane();
            try {
                Method editMenu = MainWindow.class.getDeclaredMethod("createEditMenu", Stage.class);
                editMenu.setAccessible(true);
                pane.setTop(new MenuBar(new FileMenu(pane), (Menu) editMenu.invoke(new MainWindow(), mainStage)));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            mainStage.setScene(new Scene(pane, 1200, 850));
            mainStage.show();
        });
        RuleSet mine = new RuleSet();
        new RuleMerger().mergeInto(mine, RuleSet.loadDefaults());
        RuleSet.write(mine, rules);
    }

    static MenuItem menuItem(final String key) {
        MenuBar bar = (MenuBar) ((BorderPane) mainStage.getScene().getRoot()).getTop();
        String text = I18n.translate(key);
        return bar.getMenus().stream().flatMap(m -> m.getItems().stream())
                .filter(i -> text.equals(i.getText())).findFirst().orElseThrow(() -> new AssertionError(key));
    }

    @SuppressWarnings("unchecked")
    static <T extends Node> T find(final Node root, final Class<T> type, final Predicate<T> test) {
        if (type.isInstance(root) && test.test((T) root)) return (T) root;
        if (root instanceof Parent p) {
            for (Node child : p.getChildrenUnmodifiable()) {
                T found = find(child, type, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    static <T> T await(final Callable<T> value, final Predicate<T> done) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        T v = onFx(value);
        while (!done.test(v) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            v = onFx(value);
        }
        return v;
    }

    static void shot(final Node node, final String name) throws Exception {
        runFx(() -> {
            try {
                ImageIO.write(SwingFXUtils.fromFXImage(node.snapshot(null, null), null), "png", new File("/tmp/" + name + ".png"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    void textModulesForAPersonOfTheOpenTree() throws Exception {
        Person anna = onFx(() -> {
            FileMenu.openOrSelectTab("Familie Muster");
            Person index = FamilyTreeEditor.newTree();
            index.setName("Anna Muster");
            FamilyTreeEditor.addDefaultParents(index);
            Person mother = index.getParents().stream().filter(p -> p.getGender() == Gender.FEMALE).findFirst().orElseThrow();
            mother.setName("Eva Muster");
            mother.getMedical().addDiagnose(DiagnoseId.BC1, 45, false);
            DocumentController.getInstance().getTreeBuilder().refresh();
            menuItem("action.view.toggle_modules").fire();
            return index;
        });
        TextArea output = await(() -> find(AppContext.getInstance().getCurrentTabContent().getInfoPane(), TextArea.class, t -> true),
                t -> t != null);
        runFx(() -> {
            Node pane = AppContext.getInstance().getCurrentTabContent().getInfoPane();
            PersonComboBox picker = find(pane, PersonComboBox.class, c -> true);
            picker.setValue(anna);
        });
        String text = await(output::getText, t -> t.contains("Anna Muster"));
        System.out.println("TEXT: " + text);
        shot(mainStage.getScene().getRoot(), "job32");
        assertTrue(text.startsWith("Wir berichten über die genetische Beratung von Anna Muster."), text);
    }
}
