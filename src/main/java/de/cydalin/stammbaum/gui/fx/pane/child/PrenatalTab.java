/*
 * Lays out the prenatal section as a scrollable grid, with labels in column 0 and the matching
 * PrenatalPane controls in column 1. Separators between groups span both columns. The controls are
 * built with ChildDevelopmentWindow helpers from the form's fields after the form has been loaded.
 * refreshSummary hands off to the form's save.
 */
package de.cydalin.stammbaum.gui.fx.pane.child;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.data.model.child.Complications;
import de.cydalin.stammbaum.data.model.child.FindingStatus;
import de.cydalin.stammbaum.data.model.child.ModeOfConception;
import de.cydalin.stammbaum.data.model.child.Teratogen;
import de.cydalin.stammbaum.data.model.fbrek.risk.YesNo;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

public class PrenatalTab extends Tab implements Savable {

	/**
	 * Holds the prenatal controls and their load and save logic; this tab only arranges them.
	 */
	PrenatalPane form = new PrenatalPane();

	public PrenatalTab(String name) {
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
		form.load();

		// This label counter and the control counter below must reach the same rows. Each bare
		// increment skips a row that column 1 fills with a full-width separator or an unlabelled
		// field.
		int left = 0;
		grid.add(new Label(I18n.translate("label.family.consanguinity_alt") + ":"), 0, left++);
		grid.add(new Label(I18n.translate("label.repro.miscarriages") + ":"), 0, left++);
		grid.add(new Label(I18n.translate("label.med.conception_mode") + ":"), 0, left++);
		grid.add(new Label(I18n.translate("label.med.folic_acid") + ":"), 0, left++);
		// Row 4 is the first separator, so the teratogen label lands in row 5 beside its check
		// group.
		left++;
		grid.add(new Label(I18n.translate("label.med.teratogens") + ":"), 0, left++);
		left++;
		grid.add(new Label(I18n.translate("label.med.ultrasound_findings") + ":"), 0, left++);
		left++;
		grid.add(new Label(I18n.translate("label.med.first_trimester") + ":"), 0, left++);
		grid.add(new Label(I18n.translate("label.med.nipt") + ":"), 0, left++);
		grid.add(new Label(I18n.translate("label.med.chorionic_villus") + ":"), 0, left++);
		grid.add(new Label(I18n.translate("label.med.amniocentesis") + ":"), 0, left++);
		// Row 13 holds additionalInfo without a label and row 14 a separator, hence two skips; the
		// complications label lands in row 15.
		left++;
		left++;
		grid.add(new Label(I18n.translate("label.med.pregnancy_complications") + ":"), 0, left++);
		// Matches the closing separator in row 16.
		left++;

		// Rows mirror the labels: 0 consanguinity, 1 miscarriages, 2 conception mode, 3 folic
		// acid, 5 teratogens, 7 ultrasound findings, 9 to 12 the four test statuses, 15
		// complications.
		int right = 0;
		grid.add(ChildDevelopmentWindow.createChoice(form.yesNoFirst, YesNo.values()), 1, right++);
		grid.add(ChildDevelopmentWindow.createChoice(form.yesNoSecond, YesNo.values()), 1, right++);
		grid.add(ChildDevelopmentWindow.createChoice(form.conception, ModeOfConception.values()), 1, right++);
		grid.add(ChildDevelopmentWindow.createChoice(form.yesNoThird, YesNo.values()), 1, right++);
		// Spans columns 0 and 1 of row 4, which is why the label column skipped that row.
		grid.add(new Separator(Orientation.HORIZONTAL), 0, right++, 2, 1);
		grid.add(
				ChildDevelopmentWindow.createCheckGroup(Teratogen.values(), form.teratogenBoxes, form.teratogenNotes,
						new Teratogen[] { Teratogen.NO }),
				1, right++);
		grid.add(new Separator(Orientation.HORIZONTAL), 0, right++, 2, 1);
		grid.add(ChildDevelopmentWindow.createChoiceWithNotes(form.yesNoFourth, YesNo.values(), form.findingNotes,
				new YesNo[] { YesNo.NO, YesNo.NA }), 1, right++);
		grid.add(new Separator(Orientation.HORIZONTAL), 0, right++, 2, 1);
		grid.add(ChildDevelopmentWindow.createChoice(form.etsStatus, FindingStatus.values()), 1, right++);
		grid.add(ChildDevelopmentWindow.createChoice(form.niptStatus, FindingStatus.values()), 1, right++);
		grid.add(ChildDevelopmentWindow.createChoice(form.cvsStatus, FindingStatus.values()), 1, right++);
		grid.add(ChildDevelopmentWindow.createChoice(form.acStatus, FindingStatus.values()), 1, right++);
		// Row 13, directly under amniocentesis, with nothing in column 0.
		grid.add(form.additionalInfo, 1, right++);
		grid.add(new Separator(Orientation.HORIZONTAL), 0, right++, 2, 1);
		grid.add(
				ChildDevelopmentWindow.createCheckGroup(Complications.values(), form.complicationBoxes,
						form.complicationNotes, new Complications[] { Complications.NO }),
				1, right++);
		grid.add(new Separator(Orientation.HORIZONTAL), 0, right++, 2, 1);

		ScrollPane scrollPane = new ScrollPane(grid);
		scrollPane.setFitToWidth(true);
		setContent(scrollPane);
	}

	@Override
	public void refreshSummary() {
		form.save();
	}

}
