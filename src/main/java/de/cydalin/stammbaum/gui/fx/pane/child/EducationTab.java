/*
 * Shows and edits the selected person's later-development answers in a two-column grid inside a
 * scroll pane: preschool, school type, highest degree, degree of disability and free notes. The
 * constructor builds the controls and fills them once from the person selected at that moment.
 * refreshSummary, the Savable hook, copies the current control values into the person selected
 * when it is called.
 */
package de.cydalin.stammbaum.gui.fx.pane.child;

import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.data.model.child.ChildMedicalHistory;
import de.cydalin.stammbaum.data.model.child.EducationalQualification;
import de.cydalin.stammbaum.data.model.child.PreschoolSetting;
import de.cydalin.stammbaum.data.model.child.SchoolPlacement;

import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

/**
 * Tab for the other development questions: preschool, school, highest degree, degree of
 * disability and further notes.
 */
public class EducationTab extends Tab implements Savable {

	/**
	 * The three combo boxes hold enum values of the child history; their choice nodes come from
	 * ChildDevelopmentWindow.createChoice.
	 */
	private final ComboBox<PreschoolSetting> preschoolBox = new ComboBox<>();
	private final ComboBox<SchoolPlacement> schoolBox = new ComboBox<>();
	private final ComboBox<EducationalQualification> degreeBox = new ComboBox<>();
	/**
	 * The degree of disability is free text and is stored as entered.
	 */
	private final TextField disabilityField = new TextField();
	private final TextArea notesArea = new TextArea();

	public EducationTab(String name) {
		super(name);
		// Building here means the controls read the model as soon as the tab exists, not when it
		// is first shown.
		build();
	}

	private void build() {
		setClosable(false);

		GridPane grid = new GridPane();
		grid.setPadding(new Insets(20));
		grid.setHgap(20);
		grid.setVgap(15);

		// The label column is at least 250 wide and prefers 300; the control column takes all
		// extra width.
		ColumnConstraints labels = new ColumnConstraints();
		labels.setMinWidth(250);
		labels.setPrefWidth(300);
		ColumnConstraints boxes = new ColumnConstraints();
		boxes.setHgrow(Priority.ALWAYS);
		grid.getColumnConstraints().addAll(labels, boxes);

		// Each label and its control share one row, because row is only advanced after the control
		// is added.
		int row = 0;
		grid.add(new Label(I18n.translate("label.dev.preschool") + ":"), 0, row);
		grid.add(ChildDevelopmentWindow.createChoice(preschoolBox, PreschoolSetting.values()), 1, row++);
		grid.add(new Label(I18n.translate("label.dev.school_type") + ":"), 0, row);
		grid.add(ChildDevelopmentWindow.createChoice(schoolBox, SchoolPlacement.values()), 1, row++);
		grid.add(new Label(I18n.translate("label.person.education") + ":"), 0, row);
		grid.add(ChildDevelopmentWindow.createChoice(degreeBox, EducationalQualification.values()), 1, row++);
		grid.add(new Label(I18n.translate("label.med.disability_degree") + ":"), 0, row);
		grid.add(disabilityField, 1, row++);
		Label notesLabel = new Label(I18n.translate("label.common.additional_notes") + ":");
		// Top-aligned so the label sits at the first line of the four-line notes area instead of
		// its middle.
		GridPane.setValignment(notesLabel, VPos.TOP);
		notesArea.setPrefRowCount(4);
		notesArea.setWrapText(true);
		grid.add(notesLabel, 0, row);
		grid.add(notesArea, 1, row++);

		// Absent optional texts show as empty fields.
		ChildMedicalHistory history = DocumentController.getInstance().getSelectedPerson().getChildHistory();
		preschoolBox.setValue(history.getPreschoolAttended());
		schoolBox.setValue(history.getSchoolType());
		degreeBox.setValue(history.getHighestDegree());
		disabilityField.setText(history.getDisabilityDegree().orElse(""));
		notesArea.setText(history.getAdditionalNotes().orElse(""));

		ScrollPane scrollPane = new ScrollPane(grid);
		scrollPane.setFitToWidth(true);
		setContent(scrollPane);
	}

	@Override
	public void refreshSummary() {
		ChildMedicalHistory history = DocumentController.getInstance().getSelectedPerson().getChildHistory();
		history.setPreschoolAttended(preschoolBox.getValue());
		history.setSchoolType(schoolBox.getValue());
		history.setHighestDegree(degreeBox.getValue());
		history.setDisabilityDegree(disabilityField.getText());
		history.setAdditionalNotes(notesArea.getText());
	}
}
