/*
 * End-to-end GUI tests of the text-module features. They load the lexicon, open a main-window
 * fixture, and write the user's rules file from the shipped defaults. They then open the info pane
 * or the letter-rule editor through menus and buttons, and drive it by finding nodes in the scene
 * graph. Helpers run each step on the FX thread, poll with a ten-second deadline for asynchronous
 * results, and answer modal dialogs by waiting for their window to show. The rules file is state
 * shared by all tests: each test rewrites it first, and the bytes present before the class are
 * restored afterwards.
 */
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
import de.cydalin.stammbaum.data.io.AtomicFileWriter;
import de.cydalin.stammbaum.data.model.Gender;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.fbrek.Diagnose.DiagnoseId;
import de.cydalin.stammbaum.gui.fx.TreeWindowFixture;
import de.cydalin.stammbaum.gui.fx.controls.PersonComboBox;
import de.cydalin.stammbaum.gui.fx.menu.FileMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

import de.cydalin.stammbaum.brickbuilder.Letter;
import de.cydalin.stammbaum.brickbuilder.ScoreLetter;
import de.cydalin.stammbaum.brickbuilder.TextModule;
import java.util.ArrayList;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.Clipboard;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Window;
import de.cydalin.stammbaum.brickbuilder.LexiconEntry;
import de.cydalin.stammbaum.brickbuilder.ui.Section;
import java.util.Set;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 32, 77-80: Edit › Text modules from the main window, the letter-rule editor and its panes. */
class TextModuleJobsTest {

    /**
     * The rules file in the application data directory, which the editor reads and saves.
     * previousRules holds its bytes from before the tests, or null if the file did not exist.
     */
    private static File rules;
    private static byte[] previousRules;

    @BeforeAll
    static void startMainWindow() throws Exception {
        rules = AppStorage.getDataDirectory().resolve("brickGenerator.json").toFile();
        previousRules = rules.exists() ? Files.readAllBytes(rules.toPath()) : null;
        // The lexicon is rebuilt on the FX thread before the window fixture opens.
        runFx(LexiconBuilder::rebuild);
        // MainWindow.start needs the licence (heartbeat): the fixture builds its pieces as it builds them
        TreeWindowFixture.open();
    }

    @AfterAll
    static void restoreRules() throws Exception {
        // Restores the saved bytes atomically. If there were none, it deletes the file, so a file
        // the tests created does not remain.
        if (previousRules != null) AtomicFileWriter.write(rules.toPath(), previousRules);
        else Files.deleteIfExists(rules.toPath());
    }

    /** The user's rules file: the shipped standard rules, changed by {@code change}. */
    static void writeRules(final Consumer<RuleSet> change) {
        // Starts from an empty set merged with the defaults, then lets the caller change it before
        // writing it to the shared rules file.
        RuleSet mine = new RuleSet();
        new RuleMerger().mergeInto(mine, RuleSet.loadDefaults());
        change.accept(mine);
        RuleSet.write(mine, rules);
    }

    static TextModule module(final RuleSet set, final String name) {
        // Throws an AssertionError naming the missing module, so a failed lookup reads as a test
        // failure with that name.
        return set.getModules().stream().filter(m -> m.getName().equals(name)).findFirst().orElseThrow(() -> new AssertionError(name));
    }

    static MenuItem menuItem(final MenuBar bar, final String key) {
        // Items are matched by translated text, and only the direct items of each top-level menu
        // are searched; items inside submenus are not found.
        String text = I18n.translate(key);
        return bar.getMenus().stream().flatMap(m -> m.getItems().stream())
                .filter(i -> text.equals(i.getText())).findFirst().orElseThrow(() -> new AssertionError(key));
    }

