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

    Label percentileLabel = new Label();

    public MeasurementPane(MeasurementType type, LocalDate measurementDate, FormField<PhysicalExamination> field) {
        var label = new Label(field.getLabel());
        this.field = field;
        this.measurementDate = measurementDate;
        label.setMinWidth(Region.USE_PREF_SIZE);
        this.type = type;
        HBox.setHgrow(this.field.getTextField(), Priority.ALWAYS);
        this.field.getTextField().setMaxWidth(Double.MAX_VALUE);
        updatePercentile();

        this.row = new HBox(10, label, this.field.getTextField(), percentileLabel);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setMaxWidth(Double.MAX_VALUE);
    }

    public void updatePercentile() {
        percentileLabel.setText("");

        var table = PercentileService.getActiveTable();
        // Without a percentile table or a birth date the label stays empty.
        var now = DocumentController.getInstance().getSelectedPerson().getBirth().getDate();
        if (table == null) {
            return;
        }

        now.ifPresent(it -> {
            // Age in days from birth to the measurement date; toIntExact throws if the span does
            // not fit in an int.
            var ageDays = Math.toIntExact(ChronoUnit.DAYS.between(it, measurementDate));
            var percentile = table.lookup(DocumentController.getInstance().getSelectedPerson().getSex(), type, ageDays, field.getValue());
            var z = percentile.getZScore();
            var p = percentile.getPercentile();

            // A NaN or negative percentile counts as no result, so the label stays blank.
            if (Double.isNaN(p) || p < 0) {
                return;
            }

            // For example, p 50.0 and z 0.0 show as "P. 50.0 | z. +0.00"; the sign is always
            // printed.
            percentileLabel.setText(String.format("P. %.1f | z. %+.2f", p, z));
        });
    }

    public void load(PhysicalExamination pe) {
        field.load(pe);
    }

    public void save(PhysicalExamination pe) {
        field.save(pe);
    }

    public String getText() {
        return field.getTextField().getText();
    }

    public void addChangeListener(Runnable listener) {
        field.getTextField().textProperty().addListener((obs, old, val) -> {
            listener.run();

            updatePercentile();
        });
    }

    public HBox getRow() {
        return row;
    }
}
