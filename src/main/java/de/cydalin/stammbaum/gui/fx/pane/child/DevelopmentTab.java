/*
 * Builds a scrollable two-column grid from a DevelopmentMilestonesForm: a header row, one label
 * and combo per development milestone, and a comment area. The form is loaded once during
 * construction. refreshSummary saves it back into the child history of whichever person is
 * selected when it is called.
 */
package de.cydalin.stammbaum.gui.fx.pane.child;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.data.model.child.ChildMedicalHistory;
import de.cydalin.stammbaum.data.model.child.DevelopmentMilestones;
import de.cydalin.stammbaum.gui.fx.form.ComboFormField;

import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

public class DevelopmentTab extends Tab implements Savable {

	/**
	 * Owns the controls shown in the grid; this tab only places them and triggers load and save.
	 */
	DevelopmentMilestonesForm milestones = new DevelopmentMilestonesForm();

	public DevelopmentTab(String name) {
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
		// Must run before the loop below, since milestoneForms stays empty until load creates the
		// combos.
		milestones.load();

		int row = 0;
		Label milestoneHeader = new Label(I18n.translate("label.dev.milestone"));
		milestoneHeader.setStyle("-fx-font-weight: bold;");
		Label ageHeader = new Label(I18n.translate("label.dev.age_attained"));
		ageHeader.setStyle("-fx-font-weight: bold;");
		grid.add(milestoneHeader, 0, row);
		grid.add(ageHeader, 1, row++);

		// Rows follow enum declaration order, not the HashMap's iteration order. Row 0 holds the
		// headers, so for N milestones the first lands in row 1 and the comment in row N+1.
		for (DevelopmentMilestones milestone : DevelopmentMilestones.values()) {
			ComboFormField<ChildMedicalHistory> field = milestones.milestoneForms.get(milestone);
			grid.add(new Label(field.getLabel() + ":"), 0, row);
			grid.add(field.getControl(), 1, row++);
		}

		Label commentLabel = new Label(I18n.translate("label.common.comment") + ":");
		GridPane.setValignment(commentLabel, VPos.TOP);
		milestones.commentArea.setPrefRowCount(4);
		milestones.commentArea.setWrapText(true);
		grid.add(commentLabel, 0, row);
		grid.add(milestones.commentArea, 1, row++);

		ScrollPane scrollPane = new ScrollPane(grid);
		scrollPane.setFitToWidth(true);
		setContent(scrollPane);
	}

	@Override
	public void refreshSummary() {
		milestones.save();
	}

}
