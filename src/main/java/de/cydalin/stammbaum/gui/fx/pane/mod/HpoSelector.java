/*
 * Lets the user search HPO terms and build a list of chosen phenotypes. Typing at least two
 * characters queries the catalogue singleton for up to fifty hits. A hit is added with the button,
 * a double-click or Enter, and each chosen term becomes a Row that owns its own controls. The rows
 * list is the only state: select() replaces it, getSelectedHpo() turns it back into phenotypes,
 * and showRows() rebuilds the visible box from it after each change.
 */
package de.cydalin.stammbaum.gui.fx.pane.mod;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.data.model.hpo.HpoCatalog;
import de.cydalin.stammbaum.data.model.hpo.HpoPhenotype;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Picks HPO phenotypes for a person: a search over the HPO catalogue (id, name or synonym) and the
 * list of chosen terms, each with an "absent" flag and the age of onset ({@link HpoAgeField}).
 */
public class HpoSelector extends VBox {

	/** Most search hits listed at once. */
	private static final int SEARCH_LIMIT = 50;

	private final TextField searchField = new TextField();
	private final ListView<HpoCatalog.Term> results = new ListView<>();
	private final VBox selectedBox = new VBox(6);
	private final Label emptyLabel = new Label(I18n.translate("label.hpo.none_selected"));
	/**
	 * Chosen terms in the order they were added; selectedBox matches it only after showRows().
	 */
	private final List<Row> rows = new ArrayList<>();

	public HpoSelector() {
		super(10);
		setPadding(new Insets(20));

		searchField.setPromptText(I18n.translate("label.hpo.search_prompt"));
		searchField.textProperty().addListener((obs, o, n) -> search());
		// The down arrow moves focus into the hit list and selects the first hit, but only when
		// there is a hit.
		searchField.setOnKeyPressed(e -> {
			if (e.getCode() == KeyCode.DOWN && !results.getItems().isEmpty()) {
				results.requestFocus();
				results.getSelectionModel().selectFirst();
			}
		});

		results.setPrefHeight(180);
		results.setCellFactory(list -> new ListCell<>() {
			@Override
			protected void updateItem(HpoCatalog.Term term, boolean empty) {
				super.updateItem(term, empty);
				// Cells are reused, so empty cells clear both text and tooltip. A hit shows as
				// 'label (id)', with its description as tooltip when it has one.
				setText(empty || term == null ? null : term.getDetails().getLabel() + " (" + term.getDetails().getId() + ")");
				setTooltip(empty || term == null || term.getDetails().getDescription() == null ? null
						: new Tooltip(term.getDetails().getDescription()));
			}
		});
		Button addButton = new Button(I18n.translate("action.add"));
		// Add is enabled only while a hit is selected.
		addButton.disableProperty().bind(results.getSelectionModel().selectedItemProperty().isNull());
		addButton.setOnAction(e -> addTerm(results.getSelectionModel().getSelectedItem()));
		// Double-click and Enter both go through the button, so they do nothing while it is
		// disabled.
		results.setOnMouseClicked(e -> {
			if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2) {
				addButton.fire();
			}
		});
		results.setOnKeyPressed(e -> {
			if (e.getCode() == KeyCode.ENTER) {
				addButton.fire();
			}
		});

		HBox searchRow = new HBox(10, searchField, addButton);
		HBox.setHgrow(searchField, Priority.ALWAYS);

		Label selectedTitle = new Label(I18n.translate("label.hpo.selected"));
		selectedTitle.setStyle("-fx-font-weight: bold;");
		ScrollPane selectedScroll = new ScrollPane(selectedBox);
		selectedScroll.setFitToWidth(true);
		selectedScroll.setPrefViewportHeight(220);
		VBox.setVgrow(selectedScroll, Priority.ALWAYS);