    @SuppressWarnings("unchecked")
    static <T extends Node> T find(final Node root, final Class<T> type, final Predicate<T> test) {
        // Depth-first search that checks the root first and returns the first match in child
        // order. A ScrollPane with content is searched through its content, and its other children
        // are not visited.
        if (type.isInstance(root) && test.test((T) root)) return (T) root;
        if (root instanceof ScrollPane sp && sp.getContent() != null) return find(sp.getContent(), type, test);
        if (root instanceof Parent p) {
            for (Node child : p.getChildrenUnmodifiable()) {
                T found = find(child, type, test);
                if (found != null) return found;
            }
        }
        // Returns null when nothing matches, which await and awaitWindow treat as "not there yet".
        return null;
    }

    static Button button(final Node root, final String text) {
        return find(root, Button.class, b -> text.equals(b.getText()));
    }

    /** Clicks a button found by its text in the topmost layer of the editor (overlays lie on top). */
    static void click(final StackPane root, final String text) throws Exception {
        // The StackPane's last child is the topmost layer. A button inside an open overlay is
        // therefore found before a button with the same text lying beneath it.
        runFx(() -> button(root.getChildren().get(root.getChildren().size() - 1), text).fire());
    }

    static <T> T await(final Callable<T> value, final Predicate<T> done) throws Exception {
        // Reads value on the FX thread every 50 ms until done accepts it or ten seconds pass. It
        // then asserts done, so a timeout fails the test instead of returning a stale value.
        long end = System.currentTimeMillis() + 10_000;
        T v = onFx(value);
        while (!done.test(v) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            v = onFx(value);
        }
        assertTrue(done.test(v), () -> "not reached: " + value);
        return v;
    }

    static Stage awaitWindow(final Predicate<Parent> root) throws Exception {
        // Takes the first showing window whose scene root passes the test. The cast to Stage
        // assumes every such window is a Stage.
        return await(() -> Window.getWindows().stream()
                .filter(w -> w.isShowing() && w.getScene() != null && root.test(w.getScene().getRoot()))
                .map(w -> (Stage) w).findFirst().orElse(null), Objects::nonNull);
    }

    /** Answers the modal dialog a menu item or button opens with showAndWait. */
    static void answer(final Runnable opener, final Consumer<DialogPane> fill, final ButtonType answer) throws Exception {
        // The opener is queued with runLater because a showAndWait dialog would block a waiting FX
        // call until it closed; queuing lets this thread go on to find the dialog. A null opener
        // means the dialog is already opening, as with the error dialog after a failed import.
        if (opener != null) Platform.runLater(opener);
        DialogPane pane = (DialogPane) awaitWindow(r -> r instanceof DialogPane).getScene().getRoot();
        runFx(() -> {
            fill.accept(pane);
            ((Button) pane.lookupButton(pane.getButtonTypes().stream()
                    .filter(b -> b == answer || b.getButtonData() == answer.getButtonData()).findFirst().orElseThrow())).fire();
        });
    }

    /** Edit › Text modules without an open tree opens the letter-rule editor, which blocks in showAndWait. */
    static StackPane openEditor(final Runnable opener) throws Exception {
        // Queued with runLater for the same reason as in answer. The editor window is recognised
        // by containing a BrickbuilderEditor, and its scene root is cast to StackPane.
        Platform.runLater(opener);
        return (StackPane) awaitWindow(r -> find(r, BrickbuilderEditor.class, e -> true) != null).getScene().getRoot();
    }

    static void fireEditorMenu(final StackPane editor, final String key) throws Exception {
        runFx(() -> menuItem(find(editor, MenuBar.class, b -> true), key).fire());
    }

    /** The text of the editor's live preview (call on the FX thread). */
    static String previewText(final StackPane editor) {
        // Assumes that ModulePreview's second child is a ScrollPane whose VBox content starts with
        // a TextFlow. Text and Label nodes add their text, and any other node adds nothing.
        ScrollPane sp = (ScrollPane) find(editor, ModulePreview.class, p -> true).getChildren().get(1);
        return ((TextFlow) ((VBox) sp.getContent()).getChildren().get(0)).getChildren().stream()
                .map(n -> n instanceof Text t ? t.getText() : n instanceof Label l ? l.getText() : "").collect(Collectors.joining());
    }

