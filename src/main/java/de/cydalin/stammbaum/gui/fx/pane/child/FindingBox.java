/*
 * One row pairing a translated checkbox with a details field that is shown, laid out and kept only
 * while the box is checked. setFinding and getFinding convert between that row and a nullable
 * string.
 */
package de.cydalin.stammbaum.gui.fx.pane.child;

import static de.cydalin.stammbaum.controller.I18n.translate;

import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

public class FindingBox {
    private final CheckBox checkBox;
    private final TextField detailsField;
    private final HBox row;

    public FindingBox(String labelText) {
        this.checkBox = new CheckBox(translate(labelText));
        // The checkbox keeps its preferred width and clips its text rather than shrinking when
        // space runs short.
        checkBox.setMinWidth(Region.USE_PREF_SIZE);
        checkBox.setTextOverrun(OverrunStyle.CLIP);
        this.detailsField = new TextField();
        detailsField.setPromptText(translate("label.common.details_prompt"));
        HBox.setHgrow(detailsField, Priority.ALWAYS);
        detailsField.setMaxWidth(Double.MAX_VALUE);

        detailsField.visibleProperty().bind(checkBox.selectedProperty());
        detailsField.managedProperty().bind(checkBox.selectedProperty());

        // Unchecking discards typed details, so checking the box again starts with an empty field.
        checkBox.selectedProperty().addListener((obs, old, val) -> {
            if (!val) detailsField.clear();
        });

        this.row = new HBox(10, checkBox, detailsField);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setMinHeight(25);
        row.setMaxWidth(Double.MAX_VALUE);
    }

    public void setFinding(String details) {
        // Null or blank means no finding. The explicit clear covers a box that is already
        // unchecked, where the listener would not fire.
        if (details != null && !details.isBlank()) {
            checkBox.setSelected(true);
            detailsField.setText(details);
        } else {
            checkBox.setSelected(false);
            detailsField.clear();
        }
    }

    public String getFinding() {
        // An unchecked row yields null. A checked row with no text yields an empty string, which
        // setFinding would load back as unchecked.
        return checkBox.isSelected() ? detailsField.getText() : null;
    }

    public HBox getNode() {
        return row;
    }
}
