/*
 * Shows a modal share window with a QR code image and a link, plus buttons that copy either one to
 * the system clipboard. Everything is built in the static show method. The window is owned by the
 * main stage when that exists, and it is shown without waiting for it to close.
 */
package de.cydalin.stammbaum.gui.fx.pane.window;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.license.StammbaumApp;
import de.cydalin.stammbaum.gui.fx.MainWindow;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class ShareWindow {

    /**
     * Zeigt ein modales Fenster mit QR-Code und Link zum Teilen.
     */
    public static void show() {
        String url = "https://form.example/";
        Stage stage = new Stage();
        stage.initModality(Modality.APPLICATION_MODAL);
        // Without a main stage the window still opens, only without an owner.
        if (MainWindow.mainStage != null){
            stage.initOwner(MainWindow.mainStage);
        }
        stage.setTitle(I18n.translate("action.share"));
        stage.getIcons().add(MainWindow.logo);

        // QR-Code-Bild
        String qrPath = "/images/qrcode.png";
        // The image comes from the classpath; getResource returns null when the resource is
        // missing, and toExternalForm would then throw.
        Image qrImage = new Image(ShareWindow.class.getResource(qrPath).toExternalForm());

        ImageView qrView = new ImageView(qrImage);
        qrView.setFitWidth(200);
        qrView.setFitHeight(200);
        qrView.setPreserveRatio(true);

        // klickbarer Link (öffnet Standardbrowser)
        Hyperlink link = new Hyperlink(url);
        // Host services pass the URL to the system's default browser.
        link.setOnAction(e -> StammbaumApp.hostServices.showDocument(url));
        // Buttons zum Kopieren
        Button copyLinkButton = new Button(I18n.translate("action.copy.link"));
        copyLinkButton.setOnAction(e -> {
            Clipboard cb = Clipboard.getSystemClipboard();
            ClipboardContent content = new ClipboardContent();
            content.putString(url);
            cb.setContent(content);
        });

        Button copyQrButton = new Button(I18n.translate("action.copy.qr"));
        // Copies the loaded image itself rather than its path, so it pastes as a picture.
        copyQrButton.setOnAction(e -> {
            Clipboard cb = Clipboard.getSystemClipboard();
            ClipboardContent content = new ClipboardContent();
            content.putImage(qrImage);
            cb.setContent(content);
        });

        VBox root = new VBox(15);
        root.setPadding(new Insets(20));
        root.setAlignment(Pos.CENTER);
        root.getChildren().addAll(qrView, copyQrButton, link, copyLinkButton);

        Scene scene = new Scene(root);
        stage.setScene(scene);
        // show returns at once; application modality blocks input to the app's other windows while
        // this one is open.
        stage.show();
    }
}