    @Test
    void textModulesForAPersonOfTheOpenTree() throws Exception {
        writeRules(set -> { });
        // On the FX thread, this builds a tree with an index person and default parents, and gives
        // the female parent diagnosis BC1 at age 45. It then refreshes the tree and fires the
        // modules toggle, returning the index person for selection later.
        Person anna = onFx(() -> {
            FileMenu.openOrSelectTab("Familie Muster");
            Person index = FamilyTreeEditor.newTree();
            index.setName("Anna Muster");
            FamilyTreeEditor.addDefaultParents(index);
            Person mother = index.getParents().stream().filter(p -> p.getGender() == Gender.FEMALE).findFirst().orElseThrow();
            mother.setName("Eva Muster");
            mother.getMedical().addDiagnose(DiagnoseId.BC1, 45, false);
            DocumentController.getInstance().getTreeBuilder().refresh();
            menuItem((MenuBar) TreeWindowFixture.root.getTop(), "action.view.toggle_modules").fire();
            return index;
        });
        try {
            VBox info = onFx(() -> AppContext.getInstance().getCurrentTabContent().getInfoPane());
            // The output TextArea may appear only after the pane is built, so it is awaited
            // instead of looked up once.
            TextArea output = await(() -> find(info, TextArea.class, t -> true), Objects::nonNull);
            runFx(() -> find(info, PersonComboBox.class, c -> true).setValue(anna));
            String text = await(output::getText, t -> t.contains("Anna Muster"));
            assertTrue(text.startsWith("We report on the genetic counselling of Anna Muster."), text);
            assertTrue(text.contains("was diagnosed with breast cancer at the age of 45."), text);

            // the score letter: one line per section and the total
            runFx(() -> {
                // The letter combo is the one that is not a PersonComboBox; the raw ComboBox class
                // is why the cast is unchecked.
                ComboBox<Letter> letters = find(info, ComboBox.class, c -> !(c instanceof PersonComboBox));
                letters.setValue(letters.getItems().stream().filter(l -> l instanceof ScoreLetter).findFirst().orElseThrow());
            });
            // Waiting for the formula text confirms that the output has switched to the score
            // letter.
            String score = await(output::getText, t -> t.contains("2 * E + G + M + V"));
            assertTrue(score.contains("M (Maternal line)"), score);

            // Edit: the letter text edited in its own window goes back into the output; Copy
            runFx(() -> button(info, I18n.translate("action.edit")).fire());
            // The edit window is told apart from other windows by an editable TextArea together
            // with a save-and-apply button.
            Stage edit = awaitWindow(r -> r instanceof VBox v && find(v, TextArea.class, t -> t.isEditable()) != null
                    && button(v, I18n.translate("action.save.apply")) != null);
            runFx(() -> {
                find(edit.getScene().getRoot(), TextArea.class, t -> true).appendText("\nMit freundlichen Grüßen");
                button(edit.getScene().getRoot(), I18n.translate("action.save.apply")).fire();
                button(info, I18n.translate("action.copy.to_clipboard")).fire();
            });
            // These checks run after runFx has returned, so saving and copying have already taken
            // place. The clipboard must equal the output exactly.
            assertTrue(output.getText().endsWith("Mit freundlichen Grüßen"), output.getText());
            assertEquals(output.getText(), onFx(() -> Clipboard.getSystemClipboard().getString()));

            // the "Text-Modul-Generator" button opens the editor on the chosen letter
            StackPane editor = openEditor(() -> button(info, "Text-Modul-Generator").fire());
            assertTrue(onFx(() -> find(editor, ComboBox.class, c -> c.getValue() instanceof ScoreLetter)) != null);
            fireEditorMenu(editor, "action.close");

            // a condition on an unknown variable: the editor's preview and the window name it
            writeRules(set -> {
                TextModule broken = new TextModule(99);
                broken.setName("Kaputt");
                broken.setCondition("p.no_such_variable == 1");
                broken.setTemplate("1");
                set.getModules().add(broken);
                set.getLetters().stream().filter(l -> l instanceof ScoreLetter).forEach(l -> l.getModuleIds().add(99));
            });
            StackPane again = openEditor(() -> button(info, "Text-Modul-Generator").fire());
            assertTrue(await(() -> previewText(again), t -> t.contains("p.no_such_variable")).startsWith("Logik-Fehler"));
            fireEditorMenu(again, "action.close");
            assertTrue(await(output::getText, t -> t.contains("p.no_such_variable")).startsWith("Fehler bei der Textgenerierung"));
        } finally {
            // Removing the tab content and contexts leaves no open tree, so later tests get the
            // editor directly from the modules menu item.
            runFx(() -> {
                TreeWindowFixture.root.setCenter(null);
                AppContext.getInstance().getTabContexts().clear();
            });
        }
    }

