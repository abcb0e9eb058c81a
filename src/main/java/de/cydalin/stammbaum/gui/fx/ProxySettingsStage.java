/*
 * Shows the network proxy settings of ProxySettingsTab in an application-modal window with Cancel
 * and Save buttons. Save calls saveSettings() and then closes the window, while Cancel closes it
 * without saving.
 */
package de.cydalin.stammbaum.gui.fx;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.gui.fx.pane.settings.ProxySettingsTab;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class ProxySettingsStage extends Stage {

    private final ProxySettingsTab proxyTab;

    public ProxySettingsStage() {
        this.setTitle(I18n.translate("label.group.network_config"));
        this.initModality(Modality.APPLICATION_MODAL);
        this.getIcons().add(MainWindow.logo);
        // F1 resolves "einstellungen#netzwerkproxy" to the settings page plus the proxy anchor.
        HelpSupport.setHelpPage(this, () -> "einstellungen#netzwerkproxy");

        proxyTab = new ProxySettingsTab();
        VBox content = proxyTab.getContentBox();

        // 2. Buttons leicht ausgelagert
        HBox buttonBar = new HBox(10);
        buttonBar.setPadding(new javafx.geometry.Insets(0, 20, 20, 20));
        buttonBar.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);

        Button btnCancel = new Button(I18n.translate("action.cancel"));
        btnCancel.setOnAction(e -> close());

        Button btnSave = new Button(I18n.translate("action.save.save_apply"));
        btnSave.setDefaultButton(true);
        btnSave.setOnAction(e -> {
            proxyTab.saveSettings();
            close();
        });

        buttonBar.getChildren().addAll(btnCancel, btnSave);

        // 3. Assemblierung der Stage: Inhalt und Buttonbar gemeinsam in einer ScrollPane
        VBox mainLayout = new VBox(content, buttonBar);
        // The content and the button bar share a single ScrollPane, so the buttons scroll together
        // with the form instead of staying fixed.
        Scene scene = new Scene(new ScrollPane(mainLayout));

        this.setScene(scene);
        // The window is not resizable, so its size comes from the scene's preferred size.
        this.setResizable(false);
    }
}
