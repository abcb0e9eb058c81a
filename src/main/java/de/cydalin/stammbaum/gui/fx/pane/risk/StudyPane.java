/*
 * Two-column grid that edits the model's list of study names. The left column holds a text field
 * plus add and remove buttons, and the right column holds a multi-select list spanning three rows.
 * Add appends non-blank text and clears the field, Enter in the field fires Add, and the Delete
 * key in the list fires Remove. All four controls are enabled only while the participation combo
 * shows YES, both at creation and on each later change.
 */
package de.cydalin.stammbaum.gui.fx.pane.risk;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.data.model.fbrek.risk.YesNo;

import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;

/**
 * This pane has a grid layout.
 */
public class StudyPane extends GridPane {

	public StudyPane(final RiskFactorPane aModel) {
		super();
		setHgap(5);
		setVgap(5);

		final ColumnConstraints column1 = new ColumnConstraints(210);
		final ColumnConstraints column2 = new ColumnConstraints(210);
		column1.setHalignment(HPos.LEFT);
		column2.setHalignment(HPos.RIGHT);
		getColumnConstraints().addAll(column1, column2);

		// create two buttons + textfield + listview

		final ListView<String> list = new ListView<>(aModel.studies);
		final int rowHeight = 30;
		list.setFixedCellSize(rowHeight);
		// Fits exactly three cells: 3 × 30 + 2 = 92 px; equal min, pref and max heights lock it.
		final double height = 3 * rowHeight + 2;
		list.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		list.setMinHeight(height);
		list.setPrefHeight(height);
		list.setMaxHeight(height);

		final TextField newField = new TextField();
		newField.setPromptText(I18n.translate("action.editor.enter_study"));
		final Button addButton = new Button(I18n.translate("action.add"));
		final Button removeButton = new Button(I18n.translate("action.remove"));
		addButton.setOnAction(ae -> {
			final String text = newField.getText();
			// Null or whitespace-only input is ignored and stays in the field; duplicates are not
			// checked.
			if (text != null && !text.isBlank()) {
				aModel.studies.add(text);
				newField.clear();
			}
		});
		removeButton.setOnAction(ae -> {
			final ObservableList<String> keywords = list.getSelectionModel().getSelectedItems();
			if (keywords != null) {
				// removeAll drops every entry equal to a selected one, including repeated names.
				aModel.studies.removeAll(keywords);
			}
		});
		newField.setOnAction(ae -> addButton.fire());
		list.setOnKeyPressed(ke -> {
			if (ke.getCode() == KeyCode.DELETE) {
				removeButton.fire();
			}
		});
		// make field, list, buttons enabled only when "YES" is selected
		aModel.studyParticipation.getControl().getSelectionModel().selectedItemProperty().addListener((v, o, n) -> {
			newField.setDisable(!n.equals(YesNo.YES));
			list.setDisable(!n.equals(YesNo.YES));
			addButton.setDisable(!n.equals(YesNo.YES));
			removeButton.setDisable(!n.equals(YesNo.YES));
		});
		// The listener only reacts to later changes, so the initial enabled state is set from the
		// current combo value.
		newField.setDisable(!aModel.studyParticipation.getControl().getValue().equals(YesNo.YES));
		list.setDisable(!aModel.studyParticipation.getControl().getValue().equals(YesNo.YES));
		addButton.setDisable(!aModel.studyParticipation.getControl().getValue().equals(YesNo.YES));
		removeButton.setDisable(!aModel.studyParticipation.getControl().getValue().equals(YesNo.YES));
		// The list spans rows 0–2, level with the three left-hand controls.
		add(list, 1, 0, 1, 3);
		add(newField, 0, 0);
		add(addButton, 0, 1);
		add(removeButton, 0, 2);
	}
}
