/*
 * Builds a non-closable tab that lays out a child's perinatal birth data in a two-column grid,
 * with labels on the left and controls on the right. A percentile bar sits under each of the
 * length, weight and head-circumference fields. The form is loaded once while the grid is built
 * and is written back when refreshSummary is called. Typing in a measurement field recomputes only
 * that field's bar. Changing the gestational weeks or days recomputes all three bars, because the
 * age in days feeds every lookup.
 */
package de.cydalin.stammbaum.gui.fx.pane.child;

import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.percentile.PercentileResult;
import de.cydalin.stammbaum.controller.percentile.PercentileService;
import de.cydalin.stammbaum.data.model.child.BirthMode;
import de.cydalin.stammbaum.data.model.child.FindingStatus;
import de.cydalin.stammbaum.data.model.child.MeasurementType;
import de.cydalin.stammbaum.data.model.child.PerinatalData;
import de.cydalin.stammbaum.data.model.fbrek.risk.YesNo;
import de.cydalin.stammbaum.gui.fx.form.BaseFormField;

import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class BirthTab extends Tab implements Savable {
    /**
     * Holds the field controls, the choice boxes and the percentile bars keyed by measurement
     * type; build and the percentile methods read all of them from here.
     */
    BirthForm form = new BirthForm();

    /**
     * Next free grid row, shared by build and its helpers: each one puts its label and control on
     * this row and then increments it, so rows appear in the order the helpers are called.
     */
    private int row = 0;

    public BirthTab(String name) {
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
        c1.setMinWidth(250);
        c1.setPrefWidth(300);

        ColumnConstraints c2 = new ColumnConstraints();
        c2.setHgrow(Priority.ALWAYS);

        grid.getColumnConstraints().addAll(c1, c2);

        // Loading happens before any field is added, so the first percentile computation in
        // addMeasurementField works on whatever values load put into the fields.
        this.form.load();

        //region form: Birth, General
        grid.add(new Label(I18n.translate("label.med.birth_mode") + ":"), 0, this.row);
        var birthModeBox = ChildDevelopmentWindow.createChoice(this.form.birthModeBox, BirthMode.values());
        // The label and the choice share one row; only this second add increments the row counter.
        grid.add(birthModeBox, 1, this.row ++);
        //endregion

        //region form: Maturity
        grid.add(new Separator(Orientation.HORIZONTAL), 0, this.row ++, 2, 1);
        addFields(grid, List.of(this.form.gestationalAgeField, this.form.daysField));
        grid.add(new Separator(Orientation.HORIZONTAL), 0, this.row ++, 2, 1);
        //endregion

        //region form: Maturity, percentile graphs
        this.form.gestationalAgeField.getControl().getSelectionModel().selectedItemProperty().addListener((obs, o, n) -> updatePercentiles());
        // Weeks and days together make the age input of every percentile lookup, so a change to
        // either selection recomputes all three bars rather than one.
        this.form.daysField.getControl().getSelectionModel().selectedItemProperty().addListener((obs, o, n) -> updatePercentiles());
        //endregion

        //region form: Body measurements, general
        addMeasurementField(grid, this.form.lengthField, MeasurementType.HEIGHT);
        grid.add(new Separator(Orientation.HORIZONTAL), 0, this.row ++, 2, 1);
        addMeasurementField(grid, this.form.weightField, MeasurementType.WEIGHT);
        grid.add(new Separator(Orientation.HORIZONTAL), 0, this.row ++, 2, 1);
        addMeasurementField(grid, this.form.headCircField, MeasurementType.HEAD_CIRCUMFERENCE);
        grid.add(new Separator(Orientation.HORIZONTAL), 0, this.row ++, 2, 1);
        //endregion

        //region form: Measurements
        addFields(grid, List.of(this.form.apgar1Field, this.form.apgar5Field, this.form.apgar10Field, this.form.phField));
        grid.add(new Separator(Orientation.HORIZONTAL), 0, this.row ++, 2, 1);
        //endregion

        //region form: Birth, Complications
        grid.add(new Label(I18n.translate("label.med.birth_complications") + ":"), 0, this.row);
        // The last two values are passed on to createChoiceWithNotes together with the remarks field.
        // How they are used is decided there.
        var yesNoBox = ChildDevelopmentWindow.createChoiceWithNotes(this.form.yesNoBox, YesNo.values(), this.form.remarksField, YesNo.NA, YesNo.NO);
        grid.add(yesNoBox, 1, this.row ++);
        //endregion

        //region form: Newborn screening
        grid.add(new Label(I18n.translate("label.med.newborn_screening") + ":"), 0, this.row);
        var findingBox = ChildDevelopmentWindow.createChoiceWithNotes(this.form.findingStatusBox, FindingStatus.values(), this.form.commentField, FindingStatus.NO, FindingStatus.NORMAL);
        grid.add(findingBox, 1, this.row ++);
        //endregion

        ScrollPane scrollPane = new ScrollPane(grid);
        // Fitting to width stretches the grid to the scroll pane so the growing second column
        // fills it; only vertical overflow scrolls.
        scrollPane.setFitToWidth(true);
        this.setContent(scrollPane);
    }

    /**
     * Reads each measurement field's current value and recomputes its bar; if getValue yields
     * null, String.valueOf gives the text "null", which fails to parse and leaves that bar dimmed.
     */
    private void updatePercentiles() {
        updatePercentile(MeasurementType.HEIGHT, String.valueOf(this.form.lengthField.getValue()), this.form.percentileBars.get(MeasurementType.HEIGHT));
        updatePercentile(MeasurementType.WEIGHT, String.valueOf(this.form.weightField.getValue()), this.form.percentileBars.get(MeasurementType.WEIGHT));
        updatePercentile(MeasurementType.HEAD_CIRCUMFERENCE, String.valueOf(this.form.headCircField.getValue()), this.form.percentileBars.get(MeasurementType.HEAD_CIRCUMFERENCE));
    }

    /**
     * Each field gets a Text label in column 0 and its control in column 1, one row per field, in
     * list order.
     */
    private void addFields(GridPane grid, List<BaseFormField<PerinatalData, ?>> fieldList) {
        fieldList.forEach(field -> {
            grid.add(new Text(field.getLabel()), 0, this.row);
            grid.add(field.getControl(), 1, this.row ++);
        });
    }

    /**
     * The text listener recomputes the bar with the new text on every edit, and the call at the
     * end sets the bar's initial state from the current text; the casts require the field's
     * control to be a TextField.
     */
    private void addMeasurementField(GridPane grid, BaseFormField<PerinatalData, ?> field, MeasurementType type) {
        var percentileBar = this.form.percentileBars.get(type);
        ((TextField)field.getControl()).textProperty().addListener((obs, o, n) -> updatePercentile(type, n, percentileBar));

        grid.add(new Label(field.getLabel()), 0, this.row);
        VBox vBox = new VBox(2, field.getControl(), percentileBar);
        grid.add(vBox, 1, this.row ++);
        updatePercentile(type, ((TextField)field.getControl()).getText(), percentileBar);
    }

    /**
     * If no birth percentile service is available, the bar is hidden and unmanaged so it takes no
     * layout space; otherwise the value is parsed, the age in days is derived and the percentile
     * and z-score are looked up.
     */
    private void updatePercentile(MeasurementType type, String valueText, PercentileBar percentileBar) {
        PercentileService table = PercentileService.getBirthService();

        percentileBar.setVisible(table != null);
        percentileBar.setManaged(table != null);

        if(table == null) return;

        try {
            // Empty or non-numeric text throws NumberFormatException here and ends in the catch
            // branch, which dims the bar.
            double value = Double.parseDouble(valueText);
            int outputPeriod = 0;
            if(this.form.gestationalAgeField.getSelectedIndex() != - 1) {
                // Age in days is week index times 7 plus day index, e.g. week index 39 and day
                // index 3 give 39*7+3 = 276; with no week selected the age stays 0 and any day
                // selection is ignored.
                outputPeriod = this.form.gestationalAgeField.getSelectedIndex() * 7 + (this.form.daysField.getSelectedIndex() == -1 ? 0 : this.form.daysField.getSelectedIndex());
            }

            // The gender of the person currently selected in DocumentController is used; any
            // exception from resolving that person or from the lookup falls into the catch below.
            PercentileResult result = table.percentileFor(DocumentController.getInstance().getSelectedPerson().getGender(), type, outputPeriod, value);

            double z = result.zScore();
            double p = result.percentile();

            // A NaN percentile or a value of exactly 0 counts as no result and gets the same
            // dimmed -1, -1 state as a parse failure.
            if (!Double.isNaN(p) && value != 0) {
                percentileBar.setValues(p, z);
                percentileBar.setOpacity(1.0);
            } else {
                percentileBar.setValues(-1, -1);
                percentileBar.setOpacity(0.5);
            }
        } catch (Exception e) {
            percentileBar.setValues(-1, -1);
            percentileBar.setOpacity(0.5);
        }
    }

    @Override
    public void refreshSummary() {
        // Only writes the form's values back; nothing else is refreshed here.
        this.form.save();
    }
}
