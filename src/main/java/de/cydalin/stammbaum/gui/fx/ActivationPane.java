package de.cydalin.stammbaum.gui.fx;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.license.LicenseValidator;
import de.cydalin.stammbaum.gui.fx.controls.DialogSupport;

import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Fenster zur Eingabe eines Lizenzschlüssels. Der Schlüssel geht über
 * {@link LicenseValidator#validateLicense(String)} an den Lizenzserver; dessen Antwort wird im
 * Fenster angezeigt. Bei {@code VALID} schließt sich das Fenster, und der Aufrufer (Start oder Menü)
 * fährt fort.
 */
public class ActivationPane extends Stage {

    /** Anlass, aus dem das Fenster geöffnet wird. */
    public enum Status {
        /**
         * The key of each constant is translated into the window title.
         */
        ACTIVATION("label.sys.activation"),
        EXPIRED("license.warn.expired_general");

        private final String titleKey;

        Status(String titleKey) {
            this.titleKey = titleKey;
        }

        public String getTitleKey() {
            return titleKey;
        }
    }

    private final Label messageLabel = new Label();
    private final VBox detailsBox = new VBox(4);
    private final TextField keyField = new TextField();
    private final Label resultLabel = new Label();
    private final Button activateButton = new Button(I18n.translate("label.sys.activation"));

    public ActivationPane(Stage owner) {
        getIcons().add(MainWindow.logo);
        // Beim Programmstart ist das Hauptfenster noch nicht sichtbar; dann steht das Fenster allein.
        if (owner != null && owner.isShowing()) {
            initOwner(owner);
        }
        // Application-modal, so the rest of the program waits until the window is closed.
        initModality(Modality.APPLICATION_MODAL);

        messageLabel.setWrapText(true);
        messageLabel.setStyle("-fx-font-weight: bold;");
        keyField.setPromptText(I18n.translate("msg.prompt.enter_license"));
        keyField.setPrefColumnCount(32);
        resultLabel.setWrapText(true);

        // Enter runs the activation.
        activateButton.setDefaultButton(true);
        // Disabled while the field is empty; a key of spaces only still enables it, and activate
        // then ignores it.
        activateButton.disableProperty().bind(keyField.textProperty().isEmpty());
        activateButton.setOnAction(e -> activate());

        // Hinter einem Proxy erreicht die Aktivierung den Server erst nach dessen Einstellung.
        Button proxyButton = new Button(I18n.translate("label.group.network_config"));
        // This waits until the proxy window closes, so the next activation attempt comes after the
        // settings are done.
        proxyButton.setOnAction(e -> new ProxySettingsStage().showAndWait());

        Button closeButton = new Button(I18n.translate("action.close"));
        closeButton.setCancelButton(true);
        closeButton.setOnAction(e -> close());

        HBox buttons = new HBox(10, proxyButton, DialogSupport.createSpacer(), closeButton, activateButton);
        buttons.setAlignment(Pos.CENTER_RIGHT);

        VBox content = new VBox(12, messageLabel, detailsBox, keyField, resultLabel, buttons);
        content.setPadding(new Insets(20));
        content.setPrefWidth(480);

        Scene scene = new Scene(content);
        scene.getAccelerators().put(new KeyCodeCombination(KeyCode.ESCAPE), this::close);
        setScene(scene);
        setResizable(false);
    }

    /**
     * Zeigt das Fenster mit Meldung und zusätzlichen Zeilen und wartet, bis es geschlossen ist.
     *
     * @param status  Anlass (Aktivierung oder abgelaufene Lizenz)
     * @param message Meldung über dem Eingabefeld
     * @param details weitere Zeilen unter der Meldung (kann leer sein)
     */
    public void show(Status status, String message, List<String> details) {
        setTitle(I18n.translate(status.getTitleKey()));
        messageLabel.setText(message);
        // The lines are replaced, not appended, so showing the window again drops earlier details.
        // The list must not be null.
        detailsBox.getChildren().setAll(details.stream().map(line -> {
            Label label = new Label(line);
            label.setWrapText(true);
            return label;
        }).toList());
        // Clears the answer from an earlier attempt.
        resultLabel.setText("");
        // A stage that is already showing is only brought forward, since showAndWait on a showing
        // stage throws.
        if (isShowing()) {
            toFront();
        } else {
            showAndWait();
        }
    }

    /**
     * Sendet den eingegebenen Schlüssel an den Lizenzserver und zeigt die Antwort an.
     */
    void activate() {
        // Surrounding spaces, as left by pasting, are removed before the key is sent.
        String key = keyField.getText().strip();
        if (key.isEmpty()) {
            return;
        }
        // The server call runs on this thread; the wait cursor marks the time until it answers.
        getScene().setCursor(Cursor.WAIT);
        de.cydalin.stammbaum.controller.license.Status lastResult;
        try {
            lastResult = LicenseValidator.validateLicense(key);
        } catch (RuntimeException ex) {
            // z. B. eine abgewiesene Serversignatur
            showResult(ex.getMessage(), false);
            // The window stays open after an error, so another key can be tried.
            return;
        } finally {
            // Reset in finally, so the cursor also comes back after an exception.
            getScene().setCursor(Cursor.DEFAULT);
        }
        // Only VALID closes the window; any other status leaves it open with the server's message
        // in red.
        boolean valid = lastResult == de.cydalin.stammbaum.controller.license.Status.VALID;
        showResult(lastResult.getMessage(), valid);
        if (valid) {
            close();
        }
    }

    private void showResult(String text, boolean valid) {
        resultLabel.setText(text);
        // Green for a valid key, red for every other answer.
        resultLabel.setStyle(valid ? "-fx-text-fill: #16a34a;" : "-fx-text-fill: #dc2626;");
    }

    TextField getKeyField() {
        return keyField;
    }

    Label getResultLabel() {
        return resultLabel;
    }
}
