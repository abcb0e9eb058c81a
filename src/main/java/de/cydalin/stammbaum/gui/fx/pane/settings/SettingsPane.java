package de.cydalin.stammbaum.gui.fx.pane.settings;

import de.cydalin.stammbaum.controller.I18n;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Settings page with the groups for automatic detection, other settings and favourites.
 */
public class SettingsPane extends VBox {
	private final SettingsControls model;
	/**
	 * Currently unused by the group builders.
	 */
	private final double groupWidth = 250.0;

	/**
	 * Creates the settings pane.
	 */
	public SettingsPane(final SettingsControls settingsControls) {
		super();
		this.model = settingsControls;
		setSpacing(25);
		setPadding(new Insets(25));
		this.buildGroups();
	}

	/* methods */

	/** Constructs all "grouped" top-level components. */
	private void buildGroups() {
		// the settings are divided into three groups:
		this.addGroup("label.einstellungen.gruppe.automatik", this.buildAutomaticGroup()); //$NON-NLS-1$
		this.addGroup("label.einstellungen.gruppe.sonstige", this.buildOtherGroup()); //$NON-NLS-1$
		this.addGroup("label.einstellungen.gruppe.favoriten", this.buildFavoriteGroup()); //$NON-NLS-1$
	}

	/**
	 * Helper method to create a consistent UX.
	 *
	 * @param titleKey    the translation key of the group title
	 * @param groupContent The 'visual' content to be grouped
	 */
	private void addGroup(final String titleKey, final Node groupContent) {
		final Label label = new Label(I18n.translate(titleKey));
		label.setStyle("-fx-font-weight: bold; -fx-text-fill: #2c3e50; -fx-font-size: 14px;");
		final Separator separator = new Separator();
		final VBox groupBox = new VBox(10, label, separator, groupContent);
		this.getChildren().add(groupBox);
	}

	/**
	 * Creates the automatic detection group: checkbox, hint, gradient combo and one combo per
	 * rotation, enabled only while the checkbox is selected.
	 */
	private Node buildAutomaticGroup() {
		final VBox autoContainer = new VBox(15);
		// The checkbox comes from the shared controls model, so the style and action set here
		// apply wherever that control appears.
		final CheckBox enableAutoCheck = this.model.autoPatternCheck;
		enableAutoCheck.setStyle("-fx-font-weight: bold;");
		enableAutoCheck.setOnAction(
				e -> onAutoToggle());
		final Label hint = new Label(I18n.translate("help.fbrek.auto_detection_hint"));
		hint.setWrapText(true);
		hint.setMaxWidth(500);
		hint.setStyle("-fx-font-style: italic; -fx-text-fill: #7f8c8d; -fx-font-size: 11px;");
		final GridPane poseGrid = new GridPane();
		poseGrid.setHgap(15);
		poseGrid.setVgap(10);
		final ColumnConstraints column1 = new ColumnConstraints(40);
		column1.setHalignment(HPos.CENTER);
		final ColumnConstraints column2 = new ColumnConstraints();
		column2.setHgrow(Priority.ALWAYS);
		poseGrid.getColumnConstraints().addAll(column1, column2);
		// Each image view sits next to the combo for its rotation: index 0 with 0°, 1 with 90°, 2
		// with 180°, 3 with 270°.
		poseGrid.add(this.model.imageViews.get(0), 0, 0);
		poseGrid.add(this.model.rotation0Combo, 1, 0);
		poseGrid.add(this.model.imageViews.get(1), 0, 1);
		poseGrid.add(this.model.rotation90Combo, 1, 1);
		poseGrid.add(this.model.imageViews.get(2), 0, 2);
		poseGrid.add(this.model.rotation180Combo, 1, 2);
		poseGrid.add(this.model.imageViews.get(3), 0, 3);
		poseGrid.add(this.model.rotation270Combo, 1, 3);
		final VBox autoContent = new VBox(10, this.model.secondGradientCombo, poseGrid);
		// The binding keeps the rotation and gradient combos disabled whenever the checkbox is
		// unchecked, without any code in the toggle handler.
		autoContent.disableProperty().bind(enableAutoCheck.selectedProperty().not());
		autoContainer.getChildren().addAll(enableAutoCheck, hint, autoContent);
		return autoContainer;
	}

	/* contains only the "others" combo */
	private Node buildOtherGroup() {
		final GridPane grid = new GridPane();
		grid.setHgap(15);
		grid.setVgap(10);
		final Label labelField = new Label(I18n.translate("settings.med.auto_label_others"));
		// An unbounded max width lets the label fill its growing column, so the combo stays pushed
		// to the right edge.
		labelField.setMaxWidth(Double.MAX_VALUE);
		grid.add(labelField, 0, 0);
		grid.add(this.model.firstGradientCombo, 1, 0);
		final ColumnConstraints column1 = new ColumnConstraints();
		column1.setHgrow(Priority.ALWAYS);
		column1.setHalignment(HPos.LEFT);
		final ColumnConstraints column2 = new ColumnConstraints();
		column2.setHgrow(Priority.NEVER);
		grid.getColumnConstraints().addAll(column1, column2);
		return grid;
	}

	/**
	 * Creates the grid of favourite combos, two per row.
	 */
	private Node buildFavoriteGroup() {
		final VBox container = new VBox(10);
		final Label info = new Label(I18n.translate("settings.view.quick_pattern"));
		info.setStyle("-fx-font-size: 12px;");
		final GridPane quickGrid = new GridPane();
		quickGrid.setHgap(10);
		quickGrid.setVgap(10);
		int idx = 0;
		int col = 0;
		// Fills the grid row by row, two per row; for example, five boxes take up rows 0 to 2,
		// with the last row holding one box.
		for (final ComboBox<?> box : this.model.percentileBoxes) {
			quickGrid.add(box, col, idx);
			if (++col > 1) {
				col = 0;
				idx++;
			}
		}
		container.getChildren().addAll(info, quickGrid);
		return container;
	}

	/**
	 * Called when the checkbox is toggled; the group follows the checkbox through a binding.
	 */
	private void onAutoToggle() {
	}
}
