/*
 * Builds a modal overlay on a StackPane where the user moves text modules between an available
 * tree and a staged tree, then hands the staged list back through a callback. The staged list
 * drives everything: it rebuilds the staged tree, and it feeds a FilteredList predicate that keeps
 * staged modules and the current module out of the available tree. Changes flow one way: control
 * listeners re-run the filter, filter changes rebuild the available tree, and staged-list changes
 * rebuild the staged tree and re-run the filter. Apply removes the overlay before calling the
 * callback with the staged modules, while Cancel and Escape only remove it.
 */
package de.cydalin.stammbaum.brickbuilder.ui;

import de.cydalin.stammbaum.brickbuilder.Letter;
import de.cydalin.stammbaum.brickbuilder.TextModule;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.gui.fx.controls.DialogSupport;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public final class ModuleSelectionDialog {

    /**
     * Not instantiable; the dialog is built entirely by the static show method.
     */
    private ModuleSelectionDialog() {
    }

    /**
     * A null letter means there is nothing to compare against, so every module passes; otherwise
     * only modules whose id is in the letter's module id list pass. The letter-only toggle
     * therefore has no effect when show receives a null preselectedLetter.
     */
    private static boolean matchesLetter(TextModule module, Letter letter) {
        return letter == null || letter.getModuleIds().contains(module.getId());
    }


    /**
     * Shared by both trees, whose rows hold either a section key (group row) or a TextModule leaf;
     * the String root is never rendered because showRoot is off.
     */
    private static TreeCell<Object> createModuleCell() {
        return new TreeCell<>() {
            @Override
            protected void updateItem(Object item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused as the tree scrolls, so the empty branch clears the text to
                // stop a reused cell from showing a previous row's label.
                if (empty || item == null) {
                    setText(null);
                } else if (item instanceof Section section) {
                    setText(I18n.translateValue(section));
                    setStyle("-fx-font-weight: bold;");
                } else {
                    // Any value that is not a section is cast to TextModule; the refresh runnables
                    // only put sections and modules under the roots, so the cast holds.
                    TextModule module = (TextModule) item;
                    setText(module.getName());
                    // Inactive modules are greyed and italic so they stay recognisable when the
                    // active-only filter is off.
                    setStyle(module.isActive() ? "" : "-fx-text-fill: gray; -fx-font-style: italic;");
                }
            }
        };
    }

    /**
     * initialSuppressed holds module ids, and only modules from allModules whose id is in it start
     * out staged, so ids with no matching module are dropped. currentModule may be null. onApply
     * receives the staged modules in their staged order.
     */
    public static void show(StackPane pane, List<TextModule> allModules, TextModule currentModule, Set<Integer> initialSuppressed, Letter preselectedLetter, boolean initialActiveOnly, boolean initialLetterOnly, java.util.function.Consumer<List<TextModule>> onApply) {
        VBox overlay = new VBox();
        overlay.setAlignment(Pos.CENTER);
        overlay.setPadding(new Insets(40));
        overlay.setStyle("-fx-background-color: rgba(0, 0, 0, 0.5);");

        VBox dialog = new VBox(15);
        dialog.setMaxWidth(900);
        dialog.setMaxHeight(650);
        dialog.setPadding(new Insets(20));
        dialog.setStyle("-fx-background-color: #f4f4f4; -fx-background-radius: 10; -fx-border-color: #bbb; -fx-border-radius: 10;");

        Label header = new Label(I18n.translate("label.module.suppress_selection_header"));
        header.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");

        // Seeded in allModules order, with later additions appended at the end; this order decides
        // section order in the staged tree.
        ObservableList<TextModule> suppressedList = FXCollections.observableArrayList();
        for (TextModule m : allModules) {
            if (initialSuppressed.contains(m.getId())) suppressedList.add(m);
        }

        TreeItem<Object> suppRoot = new TreeItem<>("Root");
        TreeView<Object> suppressedTree = new TreeView<>(suppRoot);
        suppressedTree.setShowRoot(false);
        VBox.setVgrow(suppressedTree, Priority.ALWAYS);

        // Rebuilds the staged tree from scratch. Modules are grouped by section in a
        // LinkedHashMap, so sections appear in order of their first module: staged A(s1), B(s2),
        // C(s1) gives s1[A, C] then s2[B]. Section rows are expanded so the leaves show at once.
        Runnable refreshSuppressed = () -> {
            suppRoot.getChildren().clear();
            Map<Section, List<TextModule>> grouped = new LinkedHashMap<>();
            for (TextModule m : suppressedList) grouped.computeIfAbsent(m.getSection(), k -> new ArrayList<>()).add(m);
            for (var entry : grouped.entrySet()) {
                TreeItem<Object> sectionItem = new TreeItem<>(entry.getKey());
                sectionItem.setExpanded(true);
                for (TextModule m : entry.getValue()) sectionItem.getChildren().add(new TreeItem<>(m));
                suppRoot.getChildren().add(sectionItem);
            }
        };
        refreshSuppressed.run();
        // Registered before the filter listener further down, so on each change the staged tree is
        // rebuilt first and the available list is re-filtered second.
        suppressedList.addListener((javafx.collections.ListChangeListener<TextModule>) c -> refreshSuppressed.run());

        TextField searchField = new TextField();
        searchField.setPromptText(I18n.translate("label.module.search"));
        javafx.scene.layout.HBox.setHgrow(searchField, Priority.ALWAYS);
        searchField.setMaxWidth(Double.MAX_VALUE);

        ToggleButton activeFilter = new ToggleButton(I18n.translate("label.module.active_only"));
        activeFilter.setTooltip(new Tooltip(I18n.translate("label.module.active_only")));
        activeFilter.setSelected(initialActiveOnly);

        ToggleButton letterFilter = new ToggleButton(I18n.translate("label.module.member_only"));
        letterFilter.setTooltip(new Tooltip(I18n.translate("label.module.member_only")));
        letterFilter.setSelected(initialLetterOnly);

        // Ids kept off the available side so a module can't be staged against itself; this set
        // stays empty when currentModule is null.
        Set<Integer> selfIds = new HashSet<>();
        if (currentModule != null) selfIds.add(currentModule.getId());

        // Wraps a new observable list holding allModules. The predicate is replaced as a whole
        // each time a filter changes, never edited in place.
        FilteredList<TextModule> fullFilteredList = new FilteredList<>(FXCollections.observableArrayList(allModules), m -> true);
        TreeItem<Object> avRoot = new TreeItem<>("Root");
        TreeView<Object> availableTree = new TreeView<>(avRoot);
        availableTree.setShowRoot(false);
        VBox.setVgrow(availableTree, Priority.ALWAYS);

        Runnable refreshAvailable = () -> {
            avRoot.getChildren().clear();
            Map<Section, List<TextModule>> grouped = new LinkedHashMap<>();
            for (TextModule m : fullFilteredList) grouped.computeIfAbsent(m.getSection(), k -> new ArrayList<>()).add(m);
            for (var entry : grouped.entrySet()) {
                TreeItem<Object> sectionItem = new TreeItem<>(entry.getKey());
                sectionItem.setExpanded(true);
                for (TextModule m : entry.getValue()) sectionItem.getChildren().add(new TreeItem<>(m));
                avRoot.getChildren().add(sectionItem);
            }
        };

        // Reads the three controls once and installs a new predicate that captures those values. A
        // module passes only if it isn't the current module and isn't staged. It must also contain
        // the lower-cased search in its name or template, where an empty search matches all. It
        // must be active when active-only is on, and belong to preselectedLetter when letter-only
        // is on. For example, search "Bir" becomes "bir" and matches a module named "Birth".
        Runnable applyFilter = () -> {
            String search = searchField.getText() == null ? "" : searchField.getText().toLowerCase();
            boolean af = activeFilter.isSelected();
            boolean lf = letterFilter.isSelected();
            fullFilteredList.setPredicate(m -> !selfIds.contains(m.getId()) && !suppressedList.contains(m) && (search.isEmpty() || m.getName().toLowerCase().contains(search) || m.getTemplate().toLowerCase().contains(search)) && (!af || m.isActive()) && (!lf || matchesLetter(m, preselectedLetter)));
        };
        // The filter must be set before the first rebuild, and the list listener is attached only
        // afterwards, so this initial build is done by hand.
        applyFilter.run();
        refreshAvailable.run();

        searchField.textProperty().addListener((a, b, c) -> applyFilter.run());
        activeFilter.selectedProperty().addListener((a, b, c) -> applyFilter.run());
        letterFilter.selectedProperty().addListener((a, b, c) -> applyFilter.run());
        fullFilteredList.addListener((javafx.collections.ListChangeListener<TextModule>) c -> refreshAvailable.run());
        // Staging or unstaging changes the predicate's staged-module check, so the filter is
        // re-run to move the module out of, or back into, the available tree.
        suppressedList.addListener((javafx.collections.ListChangeListener<TextModule>) c -> applyFilter.run());

        availableTree.setCellFactory((TreeView<Object> tree) -> createModuleCell());
        suppressedTree.setCellFactory((TreeView<Object> tree) -> createModuleCell());

        // Rows whose value isn't a TextModule, such as section rows, are ignored, so only leaves
        // can be moved.
        java.lang.Runnable addSel = () -> {
            TreeItem<Object> item = availableTree.getSelectionModel().getSelectedItem();
            if (item != null && item.getValue() instanceof TextModule m) suppressedList.add(m);
        };
        java.lang.Runnable remSel = () -> {
            TreeItem<Object> item = suppressedTree.getSelectionModel().getSelectedItem();
            if (item != null && item.getValue() instanceof TextModule m) suppressedList.remove(m);
        };

        // Double-click is a shortcut for the add and remove buttons and uses the same
        // selection-based actions.
        availableTree.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2) addSel.run();
        });
        suppressedTree.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2) remSel.run();
        });

        Button addBtn = new Button(I18n.translate("action.add") + " ›");
        addBtn.setMaxWidth(Double.MAX_VALUE);
        addBtn.setOnAction(e -> addSel.run());

        Button remBtn = new Button("‹ " + I18n.translate("action.remove"));
        remBtn.setMaxWidth(Double.MAX_VALUE);
        remBtn.setOnAction(e -> remSel.run());

        VBox buttonBox = new VBox(8, addBtn, remBtn);
        buttonBox.setAlignment(Pos.CENTER);

        javafx.scene.layout.HBox availFilters = new javafx.scene.layout.HBox(6, searchField, activeFilter, letterFilter);
        availFilters.setAlignment(Pos.CENTER_LEFT);
        VBox availableBox = new VBox(6, availFilters, availableTree);
        availableBox.setPrefWidth(380);
        VBox.setVgrow(availableBox, Priority.ALWAYS);

        VBox suppBox = new VBox(6, new Label(I18n.translate("label.module.suppress_selection_staged")), suppressedTree);
        suppBox.setPrefWidth(320);
        VBox.setVgrow(suppBox, Priority.ALWAYS);

        javafx.scene.layout.HBox bodyBox = new javafx.scene.layout.HBox(10, availableBox, buttonBox, suppBox);
        javafx.scene.layout.HBox.setHgrow(availableBox, Priority.ALWAYS);
        javafx.scene.layout.HBox.setHgrow(suppBox, Priority.ALWAYS);
        VBox.setVgrow(bodyBox, Priority.ALWAYS);

        // Closing only detaches the overlay from the pane; nothing else is torn down.
        java.lang.Runnable closeDialog = () -> pane.getChildren().remove(overlay);

        Button okBtn = new Button(I18n.translate("action.save.apply_and_close"));
        // Enter triggers apply, as this is the default button.
        okBtn.setDefaultButton(true);
        // The overlay is removed before the callback runs. The callback gets a new ArrayList, so
        // later changes to the staged list can't reach the caller.
        okBtn.setOnAction(e -> {
            closeDialog.run();
            onApply.accept(new ArrayList<>(suppressedList));
        });

        Button cancelBtn = new Button(I18n.translate("action.cancel"));
        cancelBtn.setOnAction(e -> closeDialog.run());

        javafx.scene.layout.HBox footer = new javafx.scene.layout.HBox(10, DialogSupport.createSpacer(), cancelBtn, okBtn);

        dialog.getChildren().addAll(header, bodyBox, footer);
        overlay.getChildren().add(dialog);
        pane.getChildren().add(overlay);
        // The filter sits on the overlay, so Escape is caught in the capture phase while focus is
        // inside the dialog. Consuming the event stops it from reaching the focused control's own
        // handlers.
        overlay.addEventFilter(javafx.scene.input.KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == javafx.scene.input.KeyCode.ESCAPE) {
                closeDialog.run();
                e.consume();
            }
        });
    }
}
