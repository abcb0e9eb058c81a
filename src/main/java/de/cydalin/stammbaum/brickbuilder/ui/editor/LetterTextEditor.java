package de.cydalin.stammbaum.brickbuilder.ui.editor;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.gui.fx.MainWindow;
import de.cydalin.stammbaum.gui.fx.controls.DialogSupport;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Lets the user edit a generated letter text before copying it: either in its own window, from
 * where the edited text goes back into the text area it came from, or in an overlay over the
 * letter-rule editor.
 */
public final class LetterTextEditor {

    private static final String EDITOR_STYLE = "-fx-font-family: 'Serif'; -fx-font-size: 14px;";

    private LetterTextEditor() {
    }

    /**
     * Opens the text in a window. Apply writes the edited text into {@code target}; Copy puts it on
     * the clipboard; Cancel drops the edits.
     *
     * @param title the letter the text belongs to, shown in the window title; may be null
     */
    public static void open(final TextArea target, final String text, final Object title) {
        Stage stage = new Stage();
        stage.setTitle(title == null ? I18n.translate("action.edit") : I18n.translate("action.edit") + " - " + title);
        // Without a scene the target has no window, so the editor opens as a free, non-modal
        // window.
        Window owner = target.getScene() != null ? target.getScene().getWindow() : null;
        if (owner != null) {
            stage.initOwner(owner);
            // WINDOW_MODAL blocks input to the owner window only, so the target cannot change
            // while the copy is being edited.
            stage.initModality(Modality.WINDOW_MODAL);
        }
        if (MainWindow.logo != null) stage.getIcons().add(MainWindow.logo);

        TextArea editor = createEditor(text);

        Button applyButton = new Button(I18n.translate("action.save.apply"));
        // Only Apply writes back; closing the window from its title bar drops the edits just like
        // Cancel.
        applyButton.setDefaultButton(true);
        applyButton.setOnAction(e -> {
            target.setText(editor.getText());
            stage.close();
        });
        Button cancelButton = new Button(I18n.translate("action.cancel"));
        // Escape triggers Cancel, so Escape also drops the edits.
        cancelButton.setCancelButton(true);
        cancelButton.setOnAction(e -> stage.close());

        HBox buttons = new HBox(10, copyButton(editor), DialogSupport.createSpacer(), cancelButton, applyButton);
        VBox root = new VBox(10, editor, buttons);
        root.setPadding(new Insets(10));
        VBox.setVgrow(editor, Priority.ALWAYS);

        stage.setScene(new Scene(root, 700, 520));
        stage.show();
        // The focus request comes after show(), because a node only takes focus once its scene is
        // in a showing window.
        editor.requestFocus();
    }

    /**
     * Shows the text in an overlay over {@code host}, to edit and copy. Close or ESC removes the
     * overlay; the edits are not kept.
     *
     * @param title the letter the text belongs to, shown as the heading; may be null
     */
    public static void showExport(final StackPane host, final String text, final Object title) {
        VBox overlay = new VBox();
        overlay.setAlignment(Pos.CENTER);
        overlay.setPadding(new Insets(40));
        overlay.setStyle("-fx-background-color: rgba(0, 0, 0, 0.5);");

        VBox dialog = new VBox(12);
        dialog.setMaxWidth(800);
        dialog.setMaxHeight(600);
        dialog.setPadding(new Insets(20));
        dialog.setStyle("-fx-background-color: white; -fx-background-radius: 15; -fx-border-color: #ccc; -fx-border-radius: 15;");

        Label header = new Label(title == null ? I18n.translate("action.edit") : String.valueOf(title));
        header.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");

        TextArea editor = createEditor(text);
        VBox.setVgrow(editor, Priority.ALWAYS);

        // Removing an overlay that is already gone does nothing, so Close followed by Escape does
        // no harm.
        Runnable close = () -> host.getChildren().remove(overlay);
        Button closeButton = new Button(I18n.translate("action.close"));
        closeButton.setOnAction(e -> close.run());

        HBox buttons = new HBox(10, DialogSupport.createSpacer(), copyButton(editor), closeButton);
        dialog.getChildren().addAll(header, editor, buttons);
        overlay.getChildren().add(dialog);
        // A filter runs before the text area's own key handling, so Escape closes the overlay even
        // while typing, and consuming it keeps it away from the host's handlers.
        overlay.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.ESCAPE) {
                close.run();
                e.consume();
            }
        });
        // Added last, the overlay lies on top of everything else in the StackPane and takes the
        // mouse input for the host.
        host.getChildren().add(overlay);
        // The editor is focused only after the overlay is added, since a node outside a scene
        // cannot take focus.
        editor.requestFocus();
    }

    private static TextArea createEditor(final String text) {
        // A null text opens an empty editor instead of failing.
        TextArea editor = new TextArea(text == null ? "" : text);
        editor.setWrapText(true);
        editor.setStyle(EDITOR_STYLE);
        return editor;
    }

    /** Copies the current text of the editor, with the user's edits, to the clipboard. */
    private static Button copyButton(final TextArea editor) {
        Button copyButton = new Button(I18n.translate("action.copy.to_clipboard"));
        copyButton.setOnAction(e -> {
            ClipboardContent content = new ClipboardContent();
            content.putString(editor.getText());
            Clipboard.getSystemClipboard().setContent(content);
        });
        return copyButton;
    }
}