    @SuppressWarnings("unchecked")
    static void pickInTree(final Node layer, final Predicate<Object> value) {
        TreeView<Object> tree = find(layer, TreeView.class, t -> true);
        // Breadth-first search from the root. Every ancestor of the match is expanded before it is
        // selected.
        List<TreeItem<Object>> todo = new ArrayList<>(List.of(tree.getRoot()));
        while (!todo.isEmpty()) {
            TreeItem<Object> item = todo.remove(0);
            if (value.test(item.getValue())) {
                for (TreeItem<Object> up = item.getParent(); up != null; up = up.getParent()) up.setExpanded(true);
                tree.getSelectionModel().select(item);
                return;
            }
            todo.addAll(item.getChildren());
        }
        // Failing here, instead of returning, keeps a wrong key from passing silently.
        throw new AssertionError("not in the tree");
    }

    static Node top(final StackPane root) {
        return root.getChildren().get(root.getChildren().size() - 1);
    }

    static boolean entry(final Object value, final String key) {
        // True only for a LexiconEntry with that key; any other value, including null, gives
        // false.
        return value instanceof LexiconEntry e && e.key().equals(key);
    }

    @Test
    void editLetterTypesAndModulesAndSaveThem() throws Exception {
        writeRules(set -> { });
        StackPane editor = openEditor(() -> menuItem((MenuBar) TreeWindowFixture.root.getTop(), "action.view.toggle_modules").fire());
        // The form is looked up once; every later step reuses the same instance.
        ModuleEditorForm form = onFx(() -> find(editor, ModuleEditorForm.class, f -> true));

        // a new letter type, a module for it with a variable and a condition from the pickers
        answer(() -> fireMenu(editor, "action.add.letter_type"), d -> find(d, TextField.class, t -> true).setText("Kurzbrief"), ButtonType.OK);
        click(editor, I18n.translate("action.add.module"));
        click(editor, I18n.translate("action.confirm"));
        runFx(() -> {
            find(form, TextField.class, t -> true).setText("Anrede");
            TextArea template = find(form, TextArea.class, t -> true);
            template.setText("Liebe ");
            // The caret sits at 6, the end of "Liebe ", so the picked variable is inserted there.
            // The saved template is checked later as "Liebe {p.label_person_name}".
            template.positionCaret(6);
            button(form, I18n.translate("action.insert.variable")).fire();
            pickInTree(top(editor), v -> entry(v, "p.label_person_name"));
        });
        click(editor, I18n.translate("action.save.apply"));
        runFx(() -> button(form, I18n.translate("action.define.conditions")).fire());
        // Every click targets the topmost layer, so the order matters: add a rule, open the field
        // picker, pick the field and save it, after which the value choice lies on top.
        click(editor, "+" + I18n.translate("label.module.rule"));
        click(editor, I18n.translate("label.module.choose_field"));
        runFx(() -> pickInTree(top(editor), v -> entry(v, "p.label_person_gender")));
        click(editor, I18n.translate("action.save.apply"));
        runFx(() -> {
            // The value combo is recognised by holding EnumOption items, because the layer may
            // contain other combo boxes.
            ComboBox<LexiconEntry.EnumOption> value = find(top(editor), ComboBox.class,
                    c -> !c.getItems().isEmpty() && c.getItems().get(0) instanceof LexiconEntry.EnumOption);
            value.setValue(value.getItems().stream().filter(o -> o.getKey().equals("FEMALE")).findFirst().orElseThrow());
        });
        click(editor, I18n.translate("action.save.apply_and_close"));

        // clone it, delete the clone, save
        click(editor, I18n.translate("action.clone.module"));
        click(editor, I18n.translate("action.confirm"));
        // The clone's name is the clone prefix, a space, then the original name. After the
        // deletion, the saved set must contain Anrede and no module with the prefix.
        assertEquals(I18n.translate("label.module.clone_prefix") + " Anrede", onFx(() -> find(form, TextField.class, t -> true).getText()));
        answer(() -> fireMenu(editor, "action.delete.module"), d -> { }, ButtonType.OK);
        fireEditorMenu(editor, "action.save");
        RuleSet saved = RuleSet.read(rules);
        TextModule anrede = module(saved, "Anrede");
        assertEquals("Liebe {p.label_person_name}", anrede.getTemplate());
        assertTrue(anrede.getCondition().contains("p.label_person_gender == 'FEMALE'"), anrede.getCondition());
        // The new letter type must contain exactly the new module's id.
        assertEquals(Set.of(anrede.getId()), saved.getLetters().stream().filter(l -> l.getName().equals("Kurzbrief")).findFirst().orElseThrow().getModuleIds());
        assertTrue(saved.getModules().stream().noneMatch(m -> m.getName().startsWith(I18n.translate("label.module.clone_prefix"))));

        // a score letter with one section; delete the text letter; save and close
        answer(() -> fireMenu(editor, "action.new.score_letter"), d -> find(d, TextField.class, t -> true).setText("Punkte"), ButtonType.OK);
        click(editor, I18n.translate("action.add.section"));
        runFx(() -> {
            List<TextField> fields = new ArrayList<>();
            // The fields are collected in scene-graph order. The third one receives the text that
            // is later read back as the letter's final formula.
            collect(top(editor), TextField.class, fields);
            fields.get(0).setText("E");
            fields.get(1).setText("Eigene");
            fields.get(2).setText("2 * E");
            MenuButton categories = find(top(editor), MenuButton.class, m -> true);
            ((CheckBox) ((CustomMenuItem) categories.getItems().get(Section.PROBAND.ordinal())).getContent()).setSelected(true);
        });
        click(editor, I18n.translate("action.save.apply_and_close"));
        click(editor, I18n.translate("action.add.module"));
        click(editor, I18n.translate("action.confirm"));
        runFx(() -> find(form, TextArea.class, t -> true).setText("1 + 2"));
        runFx(() -> {
            // Kurzbrief is made the current letter before the delete command; afterwards, the
            // saved set must no longer contain it.
            ComboBox<Letter> letters = find(editor, ComboBox.class, c -> c.getValue() instanceof Letter);
            letters.setValue(letters.getItems().stream().filter(l -> l.getName().equals("Kurzbrief")).findFirst().orElseThrow());
        });
        answer(() -> fireMenu(editor, "action.delete.letter_type"), d -> { }, ButtonType.OK);
        fireEditorMenu(editor, "action.save.apply_and_close");
        // Waiting for the window to close ensures the save has finished before the file is read
        // back.
        await(() -> editor.getScene().getWindow().isShowing(), showing -> !showing);
        saved = RuleSet.read(rules);
        assertTrue(saved.getLetters().stream().noneMatch(l -> l.getName().equals("Kurzbrief")));
        ScoreLetter punkte = (ScoreLetter) saved.getLetters().stream().filter(l -> l.getName().equals("Punkte")).findFirst().orElseThrow();
        assertEquals("2 * E", punkte.getFinalFormula());
        assertEquals(Set.of(Section.PROBAND), punkte.getSections().get(0).getCategories());
        // Exactly one module id must be saved with Punkte.
        assertEquals(1, punkte.getModuleIds().size());
    }

