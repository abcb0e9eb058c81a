/*
 * Shows a selection overlay on top of a host StackPane, with one checkbox per letter, sorted by
 * ScoreLetter.ORDER. The letter whose name matches the given selection starts checked. A listener
 * on each checkbox keeps one shared set of names in step with the boxes. The select-all and
 * select-none buttons only flip the boxes, so the set changes through those same listeners.
 * Confirm removes the overlay and hands the set to the callback; Cancel and Escape remove the
 * overlay without calling it.
 */
package de.cydalin.stammbaum.brickbuilder.ui;

import de.cydalin.stammbaum.brickbuilder.Letter;
import de.cydalin.stammbaum.brickbuilder.ScoreLetter;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.gui.fx.controls.DialogSupport;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public final class LetterSelectionDialog {

    /**
     * Only the static show method is meant to be called, so no instances are made.
     */
    private LetterSelectionDialog() {}

    /**
     * Letters are identified by name alone, so letters that share a name collapse into one entry
     * of the result set; a null selected means nothing starts checked.
     */
    public static void show(StackPane host, List<Letter> options, Letter selected, Consumer<Set<String>> onConfirm) {
        VBox overlay = new VBox();
        overlay.setAlignment(Pos.CENTER);
        overlay.setPadding(new Insets(50));
        overlay.setStyle("-fx-background-color: rgba(0, 0, 0, 0.5);");

        VBox dialogBox = new VBox(15);
        dialogBox.setMaxWidth(420);
        dialogBox.setPadding(new Insets(20));
        dialogBox.setStyle("-fx-background-color: white; -fx-background-radius: 15; -fx-border-color: #ccc; -fx-border-radius: 15;");

        Label title = new Label(I18n.translate("label.letter_selection.header"));
        title.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");

        // This is the dialog's only selection state; onConfirm receives this same set object.
        Set<String> selectedLetters = new HashSet<>();

        VBox checkListBox = new VBox(8);
        // Sorts into a new list, so the caller's options list keeps its order.
        List<Letter> sortedOptions = options.stream().sorted(ScoreLetter.ORDER).toList();

        for (Letter letter : sortedOptions) {
            CheckBox cb = new CheckBox(letter.getName());

            boolean isSelected = selected != null && letter.getName().equals(selected.getName());
            cb.setSelected(isSelected);

            // The listener is attached only after setSelected, so the initial check does not reach
            // it and the name must be added here by hand.
            if (isSelected) {
                selectedLetters.add(letter.getName());
            }

            cb.selectedProperty().addListener((obs, oldVal, newVal) -> {
                if (newVal) {
                    selectedLetters.add(letter.getName());
                } else {
                    selectedLetters.remove(letter.getName());
                }
            });
            checkListBox.getChildren().add(cb);
        }

        Button btnSelectAll = new Button(I18n.translate("action.select_all"));
        // Each setSelected call goes through the checkbox listeners, which update selectedLetters;
        // boxes already checked do not change and fire nothing.
        btnSelectAll.setOnAction(e -> checkListBox.getChildren().stream()
                .filter(n -> n instanceof CheckBox)
                .forEach(n -> ((CheckBox) n).setSelected(true)));

        Button btnSelectNone = new Button(I18n.translate("label.letter_selection.select_none"));
        btnSelectNone.setOnAction(e -> checkListBox.getChildren().stream()
                .filter(n -> n instanceof CheckBox)
                .forEach(n -> ((CheckBox) n).setSelected(false)));

        HBox checkActionsRow = new HBox(8, btnSelectAll, btnSelectNone);

        Button confirmBtn = new Button(I18n.translate("action.confirm"));
        // As the default button, Enter confirms.
        confirmBtn.setDefaultButton(true);
        confirmBtn.setOnAction(e -> {
            host.getChildren().remove(overlay);
            onConfirm.accept(selectedLetters);
        });
        // Deferred because the overlay joins the scene only at the end of this method, and a node
        // outside a scene cannot take focus.
        Platform.runLater(confirmBtn::requestFocus);

        // Key events from focused controls bubble up to the overlay, so Escape closes it from
        // anywhere inside; it never calls onConfirm.
        overlay.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ESCAPE)
                host.getChildren().remove(overlay);
        });

        Button cancelBtn = new Button(I18n.translate("action.cancel"));
        cancelBtn.setOnAction(e -> host.getChildren().remove(overlay));

        HBox footer = new HBox(10, DialogSupport.createSpacer(), cancelBtn, confirmBtn);
        dialogBox.getChildren().addAll(title, checkListBox, checkActionsRow, footer);

        overlay.getChildren().add(dialogBox);
        // Added last, so the overlay is drawn above every existing child of the host.
        host.getChildren().add(overlay);
    }
}
