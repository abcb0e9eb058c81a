/*
 * Shows a promotional dialog for the online shop while no full licence is present and the user has
 * not opted out. showAnnouncementIfDue checks the licence and the settings flag on the calling
 * thread and, if the dialog is due, queues showAnnouncement on the JavaFX application thread.
 * showAnnouncement builds its own content pane, blocks in showAndWait, and writes the opt-out flag
 * to the settings only when the "don't show again" button is the result.
 */
package de.cydalin.stammbaum.controller.license;

import de.cydalin.stammbaum.controller.AppContext;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.data.model.options.Settings;
import de.cydalin.stammbaum.gui.fx.MainWindow;

import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Kündigt den Onlineshop an, solange keine Vollversion vorliegt und der
 * Nutzer die Ankündigung nicht abgewählt hat.
 */
public class AnnouncementDialog {

    /**
     * Zeigt die Ankündigung an.
     */
    public static void showAnnouncementIfDue() {
        final Settings settings = AppContext.getInstance().getSettings();
        // A full version needs a licence whose type is not the trial marker, so trial users still
        // count as having no full version and see the announcement.
        final boolean fullVersionPresents = !LicenseManager.hasNoLicense() && !LicenseManager.TRIAL_MARKER.equals(LicenseManager.getLicenseType());
        final boolean alreadySeen = settings.isShopOpenAnnouncementSeen();

        if (fullVersionPresents || alreadySeen) {
            return; // Werbung nur ohne Vollversion
        }

        // Deferred with runLater because showAndWait must run on the JavaFX application thread,
        // while this method may be called from any thread.
        Platform.runLater(() -> showAnnouncement(settings));
    }

    private static void showAnnouncement(Settings settings) {
        // AlertType.NONE brings no preset buttons or graphic, so the two button types set below
        // are the only ones in the bar.
        Alert alert = new Alert(Alert.AlertType.NONE);
        alert.initStyle(StageStyle.DECORATED);
        alert.setTitle(I18n.translate("announcement.title"));

        // The alert's stage is reached through the dialog pane's scene so the application logo can
        // be set as the window icon.
        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.getIcons().add(MainWindow.logo);

        ButtonType okButton = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        ButtonType dontShowBtn = new ButtonType(I18n.translate("announcement.dont_show_again"),
                ButtonBar.ButtonData.NO);
        // setAll replaces any defaults; where each button sits in the bar follows the ButtonBar
        // ordering of its ButtonData, not this list order.
        alert.getButtonTypes().setAll(dontShowBtn, okButton);

        // 1. Panel mit weißem Hintergrund
        VBox container = new VBox(20);
        container.setPadding(new Insets(25));
        container.setPrefWidth(450);
        container.setStyle("-fx-background-color: white;");

        // 2. Header mit blauem Akzent-Balken
        HBox headerBox = new HBox(12);
        headerBox.setAlignment(Pos.CENTER_LEFT);

        Region accent = new Region();
        accent.setMinWidth(4);
        accent.setMaxWidth(4);
        accent.setPrefHeight(30);
        accent.setStyle("-fx-background-color: #3498db; -fx-background-radius: 2;");

        Label headerLabel = new Label(I18n.translate("announcement.header"));
        headerLabel.setFont(Font.font("System", FontWeight.BOLD, 18));
        headerLabel.setTextFill(Color.web("#2c3e50"));
        headerLabel.setWrapText(true);
        // Wrapping with a maximum width keeps long translated headers from widening the dialog.
        headerLabel.setMaxWidth(380);

        headerBox.getChildren().addAll(accent, headerLabel);

        // 3. Text
        Text bodyText = new Text(I18n.translate("announcement.body"));
        // A fixed wrapping width of 400 makes the body text break into lines instead of growing
        // the content horizontally.
        bodyText.setWrappingWidth(400);
        bodyText.setFont(Font.font("System", 14));
        bodyText.setFill(Color.web("#57606f"));

        // 4. Shop-Button
        Button shopButton = new Button("ZUM ONLINE-SHOP");
        shopButton.setCursor(Cursor.HAND);
        shopButton.setStyle("-fx-background-color: #3498db; " +
                "-fx-text-fill: white; " +
                "-fx-font-weight: bold; " +
                "-fx-padding: 10 20 10 20; " +
                "-fx-background-radius: 50;");

        // Opens the shop page in the system browser through the application's HostServices; the
        // dialog itself stays open.
        shopButton.setOnAction(e -> StammbaumApp.hostServices.showDocument("https://vendor.example/shop/"));

        // Zusammensetzung
        VBox content = new VBox(20);
        content.setPadding(new Insets(25));
        content.getChildren().addAll(headerBox, bodyText, shopButton);
        content.setAlignment(Pos.CENTER);

        // Removing the header and graphic leaves the custom content as the only area above the
        // button bar.
        alert.getDialogPane().setHeader(null);
        alert.getDialogPane().setGraphic(null);
        alert.getDialogPane().setContent(content);

        // Styling der Dialog-Buttons für den weißen Hintergrund
        Node okNode = alert.getDialogPane().lookupButton(okButton);
        okNode.setStyle("-fx-border-radius: 5;"); // OK bleibt dezent

        alert.getDialogPane().setStyle("-fx-background-color: white; -fx-border-color: #dcdde1; -fx-border-width: 1;");
        // The button bar is found by its style class; the lookup can return null, hence the check
        // before styling.
        Node buttonBar = alert.getDialogPane().lookup(".button-bar");
        if (buttonBar != null) {
            buttonBar.setStyle("-fx-background-color: #f8f9fa; -fx-padding: 10;");
        }

        Optional<ButtonType> result = alert.showAndWait();
        // Only the explicit opt-out button sets the flag, and save is called right away so the
        // choice holds on the next start.
        if (result.isPresent() && result.get() == dontShowBtn) {
            settings.setShopOpenAnnouncementSeen(true);
            settings.save();
        }
    }

}