    @Test
    void exportAndImportARuleSetAndRefuseABrokenFile(@TempDir final Path dir) throws Exception {
        writeRules(set -> { });
        StackPane editor = openEditor(() -> menuItem((MenuBar) TreeWindowFixture.root.getTop(), "action.view.toggle_modules").fire());
        try {
            BrickbuilderEditor brick = onFx(() -> find(editor, BrickbuilderEditor.class, e -> true));
            File exported = dir.resolve("regelset.json").toFile();
            // Comparing the stored rules with the export confirms that exporting writes what is
            // saved.
            runFx(() -> brick.exportRules(exported));
            assertTrue(RuleSet.read(rules).matchesFile(exported));

            // a broken file: an error is shown and the rules stay as they were
            Files.writeString(dir.resolve("broken.json"), "{\"letters\": [ {\"name\": ");
            answer(() -> brick.importRules(dir.resolve("broken.json").toFile()), d -> { }, ButtonType.OK);
            answer(null, d -> assertEquals(I18n.translate("msg.error.ruleset_import_failed"),
                    find(d, TextArea.class, t -> true).getText()), ButtonType.OK);
            // After the failed import, the rules on disk still match the earlier export.
            assertTrue(RuleSet.read(rules).matchesFile(exported));

            // an import replaces all letters and modules
            RuleSet small = new RuleSet(new ArrayList<>(List.of(new Letter("Befundbrief"))), new ArrayList<>());
            RuleSet.write(small, exported);
            answer(() -> brick.importRules(exported), d -> { }, ButtonType.OK);
            assertEquals("Befundbrief", onFx(() -> ((Letter) find(editor, ComboBox.class, c -> c.getValue() instanceof Letter).getValue()).getName()));
            fireEditorMenu(editor, "action.save");
            assertEquals(List.of("Befundbrief"), RuleSet.read(rules).getLetters().stream().map(Letter::getName).toList());
            assertTrue(RuleSet.read(rules).getModules().isEmpty());
        } finally {
            // Closing in finally means a failure does not leave the editor window open for the
            // next test.
            fireEditorMenu(editor, "action.save.apply_and_close");
        }
    }

