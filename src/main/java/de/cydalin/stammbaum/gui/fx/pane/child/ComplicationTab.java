package de.cydalin.stammbaum.gui.fx.pane.child;

import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.data.model.child.ChildMedicalHistory;
import de.cydalin.stammbaum.data.model.child.NeonatalComplication;

import java.util.EnumMap;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

/**
 * Tab for the neonatal period: the complications after birth, one check box each, with a note
 * field that appears once a complication other than "none" is ticked.
 */
public class ComplicationTab extends Tab implements Savable {

	/**
	 * EnumMap iteration makes saving add the complications in enum order.
	 */
	private final Map<NeonatalComplication, CheckBox> complicationBoxes = new EnumMap<>(NeonatalComplication.class);
	private final TextField notesField = new TextField();

	public ComplicationTab(String name) {
		super(name);
		build();
	}

	private void build() {
		setClosable(false);

		GridPane grid = new GridPane();
		grid.setPadding(new Insets(20));
		grid.setHgap(20);
		grid.setVgap(15);

		ColumnConstraints labels = new ColumnConstraints();
		labels.setMinWidth(250);
		labels.setPrefWidth(300);
		ColumnConstraints boxes = new ColumnConstraints();
		boxes.setHgrow(Priority.ALWAYS);
		grid.getColumnConstraints().addAll(labels, boxes);

		Label label = new Label(I18n.translate("label.med.neonatal_findings") + ":");
		GridPane.setValignment(label, VPos.TOP);
		grid.add(label, 0, 0);
		grid.add(ChildDevelopmentWindow.createCheckGroup(NeonatalComplication.values(), complicationBoxes, notesField,
				NeonatalComplication.NO), 1, 0);

		// Boxes are ticked before the note is set: unticking the last complication clears the note.
		ChildMedicalHistory history = DocumentController.getInstance().getSelectedPerson().getChildHistory();
		// Every stored complication needs an entry in complicationBoxes, or get returns null here.
		history.getAbnormalities().forEach(complication -> complicationBoxes.get(complication).setSelected(true));
		notesField.setText(history.getAbnormalitiesInfo().orElse(""));

		ScrollPane scrollPane = new ScrollPane(grid);
		scrollPane.setFitToWidth(true);
		setContent(scrollPane);
	}

	/** Replaces the person's neonatal complications with the ticked ones. */
	@Override
	public void refreshSummary() {
		ChildMedicalHistory history = DocumentController.getInstance().getSelectedPerson().getChildHistory();
		// Cleared and refilled in place, so unticked complications are removed from the person's
		// list.
		history.getAbnormalities().clear();
		complicationBoxes.forEach((complication, box) -> {
			if (box.isSelected()) {
				history.getAbnormalities().add(complication);
			}
		});
		// The note is stored as typed, even when no complication is ticked.
		history.setAbnormalitiesInfo(notesField.getText());
	}
}
