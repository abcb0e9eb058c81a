/*
 * Adds a menu entry that opens a window-modal settings dialog owned by the given stage. Three
 * settings panes are built over one SettingsControls object, and a SettingsBinder moves values
 * between those controls and the stored settings: it loads them before the panes are built,
 * reloads them after a confirmed restore-defaults, and saves them on Save. The proxy tab is built
 * without those controls and loads and saves on its own, so the binder's load hook and the Save
 * handler call it explicitly to keep it in step. The help page opened from the dialog depends on
 * the tab selected at that moment.
 */
package de.cydalin.stammbaum.gui.fx.menu;

import de.cydalin.stammbaum.controller.AppContext;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.tracking.ControlBinder;
import de.cydalin.stammbaum.gui.fx.HelpSupport;
import de.cydalin.stammbaum.gui.fx.MainWindow;
import de.cydalin.stammbaum.gui.fx.controls.DialogSupport;
import de.cydalin.stammbaum.gui.fx.pane.settings.ProxySettingsTab;
import de.cydalin.stammbaum.gui.fx.pane.settings.SettingsControls;
import de.cydalin.stammbaum.gui.fx.pane.settings.SettingsGeneralPane;
import de.cydalin.stammbaum.gui.fx.pane.settings.SettingsPane;
import de.cydalin.stammbaum.gui.fx.pane.settings.SettingsBinder;
import de.cydalin.stammbaum.gui.fx.pane.settings.SettingsPedigreePane;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class SettingsMenuItem extends MenuItem {
    private final Stage owner;
    /**
     * The owner stage is handed to SettingsBinder and later becomes the dialog's modality owner,
     * so while the dialog is open it blocks input to that window.
     */
    public SettingsMenuItem(final Stage owner) {
        super(I18n.translate("label.common.settings"));
        this.owner = owner;
        // Each activation builds a completely new dialog, so no controls or edits carry over from
        // one opening to the next.
        setOnAction(e -> showSettingsDialog());
        ControlBinder.bind(this, I18n.translate("label.common.settings"), getClass());
    }

    /**
     * Builds a fresh window-modal settings dialog on each call and blocks in showAndWait until it
     * closes. All tabs share one SettingsControls instance, so loading or saving through
     * settingsBinder covers every tab.
     */
    private void showSettingsDialog() {
        BorderPane pane = new BorderPane();

        Button b1 = new Button(I18n.translate("action.save"));
        ControlBinder.bind(b1, "save", getClass());
        Button b2 = new Button(I18n.translate("action.cancel"));
        ControlBinder.bind(b2, "cancel", getClass());
        Button b3 = new Button(I18n.translate("action.sys.restore_defaults"));
        ControlBinder.bind(b3, "default", getClass());

        SettingsControls settingsControls = new SettingsControls();
        SettingsBinder settingsBinder = new SettingsBinder(settingsControls, owner);
        // The shared controls are filled here, before any pane is constructed, so every pane is
        // built around controls that already hold the stored values.
        settingsBinder.loadSettings();

        // Buttons are laid out left to right as restore-defaults, cancel, save, all pushed to the
        // right edge with 10-pixel spacing and padding.
        HBox bottom = new HBox(10, b3, b2, b1);
        bottom.setAlignment(Pos.CENTER_RIGHT);
        bottom.setPadding(new Insets(10));
        b1.setPrefWidth(100); b2.setPrefWidth(100); b3.setPrefWidth(200);
        pane.setBottom(bottom);

        // Tabs
        TabPane tabPane = new TabPane();
        pane.setCenter(tabPane);

        // Tab 1
        SettingsGeneralPane generalPane = new SettingsGeneralPane(settingsControls);
        Tab tab1 = new Tab(I18n.translate("label.common.general"), wrapInScrollPane(generalPane));
        ControlBinder.bind(tab1, "general", FileMenu.class);

        // Tab 2
        SettingsPedigreePane pedigreePane = new SettingsPedigreePane(settingsControls);
        Tab tab2 = new Tab(I18n.translate("label.view.appearance"), wrapInScrollPane(pedigreePane));
        ControlBinder.bind(tab2, "visuell", FileMenu.class);

        // Tab 3
        SettingsPane spane = new SettingsPane(settingsControls);
        Tab tab3 = new Tab(I18n.translate("label.view.patterns"), wrapInScrollPane(spane));
        ControlBinder.bind(tab3, "muster", FileMenu.class);

        // The proxy tab takes no SettingsControls and keeps its own load and save methods, which
        // is why it needs the explicit load hook and the extra save call below.
        ProxySettingsTab proxyTab = new ProxySettingsTab();
        ControlBinder.bind(proxyTab, "proxy", FileMenu.class);
        // Restore defaults and an import reload the form; the proxy tab then shows the new proxy.
        settingsBinder.setOnLoad(proxyTab::loadSettings);
        // Closing is disabled on every tab, so all four tabs remain available for as long as the
        // dialog is open.
        tab1.setClosable(false); tab2.setClosable(false); tab3.setClosable(false); proxyTab.setClosable(false);

        tabPane.getTabs().addAll(tab1, tab2, tab3, proxyTab);

        final Scene scene = new Scene(pane);
        final Stage stage = new Stage();
        // Save persists through settingsBinder first and then closes; cancel and Escape only close,
        // so unsaved edits are dropped.
        b1.setOnAction(e -> {
            // The proxy tab writes into the same Settings object first, so the save below stores it.
            proxyTab.saveSettings();
            settingsBinder.saveSettings();
            stage.close();
        });
        b2.setOnAction(e -> stage.close());
        // A confirmation alert comes first. Only a response whose button data is OK_DONE resets
        // the settings through AppContext and reloads the form. Any other button, or closing the
        // alert, leaves everything unchanged. The reset runs before Save is pressed, and Cancel
        // only closes the stage, so cancelling afterwards calls nothing that would undo it.
        b3.setOnAction(e -> {
            Alert a = new Alert(Alert.AlertType.CONFIRMATION);
            a.setTitle(I18n.translate("action.sys.restore_defaults"));
            a.initOwner(MainWindow.mainStage);
            a.setHeaderText(I18n.translate("msg.ask.restore_defaults"));
            ((Stage)a.getDialogPane().getScene().getWindow()).getIcons().add(MainWindow.logo);
            a.showAndWait().ifPresent(response -> {
                switch (response.getButtonData()) {
                    case OK_DONE -> {
                        AppContext.getInstance().resetSettings();
                        settingsBinder.loadSettings();
                    }
                    default -> {}
                }
            });
        });

        stage.setTitle(I18n.translate("label.common.settings"));
        // The supplier is evaluated on each help request, so it reflects the currently selected
        // tab. The general tab and any unmatched selection fall back to the base page.
        HelpSupport.setHelpPage(stage, () -> {
            Tab selected = tabPane.getSelectionModel().getSelectedItem();
            if (selected == proxyTab) {
                return "einstellungen#netzwerkproxy";
            }
            if (selected == tab3) {
                return "einstellungen#muster";
            }
            if (selected == tab2) {
                return "einstellungen#darstellung";
            }
            return "einstellungen";
        });

        // esc
        scene.getAccelerators().put(new KeyCodeCombination(KeyCode.ESCAPE), stage::close);
        // Enter is a scene-wide accelerator that fires the Save button, so it runs the full
        // save-then-close path, while Escape only closes the dialog.
        scene.getAccelerators().put(new KeyCodeCombination(KeyCode.ENTER), b1::fire);
        stage.getIcons().add(MainWindow.logo);
        stage.setScene(scene);
        DialogSupport.keepStageInBoundsOnShow(stage);
        // JavaFX allows initOwner and initModality only before a stage is first shown, which is
        // why they come directly before showAndWait.
        stage.initOwner(owner);
        stage.initModality(Modality.WINDOW_MODAL);
        stage.showAndWait();
    }

    /**
     * The content is stretched to the viewport width and the vertical scrollbar is always visible,
     * so each settings pane scrolls vertically only and its width does not shift when the
     * scrollbar appears.
     */
    private static ScrollPane wrapInScrollPane(Node content) {
        ScrollPane sp = new ScrollPane(content);
        sp.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
        sp.setFitToWidth(true);
        return sp;
    }
}
