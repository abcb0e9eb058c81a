/*
 * A modal questionnaire window for a child's development, with seven data tabs, a summary tab,
 * wrapping back/next navigation and a save button. The data tabs are collected as Savable and
 * handed to the summary tab. On save, every tab, the summary included, is asked to refreshSummary;
 * then the tree is refreshed and an undo state is stored. The static helpers build enum-backed
 * combo boxes and checkbox groups whose notes field appears only while a non-safe value is chosen.
 */
package de.cydalin.stammbaum.gui.fx.pane.child;

import static de.cydalin.stammbaum.controller.I18n.translate;
import static de.cydalin.stammbaum.controller.I18n.translateEnumConstant;

import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.controller.UndoManager;
import de.cydalin.stammbaum.gui.fx.HelpSupport;
import de.cydalin.stammbaum.gui.fx.MainWindow;
import de.cydalin.stammbaum.gui.fx.controls.DialogSupport;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.binding.Bindings;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.StringConverter;

public class ChildDevelopmentWindow {
    /**
     * Created along with the object; the constructor configures it and shows it.
     */
    private final Stage stage = new Stage();

    public ChildDevelopmentWindow(Window owner) {
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.initOwner(owner);
        stage.getIcons().add(MainWindow.logo);
        stage.setTitle(translate("label.dev.title"));
        HelpSupport.setHelpPage(stage, () -> "kindlicher-entwicklungs-fragebogen");

        BorderPane root = new BorderPane();
        root.setPadding(new Insets(10));

        TabPane tabs = new TabPane();
        tabs.getTabs().add(new PrenatalTab(translate("label.view.tab_pregnancy")));
        tabs.getTabs().add(new BirthTab(translate("label.view.tab_perinatal")));
        tabs.getTabs().add(new ComplicationTab(translate("label.view.tab_neonatal")));
        tabs.getTabs().add(new DevelopmentTab(translate("label.view.tab_toddler")));
        tabs.getTabs().add(new EducationTab(translate("label.view.tab_other")));
        tabs.getTabs().add(new ExaminationTab(translate("label.view.tab_physical")));
        tabs.getTabs().add(new BehavioralTab(translate("label.view.tab_behavioral")));

        // Every tab added so far must implement Savable, or this cast throws ClassCastException.
        // The list is taken before the summary tab is added, so it holds exactly the seven data
        // tabs.
        List<Savable> savables = tabs.getTabs().stream().map(it -> (Savable) it).toList();
        tabs.getTabs().add(new ImpactPreviewTab(translate("label.view.tab_summary"), savables));


        root.setCenter(tabs);
        root.setBottom(createButtonBar(tabs));

        Scene scene = new Scene(root, 950, 750);
        stage.setScene(scene);
        stage.setMinWidth(600);
        stage.setMinHeight(500);

        DialogSupport.keepStageInBoundsOnShow(stage);

        // showAndWait blocks, so the constructor returns only after the window has been closed.
        stage.showAndWait();
    }

    /**
     * With no safe values the notes branch is skipped, so a null notes field is allowed here.
     */
    static <T extends Enum<T>> VBox createChoice(ComboBox<T> combo, T[] values) {
        return createChoiceWithNotes(combo, values, null);
    }

    /**
     * Set.of throws on a duplicate or null safe value. When there is at least one safe value,
     * other must be non-null. It shows only while the selected value is not safe, e.g. with safe
     * {NO}, choosing YES shows it, while NO or no selection hides it; hiding also clears its text.
     */
    static <T extends Enum<T>> VBox createChoiceWithNotes(ComboBox<T> combo, T[] values, TextField other, T... safeValues) {
        Set<T> safe = Set.of(safeValues);
        combo.getItems().addAll(values);
        // Items render as translated enum names, and a null value renders as an empty string; text
        // is never parsed back, because fromString returns null.
        combo.setConverter(new StringConverter<T>() {
            @Override
            public String toString(T object) {
                return object == null ? "" : translateEnum(object);
            }

            @Override
            public T fromString(String string) {
                return null;
            }
        });
        combo.setMaxWidth(Double.MAX_VALUE);
        VBox box = new VBox(5, combo);
        if (!safe.isEmpty()) {
            other.setPromptText(translate("label.common.additional_info"));
            other.visibleProperty().bind(Bindings.createBooleanBinding(() -> combo.getValue() != null && !safe.contains(combo.getValue()), combo.valueProperty()));
            // managed follows visible, so a hidden notes field takes no layout space.
            other.managedProperty().bind(other.visibleProperty());
            other.visibleProperty().addListener((obs, o, n) -> { if(!n) other.clear(); });
            box.getChildren().add(other);
        }
        return box;
    }

