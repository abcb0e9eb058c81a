/*
 * A form row for one physical measurement: a label, the input control and a percentile readout.
 * refresh looks up a percentile and z-score from PercentileService. It uses the entered value, the
 * measurement type, the selected person's gender and their age in days at measurementDate.
 * setOnChange reruns refresh on every edit, while load and save pass the examination through to
 * the form field.
 */
package de.cydalin.stammbaum.gui.fx.pane.child;

import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.controller.percentile.PercentileService;
import de.cydalin.stammbaum.data.model.child.MeasurementType;
import de.cydalin.stammbaum.data.model.child.PhysicalExamination;
import de.cydalin.stammbaum.gui.fx.form.FormField;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

public class MeasurementPane {
    private final FormField<PhysicalExamination> field;
    private final HBox row;
    private final MeasurementType type;
    private final LocalDate measurementDate;

    /**
     * Field initialisers run before the constructor body, so the constructor's refresh call can
     * already write to this label.
     */
    Label percentileLabel = new Label();

    public MeasurementPane(MeasurementType type, LocalDate measurementDate, FormField<PhysicalExamination> field) {
        var label = new Label(field.getLabel());
        this.field = field;
        this.measurementDate = measurementDate;
        label.setMinWidth(Region.USE_PREF_SIZE);
        this.type = type;
        HBox.setHgrow(this.field.getControl(), Priority.ALWAYS);
        this.field.getControl().setMaxWidth(Double.MAX_VALUE);
        refresh();

        this.row = new HBox(10, label, this.field.getControl(), percentileLabel);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setMaxWidth(Double.MAX_VALUE);
    }

    public void refresh() {
        // Cleared first, so any early return below leaves no stale value; a missing birth date
        // also leaves it empty.
        percentileLabel.setText("");

        var table = PercentileService.getReferenceService();
        var now = DocumentController.getInstance().getSelectedPerson().getBirthDate();
        if (table == null) {
            return;
        }

        now.ifPresent(it -> {
            // Days from birth to the measurement date, e.g. 60 for a measurement 60 days after
            // birth. The value is negative if the measurement predates birth, and toIntExact
            // throws on int overflow.
            var ageDays = Math.toIntExact(ChronoUnit.DAYS.between(it, measurementDate));
            double value;
            try {
                value = field.getValue();
            } catch (IllegalArgumentException invalid) {
                // The field itself shows why the entry is refused; there is no percentile for it.
                return;
            }
            var percentile = table.percentileFor(DocumentController.getInstance().getSelectedPerson().getGender(), type, ageDays, value);
            var z = percentile.zScore();
            var p = percentile.percentile();

            // A NaN or negative percentile leaves the label empty.
            if (Double.isNaN(p) || p < 0) {
                return;
            }

            // Formats with the default locale, e.g. p 50.0 and z 0 print as "P. 50.0 | z. +0.00";
            // %+ always shows the sign of z.
            percentileLabel.setText(String.format("P. %.1f | z. %+.2f", p, z));
        });
    }

    public void load(PhysicalExamination pe) {
        field.load(pe);
    }

    public void save(PhysicalExamination pe) {
        field.save(pe);
    }

    public String getValueText() {
        return field.getControl().getText();
    }

    public void setOnChange(Runnable listener) {
        // Each call adds one more listener. The caller's listener runs before the percentile is
        // recomputed.
        field.getControl().textProperty().addListener((obs, old, val) -> {
            listener.run();

            refresh();
        });
    }

    public HBox getNode() {
        return row;
    }
}
