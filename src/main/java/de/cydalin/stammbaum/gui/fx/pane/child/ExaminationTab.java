/*
 * Builds a non-closable tab for a child's physical examination. It has three areas: an accordion
 * of finding sections across the top, dated body-measurement sets on the lower left, and one tab
 * per measurement type on the lower right. The finding boxes, date combo box and content box
 * belong to this tab's GrowthPane instance. The measurement sets by date and the panes by type
 * come from static maps on GrowthPane, which this tab reads and changes directly. Data is loaded
 * from the selected person's physical examination record during building and saved back into that
 * record in refreshSummary.
 */
package de.cydalin.stammbaum.gui.fx.pane.child;

import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.data.model.child.MeasurementType;
import de.cydalin.stammbaum.gui.fx.MainWindow;
import de.cydalin.stammbaum.gui.fx.controls.DialogSupport;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Accordion;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class ExaminationTab extends Tab implements Savable {
    /**
     * Supplies the finding boxes, dateBox and contentBox placed into the layout; measurement sets
     * are reached through GrowthPane's static maps, not through this instance.
     */
    private GrowthPane data = new GrowthPane();

    public ExaminationTab(String name) {
        super(name);
        this.build();
    }

    private void build() {
        this.setClosable(false);

        GridPane grid = new GridPane();
        grid.setPadding(new Insets(20));
        grid.setHgap(20);
        grid.setVgap(15);

        ColumnConstraints c1 = new ColumnConstraints();
        c1.setMinWidth(300);
        c1.setPrefWidth(400);

        // No constraints are set on the middle column, so it sizes to its content; in row 2 it
        // stays empty because the measurement boxes sit in columns 0 and 2.
        ColumnConstraints c2 = new ColumnConstraints();

        ColumnConstraints c3 = new ColumnConstraints();
        c3.setHgrow(Priority.ALWAYS);

        grid.getColumnConstraints().addAll(c1, c2, c3);

        // Loading runs before any node is placed or the date box is inspected, so the emptiness
        // check and the initial selection below run on loaded state.
        this.data.loadChild(DocumentController.getInstance().getSelectedPerson().getChildHistory().getPhysicalExaminationRecord());

        //region findings
        grid.add(new Accordion(
                createSection("label.head",
                        this.data.head.hairline,
                        this.data.head.eyebrows,
                        this.data.head.palpebralFissures,
                        this.data.head.interpupillaryDistance,
                        this.data.head.nasalBridge,
                        this.data.head.nares,
                        this.data.head.philtrum,
                        this.data.head.vermilionBorder,
                        this.data.head.tongue,
                        this.data.head.bifidUvula,
                        this.data.head.palate,
                        this.data.head.dentalStatus,
                        this.data.head.retrognathia,
                        this.data.head.ears,
                        this.data.head.neckPterygium
                        ),
                createSection("label.skin",
                        this.data.skin.pigmentation
                        ),
                createSection("label.trunk",
                        this.data.trunk.intermammary,
                        this.data.trunk.thorax,
                        this.data.trunk.spine,
                        this.data.trunk.genitalia,
                        this.data.trunk.sacral
                        ),
                createSection("label.hands",
                        this.data.hands.palmarCreases,
                        this.data.hands.fingerNail,
                        this.data.hands.clinodactyly
                        ),
                createSection("label.feet",
                        this.data.feet.plantarCreases,
                        this.data.feet.deformities
                        ),
                createSection("label.joints",
                        this.data.joints.mobility
                        ),
                createSection("label.organs",
                        this.data.organs.heart,
                        this.data.organs.lungs,
                        this.data.organs.gastrointestinalTract,
                        this.data.organs.brain,
                        this.data.organs.urogenitalTract
                        )
        ), 0, 0, 3, 1);
        //endregion

        grid.add(new Separator(Orientation.HORIZONTAL), 0, 1, 3, 1);

        // body examinations
        VBox vBox = new VBox(15);
        grid.add(vBox, 0, 2);

        vBox.getChildren().add(createHeading("label.body"));

        // The date box stays disabled while no dates exist; adding a date enables it, and deleting
        // the last one disables it again.
        this.data.dateBox.setDisable(GrowthPane.measurementsByDate.isEmpty());

        HBox hBox = new HBox(10);
        hBox.setAlignment(Pos.CENTER_LEFT);

        this.data.dateBox.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(this.data.dateBox, Priority.ALWAYS);
        Button addButton = new Button(I18n.translate("action.bio.add_examination"));
        Button deleteButton = new Button(I18n.translate("action.bio.remove_examination"));

        // A cancelled dialog returns null and nothing changes. A new date gets an empty
        // MeasurementSet, the items are rebuilt, and selecting the date fires the value listener
        // that shows its panes. An existing date only shows an information message, so its set is
        // never replaced.
        addButton.setOnAction(e -> {
            LocalDate date = askDate();
            if (date == null) return;

            if (!GrowthPane.measurementsByDate.containsKey(date)) {
                GrowthPane.MeasurementSet set = new GrowthPane.MeasurementSet(date);
                GrowthPane.measurementsByDate.put(date, set);

                // Rebuilding the items before setting the value places the new date at its sorted
                // position in the list.
                refreshDateBox(this.data.dateBox, GrowthPane.measurementsByDate);
                this.data.dateBox.setValue(date);
                this.data.dateBox.setDisable(false);
            } else {
                DialogSupport.showTextAlertOnMainWindow(null, null, I18n.translate("msg.warn.date_exists"), Alert.AlertType.INFORMATION);
            }
        });

        // After confirmation the set is removed from the static map and the items are rebuilt.
        // Because the list is sorted ascending, getLast selects the newest remaining date.
        deleteButton.setOnAction(e -> {
            LocalDate selected = this.data.dateBox.getValue();
            if (selected == null) return;

            if (confirmDelete(selected)) {
                GrowthPane.measurementsByDate.remove(selected);
                refreshDateBox(this.data.dateBox, GrowthPane.measurementsByDate);

                if (!this.data.dateBox.getItems().isEmpty()) {
                    this.data.dateBox.setValue(this.data.dateBox.getItems().getLast());
                } else {
                    // The combo box value is not changed in this branch, so the value listener
                    // does not fire and the removed set's panes must be cleared by hand.
                    this.data.contentBox.getChildren().clear();
                    this.data.dateBox.setDisable(true);
                }
            }
        });

        hBox.getChildren().addAll(this.data.dateBox, addButton, deleteButton);

        vBox.getChildren().add(hBox);
        vBox.getChildren().add(this.data.contentBox);

        // Clearing first ensures only one date's panes are shown; a value that is null or has no
        // set leaves the content box empty.
        this.data.dateBox.valueProperty().addListener((obs, oldVal, newVal) -> {
            this.data.contentBox.getChildren().clear();
            if (newVal != null && GrowthPane.measurementsByDate.containsKey(newVal)) {
                GrowthPane.MeasurementSet selected = GrowthPane.measurementsByDate.get(newVal);
                this.data.contentBox.getChildren().addAll(
                        selected.heightPane.getNode(),
                        selected.weightPane.getNode(),
                        selected.headPane.getNode()
                );
            }
        });

        // The listener reacts only to later changes, so the set for the value selected at build
        // time is shown here; if there is none, the content box stays empty.
        GrowthPane.MeasurementSet selected = GrowthPane.measurementsByDate.get(this.data.dateBox.getValue());

        if (selected != null) {
            this.data.contentBox.getChildren().addAll(
                    selected.heightPane.getNode(),
                    selected.weightPane.getNode(),
                    selected.headPane.getNode()
            );

            selected.heightPane.refresh();
            selected.weightPane.refresh();
            selected.headPane.refresh();
        }

        // one tab per measurement type
        VBox vBox2 = new VBox(15);
        grid.add(vBox2, 2, 2);
        // One tab per MeasurementType in enum order, each showing GrowthPane's pane for that type
        // from panesByType; a type without an entry gets a tab with no content.
        TabPane tabPane = new TabPane(
                Arrays.stream(MeasurementType.values()).map(t -> new Tab(I18n.translateEnumConstant(t), GrowthPane.panesByType.get(t))).toArray(Tab[]::new)
        );
        vBox2.getChildren().add(tabPane);
        vBox2.setAlignment(Pos.CENTER);

        ScrollPane scrollPane = new ScrollPane(grid);
        scrollPane.setFitToWidth(true);
        setContent(scrollPane);
    }

    /**
     * Stacks each finding box's node in argument order inside a titled pane whose title is the
     * translated label key.
     */
    private static TitledPane createSection(String labelKey, FindingBox... boxes) {
        VBox vBox = new VBox(10);
        vBox.setPadding(new Insets(10, 0, 5, 10));
        for (FindingBox box : boxes) {
            vBox.getChildren().add(box.getNode());
        }

        TitledPane titledPane = new TitledPane();
        titledPane.setText(I18n.translate(labelKey));
        titledPane.setContent(vBox);

        return titledPane;
    }

    private static Label createHeading(String key) {
        Label label = new Label(I18n.translate(key));
        label.setStyle("-fx-font-weight: bold;");
        return label;
    }

    @Override
    public void refreshSummary() {
        // The selected person is looked up again at save time, so the record written is that of
        // whoever is selected when this runs.
        this.data.saveChild(DocumentController.getInstance().getSelectedPerson().getChildHistory().getPhysicalExaminationRecord());
    }

    /**
     * Shows a modal dialog with a date picker preset to today; OK returns the picked date, while
     * cancel or closing the dialog yields null through the result converter and orElse.
     */
    private LocalDate askDate() {
        Dialog<LocalDate> dialog = new Dialog<>();

        dialog.setTitle(I18n.translate("action.date.add"));
        dialog.setHeaderText(I18n.translate("msg.prompt.select_date"));
        dialog.initOwner(MainWindow.mainStage);

        // Casting the dialog's window to Stage gives access to its icon list so the application
        // logo is shown.
        Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
        stage.getIcons().add(MainWindow.logo);

        ButtonType okButtonType = new ButtonType(I18n.translate("action.ok"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(okButtonType, ButtonType.CANCEL);

        DatePicker datePicker = new DatePicker(LocalDate.now());
        dialog.getDialogPane().setContent(new VBox(datePicker));

        dialog.setResultConverter(button -> {
            if (button == okButtonType) {
                return datePicker.getValue();
            }
            return null;
        });

        return dialog.showAndWait().orElse(null);
    }

    /**
     * Returns true only when the OK button closes the alert; cancel or closing the window returns
     * false.
     */
    private boolean confirmDelete(LocalDate date) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(I18n.translate("action.delete"));
        alert.setHeaderText(I18n.translate("msg.confirm.delete_date"));
        alert.setContentText(date.toString());
        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.getIcons().add(MainWindow.logo);
        alert.initOwner(MainWindow.mainStage);
        return alert.showAndWait().filter(b -> b == ButtonType.OK).isPresent();
    }

    private void refreshDateBox(ComboBox<LocalDate> dateBox, Map<LocalDate, ?> map) {
        // Only the map's keys are used, sorted ascending in natural LocalDate order; setAll
        // replaces every previous item.
        var dates = map.keySet().stream().sorted().toList();
        dateBox.getItems().setAll(dates);
    }
}