    @Test
    void synchroniseWithTheStandardResetAModuleAndFindASuppressionCycle() throws Exception {
        // The default template is read before writeRules, so the reset can be compared with it.
        String standardIntro = module(RuleSet.loadDefaults(), "Introduction").getTemplate();
        writeRules(set -> {
            // One default module is removed and another is edited, and the sync button must show a
            // count of 1.
            set.getModules().remove(module(set, "Parents related by blood"));
            module(set, "Introduction").setTemplate("My own introduction.");
        });
        StackPane editor = openEditor(() -> menuItem((MenuBar) TreeWindowFixture.root.getTop(), "action.view.toggle_modules").fire());
        try {
            // job 79: the sync button counts the missing standard module; applying brings it back
            String sync = I18n.translate("label.rules.default_sync");
            await(() -> button(editor, sync + " (1)") != null, found -> found);
            click(editor, sync + " (1)");
            click(editor, I18n.translate("action.save.apply"));
            // After applying, the button shows the bare label again.
            await(() -> button(editor, sync) != null, found -> found);
            assertTrue(onFx(() -> modules(editor).stream().anyMatch(m -> m.getName().equals("Parents related by blood"))));
            // deleting it again in the same session counts it again
            runFx(() -> modules(editor).removeIf(m -> m.getName().equals("Parents related by blood")));
            await(() -> button(editor, sync + " (1)") != null, found -> found);

            // reset a changed standard module to the standard
            ModuleTreePane tree = onFx(() -> find(editor, ModuleTreePane.class, t -> true));
            ModuleEditorForm form = onFx(() -> find(editor, ModuleEditorForm.class, f -> true));
            runFx(() -> tree.selectModule(find(editor, BrickbuilderEditor.class, e -> true) == null ? null
                    : modules(editor).stream().filter(m -> m.getName().equals("Introduction")).findFirst().orElseThrow()));
            // The reset is confirmed with YES; the form must then show the default template.
            answer(() -> button(form, I18n.translate("label.module.reset")).fire(), d -> { }, ButtonType.YES);
            assertEquals(standardIntro, onFx(() -> find(form, TextArea.class, t -> true).getText()));

            // job 80: "No own breast cancer" made to suppress "Own breast cancer", which suppresses it
            runFx(() -> tree.selectModule(modules(editor).stream().filter(m -> m.getName().equals("No own breast cancer")).findFirst().orElseThrow()));
            runFx(() -> button(form, "+ " + I18n.translate("action.add")).fire());
            runFx(() -> pickInTree(top(editor), v -> v instanceof TextModule m && m.getName().equals("Own breast cancer")));
            click(editor, I18n.translate("action.add") + " ›");
            click(editor, I18n.translate("action.save.apply_and_close"));
            Button check = onFx(() -> button(editor, I18n.translate("action.validate.logic")));
            // The check runs without a click after saving, so the button's style is awaited.
            assertTrue(await(check::getStyle, st -> st.contains("#d35400")).contains("#d35400"));
            runFx(check::fire);
            Stage report = await(() -> (Stage) Window.getWindows().stream().filter(w -> w instanceof LogicCheckDialog && w.isShowing())
                    .findFirst().orElse(null), Objects::nonNull);
            List<Label> labels = new ArrayList<>();
            runFx(() -> collect(report.getScene().getRoot(), Label.class, labels));
            // Formatting format.logic_check.count with an empty argument and trimming it gives the
            // ending that the count label has, whatever the number.
            assertTrue(labels.stream().anyMatch(l -> l.getText().endsWith(I18n.translate("format.logic_check.count", "").trim())),
                    () -> labels.stream().map(Label::getText).toList().toString());
            assertTrue(labels.stream().anyMatch(l -> l.getText().contains("No own breast cancer")));
            runFx(report::close);
        } finally {
            fireEditorMenu(editor, "action.save.apply_and_close");
        }
    }

    @SuppressWarnings("unchecked")
    static List<TextModule> modules(final StackPane editor) {
        try {
            // The editor's modules field is read by reflection, so renaming that field breaks
            // these tests.
            java.lang.reflect.Field field = BrickbuilderEditor.class.getDeclaredField("modules");
            field.setAccessible(true);
            return (List<TextModule>) field.get(find(editor, BrickbuilderEditor.class, e -> true));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void fireMenu(final StackPane editor, final String key) {
        // Unlike fireEditorMenu, this does not switch to the FX thread itself; callers run it
        // through runLater or runFx.
        menuItem(find(editor, MenuBar.class, b -> true), key).fire();
    }

    @SuppressWarnings("unchecked")
    static <T extends Node> void collect(final Node root, final Class<T> type, final List<T> into) {
        // Unlike find, this collects every match, including matches nested below another match. A
        // ScrollPane's content is searched instead of its children.
        if (type.isInstance(root)) into.add((T) root);
        if (root instanceof ScrollPane sp && sp.getContent() != null) collect(sp.getContent(), type, into);
        else if (root instanceof Parent p) p.getChildrenUnmodifiable().forEach(c -> collect(c, type, into));
    }
}