		getChildren().addAll(searchRow, results, selectedTitle, selectedScroll);
		// The empty label is shown before anything is chosen.
		showRows();
	}

	/** Replaces the chosen terms with the given phenotypes (null = none). */
	public void select(List<HpoPhenotype> phenotypes) {
		// Previous rows and any edits in them are discarded.
		rows.clear();
		if (phenotypes != null) {
			phenotypes.forEach(phenotype -> rows.add(new Row(phenotype)));
		}
		showRows();
	}

	/** The chosen terms in the order they were added, with their absent flag and onset. */
	public List<HpoPhenotype> getSelectedHpo() {
		// Each row builds a new phenotype from the current state of its controls.
		return rows.stream().map(Row::toPhenotype).toList();
	}

	/** Runs the search again and renames the chosen terms after the catalogue now in use. */
	public void refresh() {
		search();
		rows.forEach(Row::updateLabel);
	}

	private void search() {
		// A query shorter than two characters after stripping clears the hits instead of
		// searching.
		String query = searchField.getText() == null ? "" : searchField.getText().strip();
		if (query.length() < 2) {
			results.getItems().clear();
		} else {
			results.getItems().setAll(HpoCatalog.getInstance().search(query, SEARCH_LIMIT));
		}
	}

	private void addTerm(HpoCatalog.Term term) {
		if (term == null) {
			return;
		}
		String id = term.getDetails().getId();
		// A term is chosen at most once.
		if (rows.stream().noneMatch(row -> row.id.equals(id))) {
			// A new term starts with the default flag, no onset, no age, no note, and the version
			// of the catalogue now loaded.
			rows.add(new Row(new HpoPhenotype(id, term.getDetails().getLabel(), HpoPhenotype.DEFAULT_FLAG, null, null, null,
					HpoCatalog.getInstance().getVersion())));
			showRows();
		}
		searchField.requestFocus();
	}

	private void showRows() {
		// The box is rebuilt from scratch so its order always matches rows.
		selectedBox.getChildren().clear();
		if (rows.isEmpty()) {
			selectedBox.getChildren().add(emptyLabel);
		} else {
			rows.forEach(row -> selectedBox.getChildren().add(row.node));
		}
	}

	/** One chosen term: name, absent flag, onset and a remove button. */
	private final class Row {
		private final String id;
		private String label;
		/**
		 * Kept so toPhenotype can carry over what the row does not edit: age at examination, note
		 * and HPO version.
		 */
		private final HpoPhenotype original;
		private final Label name = new Label();
		private final CheckBox excluded = new CheckBox(I18n.translate("label.hpo.excluded"));
		private final HpoAgeField onset = new HpoAgeField(true, false);
		private final HBox node;

		Row(HpoPhenotype phenotype) {
			this.original = phenotype;
			this.id = phenotype.getId();
			this.label = phenotype.getLabel();
			excluded.setSelected(phenotype.isExcluded());
			onset.setAge(phenotype.findOnset().orElse(null));
			name.setWrapText(true);
			name.setMinWidth(Region.USE_PREF_SIZE);
			name.setMaxWidth(300);
			updateLabel();
			Button remove = new Button(I18n.translate("action.remove"));
			remove.setOnAction(e -> {
				// Removes this row from the outer list and redraws. Row does not override equals,
				// so the match is by identity.
				rows.remove(this);
				showRows();
			});
			Region spacer = new Region();
			HBox.setHgrow(spacer, Priority.ALWAYS);
			node = new HBox(10, name, spacer, excluded, new Label(I18n.translate("label.hpo.onset")), onset, remove);
			node.setAlignment(Pos.CENTER_LEFT);
		}

		/** Takes the name from the catalogue if it knows the term, else keeps the stored one. */
		void updateLabel() {
			// A label found in the catalogue replaces the stored one, and later toPhenotype calls
			// save that name.
			label = HpoCatalog.getInstance().findTerm(id).map(HpoCatalog.TermDetails::getLabel).orElse(label);
			name.setText(label + " (" + id + ")");
		}

		HpoPhenotype toPhenotype() {
			return new HpoPhenotype(id, label, excluded.isSelected(), onset.getAge(),
					original.findAgeAtExamination().orElse(null), original.getNote(), original.getHpoVersion());
		}
	}
}
