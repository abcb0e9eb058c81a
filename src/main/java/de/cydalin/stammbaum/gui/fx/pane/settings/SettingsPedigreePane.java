/*
 * Builds the pedigree settings page the same way as the general page: a VBox of titled sections
 * whose layouts reuse controls from the shared SettingsControls. The sections are added in a fixed
 * order and cover the generation id example, the Demo checkboxes, layout switches and the
 * horizontal distance.
 */
package de.cydalin.stammbaum.gui.fx.pane.settings;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.data.model.Demo;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class SettingsPedigreePane extends VBox {
    private final SettingsControls settings;
    private final double labelWidth = 250.0;

    public SettingsPedigreePane(SettingsControls settings) {
        this.settings = settings;
        setSpacing(25);
        setPadding(new Insets(25));
        addSections();
    }

    private void addSections() {
        addSection("label.einstellungen.gruppe.identitaet", buildIdentitySection());
        addSection("label.einstellungen.gruppe.sichtbarkeit", buildVisibilitySection());
        addSection("label.einstellungen.gruppe.layout", buildLayoutSection());
        addSection("label.einstellungen.gruppe.distance", buildDistanceSection());
    }

    private void addSection(String titleKey, Node content) {
        Label title = new Label(I18n.translate(titleKey));
        title.setStyle("-fx-font-weight: bold; -fx-text-fill: #2c3e50; -fx-font-size: 14px;");
        Separator separator = new Separator();
        VBox section = new VBox(10, title, separator, content);
        getChildren().add(section);
    }

    /**
     * Uses the same two columns as the general pane's grid, but with a 12 px vertical gap instead
     * of 10.
     */
    private GridPane createGrid() {
        GridPane grid = new GridPane();
        grid.setHgap(15);
        grid.setVgap(12);

        // def. left column width same as general pane
        ColumnConstraints col1 = new ColumnConstraints(250);
        col1.setHalignment(javafx.geometry.HPos.RIGHT);
        ColumnConstraints col2 = new ColumnConstraints();
        col2.setHgrow(Priority.ALWAYS);
        grid.getColumnConstraints().addAll(col1, col2);
        return grid;
    }

    private Node buildIdentitySection() {
        GridPane grid = createGrid();
        grid.add(new Label(settings.genIdExampleField.getLabel()), 0, 0);
        grid.add(settings.genIdExampleField.getControl(), 1, 0);
        return grid;
    }

    /**
     * Walks Demo.values() instead of the map, so the boxes follow enum declaration order even
     * though demoChecks has no guaranteed order. containsKey skips constants without a box, such
     * as ILLNESS_AGE. The FlowPane wraps near 500 px.
     */
    private Node buildVisibilitySection() {
        VBox container = new VBox(15);
        FlowPane grid = new FlowPane(Orientation.HORIZONTAL, 20, 10);
        grid.setPrefWrapLength(500);

        for (Demo demo : Demo.values()) {
            if (settings.demoChecks.containsKey(demo)) {
                grid.getChildren().add(settings.demoChecks.get(demo));
            }
        }

        Button selectAll = new Button(I18n.translate("action.select_all"));
        Button selectNone = new Button(I18n.translate("label.common.none"));
        selectAll.getStyleClass().add("settings-button");
        // Each button sets every box in demoChecks. A box already in the target state does not
        // change, so its selected property fires no change for it.
        selectAll.setOnAction(e -> settings.demoChecks.values().forEach(cb -> cb.setSelected(true)));
        selectNone.setOnAction(e -> settings.demoChecks.values().forEach(cb -> cb.setSelected(false)));

        HBox buttonBox = new HBox(10, new Label(I18n.translate("action.adjust_selection") + ":"), selectAll, selectNone);
        buttonBox.setAlignment(javafx.geometry.Pos.CENTER_LEFT);

        container.getChildren().addAll(grid, buttonBox);
        return container;
    }

    /**
     * Holds four rows, 0 to 3, one per label and control pair, with labels right-aligned in column
     * 0.
     */
    private Node buildLayoutSection() {
        GridPane grid = createGrid();
        int row = 0;
        grid.add(new Label(I18n.translate("settings.layout.algorithm")), 0, row);
        grid.add(settings.posAlgoChoice, 1, row++);
        grid.add(new Label(I18n.translate("settings.layout.smart_spacing")), 0, row);
        grid.add(settings.smartSpacingCheck, 1, row++);
        grid.add(new Label(I18n.translate("settings.layout.separator_line")), 0, row);
        grid.add(settings.separatorLineCheck, 1, row++);
        grid.add(new Label(I18n.translate("settings.layout.manual_marks")), 0, row);
        grid.add(settings.manualMarksCheck, 1, row++);
        return grid;
    }

    /**
     * Holds a single row for the horizontal distance combo; no items or value are set for it here.
     */
    private Node buildDistanceSection() {
        GridPane grid = createGrid();
        int row = 0;
        grid.add(new Label(I18n.translate("settings.layout.distance_x")), 0, row);
        grid.add(settings.distanceXCombo, 1, row++);
        return grid;
    }

}
