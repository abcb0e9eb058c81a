/*
 * Shows a resizable table with one row per suggestion entry: the person, the read-only original
 * text, and a drop-down that offers a keep-original option followed by that entry's suggestions.
 * The apply button stays disabled until at least one drop-down holds something other than
 * keep-original. On apply, each changed row's selection is passed to applySuggestion on that
 * entry's disease. The other button, or closing the window, changes nothing. Drop-downs are
 * matched to entries by index, so comboBoxes must keep the same order as entries.
 */
package de.cydalin.stammbaum.gui.fx.pane.stage;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.data.io.web.DiseaseSuggestion;
import de.cydalin.stammbaum.gui.fx.MainWindow;
import de.cydalin.stammbaum.gui.fx.controls.DialogSupport;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Dialog zur Anzeige von Erkrankungs-Vorschlägen aus dem Webimport.
 * Zeigt untereinander alle übergebenen Einträge mit ihren Vorschlägen an.
 */
public final class DiseaseSuggestionDialog {
	
	private DiseaseSuggestionDialog() {}
	
	/**
	 * Zeigt den Dialog mit allen Erkrankungs-Vorschlägen.
	 *
	 * @param entries Liste aller Einträge mit Vorschlägen.
	 */
	public static void showSuggestions(List<DiseaseSuggestion> entries) {
		// A null or empty list returns without showing anything.
		if (entries == null || entries.isEmpty()) {
			return;
		}
		// This one translated string is the first item in every drop-down. It is also what the
		// later equals checks compare against to recognise an unchanged row.
		final String keepOriginal = I18n.translate("label.disease.keep_original");
		
		// GridPane für die Tabelle: 3 Spalten (Person, Originaltext, Vorschlag-Dropdown)
		GridPane table = new GridPane();
		table.setHgap(12);
		table.setVgap(8);
		table.setPadding(new Insets(10, 0, 0, 0));
		
		// The person column is fixed at 140 px. The text and suggestion columns never shrink below
		// their preferred width, and only the suggestion column takes extra space.
		ColumnConstraints col1 = new ColumnConstraints(140);
		ColumnConstraints col2 = new ColumnConstraints();
		col2.setMinWidth(Region.USE_PREF_SIZE);
		ColumnConstraints col3 = new ColumnConstraints();
		col3.setMinWidth(Region.USE_PREF_SIZE);
		col3.setHgrow(Priority.ALWAYS);
		table.getColumnConstraints().addAll(col1, col2, col3);
		
		// Header
		table.add(createBoldLabel(I18n.translate("label.disease.person")), 0, 0);
		table.add(createBoldLabel(I18n.translate("label.disease.original_input")), 1, 0);
		table.add(createBoldLabel(I18n.translate("label.disease.suggestion")), 2, 0);
		
		//List zum Speichern der erstellten Boxen
		List<ComboBox<String>> comboBoxes = new ArrayList<>();
		
		// Row 0 holds the headers, so data rows start at 1.
		int row = 1;
		for (DiseaseSuggestion entry : entries) {
			// Person-Name
			Label personLabel = new Label(entry.getPerson().toString());
			personLabel.setWrapText(true);
			personLabel.setMinHeight(Region.USE_PREF_SIZE);
			table.add(personLabel, 0, row);
			
			// Eingabefeld
			String inputText = entry.isWithoutFreeText() ? I18n.translate("label.disease.no_free_text") : entry.getDisease().getFreeText();
			TextField originalField = new TextField(inputText);
			originalField.setEditable(false);
			originalField.setStyle("-fx-font-weight: bold;");
			// The width in characters follows the text length but is clamped to 15..60. For
			// example, 8 characters give 15 and 100 characters give 60, while the tooltip still
			// shows the full text.
			originalField.setPrefColumnCount(Math.clamp(inputText.length(), 15,  60));
			originalField.setTooltip(new Tooltip(inputText));
			table.add(originalField, 1, row);
			
			// Dropdown mit Vorschlägen
			ComboBox<String> combo = new ComboBox<>();
			combo.getItems().add(keepOriginal);
			combo.getItems().addAll(entry.getSuggestions());
			// Every drop-down starts on keep-original, so the initial run of updateBtn disables
			// apply.
			combo.setValue(keepOriginal);
			combo.setMaxWidth(Double.MAX_VALUE);
			combo.setMinWidth(Region.USE_PREF_SIZE);
			// The position in comboBoxes equals the entry's index, which the apply loop depends
			// on.
			comboBoxes.add(combo);
			
			// The count label shows only the number of real suggestions, without the keep-original
			// item.
			Label countLabel = new Label(I18n.translate("format.disease.suggestion_count", entry.getSuggestions().size()));
			countLabel.setStyle("-fx-text-fill: #888888; -fx-font-size: 10px;");
			
			VBox comboContainer = new VBox(2, combo, countLabel);
			table.add(comboContainer, 2, row);
			
			row++;
		}

		Label intro = new Label(I18n.translate("help.disease.suggestion_intro"));
		intro.setWrapText(true);
		intro.setMinHeight(Region.USE_PREF_SIZE);

		Label hint = new Label(I18n.translate("help.disease.suggestion_hint"));
		hint.setWrapText(true);
		hint.setMinHeight(Region.USE_PREF_SIZE);
		hint.setStyle("-fx-text-fill: #666666; -fx-font-size: 11px;");

		ScrollPane scrollPane = new ScrollPane(table);
		// Without fit-to-width, the table keeps its preferred column widths and the pane scrolls
		// horizontally when space runs out.
		scrollPane.setFitToWidth(false);
		VBox.setVgrow(scrollPane, Priority.ALWAYS);
		
		Dialog<ButtonType> dialog = new Dialog<>();
		dialog.setTitle(I18n.translate("label.disease.suggestion_title"));
		dialog.setHeaderText(I18n.translate("label.disease.suggestion_title"));
		dialog.initOwner(MainWindow.mainStage);

		// This runs once the dialog is shown, so the stage receives the icon and is sized from the
		// scroll pane, table and both help labels as they are displayed.
		dialog.setOnShown(e -> {
			Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
			stage.getIcons().add(MainWindow.logo);
			DialogSupport.sizeStageToContent(stage, scrollPane, table, intro, hint);
		});

		VBox layout = new VBox(12, intro, scrollPane, hint);
		
		dialog.getDialogPane().setContent(layout);
		dialog.setResizable(true);
		
		ButtonType applyButton = new ButtonType(I18n.translate("action.disease.apply_selection"), ButtonBar.ButtonData.OK_DONE);
		// CANCEL_CLOSE makes keep-all the result when the window is closed, so closing behaves
		// like keeping everything.
		ButtonType keepAllButton = new ButtonType( I18n.translate( "action.disease.keep_all"), ButtonBar.ButtonData.CANCEL_CLOSE);
		dialog.getDialogPane().getButtonTypes().setAll(applyButton, keepAllButton);

		Node applyBtn = dialog.getDialogPane().lookupButton(applyButton);
		// Apply is disabled while no drop-down holds a non-null value different from
		// keep-original. Each drop-down's listener re-evaluates this on every change, and the
		// direct call sets the starting state.
		Runnable updateBtn = () -> applyBtn.setDisable(comboBoxes.stream().noneMatch(c -> c.getValue() != null && !c.getValue().equals(keepOriginal)));
		comboBoxes.forEach(c -> c.valueProperty().addListener((obs, o, n) -> updateBtn.run()));
		updateBtn.run();

		// Only the apply result passes the filter; keep-all and close do nothing.
		dialog.showAndWait().filter(r -> r == applyButton).ifPresent(r -> {
			for (int i = 0; i < entries.size(); i++) {
				String selection = comboBoxes.get(i).getValue();
				// Rows left on keep-original (or null) are skipped, so their diseases stay
				// untouched.
				if (selection != null && !selection.equals(keepOriginal)) {
					entries.get(i).getDisease().applySuggestion(selection);
				}
			}
		});
	}
	
	private static Label createBoldLabel(String text) {
		Label label = new Label(text);
		label.setStyle("-fx-font-weight: bold;");
		return label;
	}
}
