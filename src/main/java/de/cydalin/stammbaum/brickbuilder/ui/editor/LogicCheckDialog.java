/*
 * Shows the outcome of the circular-reference check in a non-modal window: a colored status
 * headline, a scrollable list with one box per cycle, and recheck and close buttons. showResults
 * can be called repeatedly on the same window and rebuilds the list each time. The caller supplies
 * the recheck action and is expected to pass new results back through showResults. Each module in
 * a cycle is a clickable label that hands the module to the click consumer.
 */
package de.cydalin.stammbaum.brickbuilder.ui.editor;

import de.cydalin.stammbaum.brickbuilder.TextModule;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.gui.fx.MainWindow;

import java.util.List;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

public class LogicCheckDialog extends Stage {

    private static final String NORMAL_STYLE =
            "-fx-background-color: #eef2ff; -fx-background-radius: 4; -fx-padding: 3 8 3 8; -fx-text-fill: #1e3a8a;";
    private static final String HOVER_STYLE =
            "-fx-background-color: #c7d2fe; -fx-background-radius: 4; -fx-padding: 3 8 3 8; -fx-text-fill: #1e3a8a; -fx-underline: true;";
    private static final String UNRESOLVED_STYLE =
            "-fx-background-color: #f3f4f6; -fx-background-radius: 4; -fx-padding: 3 8 3 8; -fx-text-fill: #9ca3af; -fx-font-style: italic;";

    private final VBox resultsBox = new VBox(12);
    private final Label statusLabel = new Label();
    /**
     * May be null; clicks on module labels are then ignored.
     */
    private final Consumer<TextModule> onModuleClick;

    public LogicCheckDialog(Window parent, Runnable onRecheck, Consumer<TextModule> onModuleClick) {
        this.onModuleClick = onModuleClick;
        setTitle(I18n.translate("action.validate.logic"));
        // Non-modal, so the user can keep editing, for example after jumping to a module from a
        // cycle, while the window stays open.
        initModality(Modality.NONE);
        if (parent != null) {
            initOwner(parent);
        }
        getIcons().add(MainWindow.logo);

        statusLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");

        Button recheckButton = new Button(I18n.translate("action.recheck"));
        recheckButton.setOnAction(e -> onRecheck.run());

        Button closeButton = new Button(I18n.translate("action.close"));
        closeButton.setOnAction(e -> close());

        HBox headerBox = new HBox(10, statusLabel);
        HBox.setHgrow(statusLabel, Priority.ALWAYS);
        headerBox.setAlignment(Pos.CENTER_LEFT);
        headerBox.setPadding(new Insets(12, 15, 12, 15));
        headerBox.setStyle("-fx-background-color: #ffffff; -fx-border-color: #ccc; -fx-border-width: 0 0 1 0;");

        resultsBox.setPadding(new Insets(15));
        ScrollPane scrollPane = new ScrollPane(resultsBox);
        scrollPane.setFitToWidth(true);
        VBox.setVgrow(scrollPane, Priority.ALWAYS);

        HBox buttonBox = new HBox(10, recheckButton, closeButton);
        buttonBox.setAlignment(Pos.CENTER_RIGHT);
        buttonBox.setPadding(new Insets(10, 15, 10, 15));
        buttonBox.setStyle("-fx-background-color: #f4f4f4; -fx-border-color: #ccc; -fx-border-width: 1 0 0 0;");

        VBox mainLayout = new VBox(headerBox, scrollPane, buttonBox);
        mainLayout.setStyle("-fx-background-color: #ffffff;");
        VBox.setVgrow(mainLayout, Priority.ALWAYS);

        setScene(new Scene(mainLayout, 640, 420));
    }

    public void showResults(List<List<TextModule>> cycles) {
        // Clearing first keeps repeated calls from stacking old cycle boxes under the new ones.
        resultsBox.getChildren().clear();

        if (cycles.isEmpty()) {
            statusLabel.setText(I18n.translate("msg.info.title.validation_success"));
            statusLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-text-fill: #15803d;");

            Label successLabel = new Label(I18n.translate("msg.info.no_circular_refs"));
            successLabel.setStyle("-fx-text-fill: #15803d;");
            resultsBox.getChildren().add(successLabel);
        } else {
            // The headline carries the number of cycles; for example, a list holding three cycles
            // passes 3 into the format text.
            statusLabel.setText(I18n.translate("format.logic_check.count", cycles.size()));
            statusLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-text-fill: #b91c1c;");

            for (List<TextModule> cycle : cycles) {
                resultsBox.getChildren().add(createCycleBox(cycle));
            }
        }
    }

    /**
     * Lays out one cycle as module labels joined by arrows in list order, and the flow pane wraps
     * long chains. For example, a cycle of A, B, C becomes A → B → C, with two arrows and none
     * before the first label.
     */
    private VBox createCycleBox(List<TextModule> cycle) {
        FlowPane flowPane = new FlowPane(6, 6);
        flowPane.setPrefWrapLength(560);

        for (int i = 0; i < cycle.size(); i++) {
            if (i > 0) {
                Label arrow = new Label("→");
                arrow.setStyle("-fx-text-fill: #9ca3af;");
                flowPane.getChildren().add(arrow);
            }
            flowPane.getChildren().add(createModuleLabel(cycle.get(i)));
        }

        VBox cycleBox = new VBox(flowPane);
        cycleBox.setPadding(new Insets(10));
        cycleBox.setStyle("-fx-background-color: #fef2f2; -fx-background-radius: 6; -fx-border-color: #fecaca; -fx-border-radius: 6;");
        return cycleBox;
    }

    private Label createModuleLabel(TextModule module) {
        // A null entry stands for a reference whose target module is gone. It gets a grey italic
        // label with no click handler and no hand cursor.
        if (module == null) {
            Label label = new Label(I18n.translate("label.module.deleted_reference"));
            label.setStyle(UNRESOLVED_STYLE);
            return label;
        }

        // The translated section prefix tells apart modules that share a name but sit in different
        // sections.
        Label label = new Label("[" + I18n.translateEnumConstant(module.getSection()) + "] " + module.getName());
        label.setStyle(NORMAL_STYLE);
        label.setCursor(Cursor.HAND);

        Tooltip tooltip = new Tooltip(module.getName());
        Tooltip.install(label, tooltip);

        // Hover swaps between two complete style strings, so the shared background radius, padding
        // and text color must be kept identical in NORMAL_STYLE and HOVER_STYLE.
        label.setOnMouseEntered(e -> label.setStyle(HOVER_STYLE));
        label.setOnMouseExited(e -> label.setStyle(NORMAL_STYLE));
        label.setOnMouseClicked(e -> {
            if (onModuleClick != null) {
                onModuleClick.accept(module);
            }
        });

        return label;
    }
}