    public static <T extends Enum<T>> String translateEnum(T value) {
        return translateEnumConstant(value);
    }

    /**
     * Reuses any checkboxes already in the caller's map and adds new ones for missing values, so
     * the caller can read the selections afterwards. Safe values are exclusive: checking one
     * unchecks every other box, and checking a non-safe value unchecks all safe ones.
     */
    static <T extends Enum<T>> VBox createCheckGroup(T[] values, Map<T, CheckBox> checkBoxes, TextField other, T... safeValues) {
        VBox box = new VBox(8);
        final Set<T> safe = Set.of(safeValues);
        Runnable logic = () -> {
            // Visibility is recomputed from the whole map, not just the box that changed, e.g.
            // with safe {NONE} and A and B checked, unchecking A keeps the field visible because B
            // is still checked.
            boolean anyOther = checkBoxes.entrySet().stream().filter(e -> e.getValue().isSelected()).anyMatch(e -> !safe.contains(e.getKey()));
            if (other != null) {
                if(!anyOther) other.clear();
                other.setVisible(anyOther);
                other.setManaged(anyOther);
            }
        };
        for (T value : values) {
            CheckBox checkBox = checkBoxes.computeIfAbsent(value, key -> new CheckBox(translateEnum(key)));
            checkBox.selectedProperty().addListener((obs, o, n) -> {
                if (n) {
                    if (safe.contains(value)) {
                        // Unchecking fires this same listener with n false, which only reruns
                        // logic, so the deselection does not cascade.
                        checkBoxes.forEach((k, v) -> { if (k != value) v.setSelected(false); });
                    } else {
                        safe.forEach(s -> { if(checkBoxes.containsKey(s)) checkBoxes.get(s).setSelected(false); });
                    }
                }
                logic.run();
            });
            box.getChildren().add(checkBox);
        }
        // The field is placed in the box and initialised only when there are safe values. Without
        // them, a non-null field is still shown or hidden by logic on each change but is never
        // added here.
        if (!safe.isEmpty() && other != null) {
            other.setPromptText(translate("label.common.additional_info"));
            box.getChildren().add(other);
            logic.run();
        }
        return box;
    }

    private HBox createButtonBar(TabPane tabs) {
        Button save = new Button(translate("action.save"));
        save.setPrefWidth(100);
        save.setOnAction(e -> {
            // Casts every tab, the summary tab included, to Savable. Tabs write their state in tab
            // order before the tree refresh and the undo snapshot.
            tabs.getTabs().forEach(it -> ((Savable) it).refreshSummary());
            DocumentController.getInstance().getTreeBuilder().refresh();
            UndoManager.saveState();
            stage.close();
        });
        Button next = new Button(translate("action.next"));
        next.setPrefWidth(100);
        next.setDefaultButton(true);
        next.setOnAction(event -> {
            int tabsSize = tabs.getTabs().size();
            if (tabsSize == 0) return;
            int currentIndex = tabs.getSelectionModel().getSelectedIndex();
            // Wraps past the end, e.g. with 8 tabs index 7 goes to 0; with nothing selected (-1),
            // it goes to 0.
            int nextIndex = (currentIndex + 1) % tabsSize;
            tabs.getSelectionModel().select(nextIndex);
        });

        Button last = new Button(translate("action.back"));
        last.setPrefWidth(100);
        last.setOnAction(event -> {
            int tabsSize = tabs.getTabs().size();
            if (tabsSize == 0) return;
            int currentIndex = tabs.getSelectionModel().getSelectedIndex();
            // Adding tabsSize keeps the operand non-negative, so the first tab wraps to the last,
            // e.g. (0 - 1 + 8) % 8 = 7.
            int lastIndex = (currentIndex - 1 + tabsSize) % tabsSize;
            tabs.getSelectionModel().select(lastIndex);
        });

        Button cancel = new Button(translate("action.cancel"));
        cancel.setPrefWidth(100);
        // Closes without calling refreshSummary on any tab.
        cancel.setOnAction(it -> stage.close());

        HBox bottom = new HBox(15, cancel, last, next, save);
        bottom.setPadding(new Insets(15, 0, 5, 0));
        bottom.setAlignment(Pos.CENTER_RIGHT);

        return bottom;
    }
}
