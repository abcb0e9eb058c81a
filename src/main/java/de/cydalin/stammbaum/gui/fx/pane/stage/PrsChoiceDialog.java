/*
 * Shows one PrsLookup choice request in a dialog that blocks until answered, and turns the pressed
 * button into the chosen option's key. The request sets the header (kind, label, z-score) and
 * decides which options the combo offers, and the take button stays disabled until an option is
 * picked.
 */
package de.cydalin.stammbaum.gui.fx.pane.stage;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.data.io.PrsLookup;
import de.cydalin.stammbaum.gui.fx.MainWindow;

import java.util.Optional;

import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.StringConverter;

/**
 * Dialog asking the user to choose a study (or to discard the result) for
 * one result.
 */
public final class PrsChoiceDialog {

    private PrsChoiceDialog() {
    }

    /**
     * @return the chosen study key, or empty when the result has been discarded
     */
    public static Optional<String> askPrsChoice(PrsLookup.ChoiceRequest request) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(I18n.translate("label.prs_choice.title"));
        String type = I18n.translate(request.isBc() ? "label.prs_choice.bc" : "label.prs_choice.oc");
        // A blank z-score is replaced in the header by a translated placeholder.
        String score = request.getZScore().isBlank() ? I18n.translate("label.prs_choice.no_zscore") : request.getZScore();
        dialog.setHeaderText(I18n.translate("format.prs_choice.header", type, request.getLabel(), score));

        // With no matches, the message and the combo treat the label as unknown and offer every
        // option; otherwise only the matches are offered.
        Label info = new Label(request.getMatches().isEmpty()
                ? I18n.translate("msg.prs_choice.unknown")
                : I18n.translate("msg.prs_choice.ambiguous"));
        info.setWrapText(true);

        ComboBox<PrsLookup.ChoiceOption> combo = new ComboBox<>();
        combo.getItems().setAll(request.getMatches().isEmpty() ? request.getAllOptions() : request.getMatches());
        combo.setPromptText(I18n.translate("label.prs_choice.study"));
        combo.setConverter(new StringConverter<>() {
            @Override
            public String toString(PrsLookup.ChoiceOption option) {
                // A null item, meaning no selection, shows as empty text; otherwise the option's
                // name is followed by its alpha in parentheses.
                return option == null ? "" : option.getName() + " (alpha " + option.getAlpha() + ")";
            }

            @Override
            public PrsLookup.ChoiceOption fromString(String text) {
                // The combo is not editable, so typed text never has to be turned back into an
                // option.
                return null;
            }
        });
        combo.setMaxWidth(Double.MAX_VALUE);

        Label note = new Label(I18n.translate("msg.prs_choice.note"));
        note.setWrapText(true);

        VBox content = new VBox(10, info, combo, note);
        content.setPadding(new Insets(10));
        content.setPrefWidth(460);
        dialog.getDialogPane().setContent(content);

        ButtonType apply = new ButtonType(I18n.translate("action.prs_choice.take"), ButtonBar.ButtonData.OK_DONE);
        ButtonType discard = new ButtonType(I18n.translate("action.prs_choice.discard"), ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().setAll(apply, discard);
        // The binding keeps take disabled while no option is chosen, which makes combo.getValue()
        // non-null in the map below.
        dialog.getDialogPane().lookupButton(apply).disableProperty().bind(combo.valueProperty().isNull());

        // An owner is set only when the main stage is visible, so the dialog also works before
        // that stage exists or is shown.
        if (MainWindow.mainStage != null && MainWindow.mainStage.isShowing()) {
            dialog.initOwner(MainWindow.mainStage);
        }
        // The icon is added once shown, when the dialog pane's scene and window are available.
        dialog.setOnShown(event -> {
            Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
            stage.getIcons().add(MainWindow.logo);
        });

        // Any result other than take, including closing the dialog, gives an empty Optional, which
        // callers read as discard.
        return dialog.showAndWait()
                .filter(button -> button == apply)
                .map(button -> combo.getValue().getKey());
    }
}
