package de.cydalin.stammbaum.controller;

import de.cydalin.stammbaum.data.model.options.History;
import de.cydalin.stammbaum.data.model.options.Settings;
import de.cydalin.stammbaum.data.model.options.StartupArgs;
import de.cydalin.stammbaum.gui.fx.MainWindow;
import de.cydalin.stammbaum.gui.fx.controls.DialogSupport;
import de.cydalin.stammbaum.gui.fx.pane.FamilyTreePane;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;

public class AppContext {

    // ---------------- Singleton Stuff ---------------------
    private static AppContext instance;
    private final History optionsStore;
    private Settings settings;

    // ----- We hold the availability state of certain features ----
    // The read-only state of the app
    private final BooleanProperty readOnlyProperty = new SimpleBooleanProperty(false);

    private final Map<Tab,DocumentController> tabContexts = new HashMap<>();

    private final StartupArgs optionsDefaults;

    public static AppContext getInstance() {
        if(instance == null)
            instance = new AppContext();
        return instance;
    }


    public AppContext() {
        // Set first: setters called while the settings load (Settings.setDeltaX) get this context
        // instead of making another one, which would load the settings again.
        instance = this;
        // The startup defaults must be loaded before the settings, because Settings.load uses
        // them.
        this.optionsDefaults = StartupArgs.load();
        this.optionsStore = History.load();
        this.settings = Settings.load(optionsDefaults);
    }

    public StartupArgs getOptionsDefaults() {
        return optionsDefaults;
    }

    public BooleanProperty getReadOnlyProperty(){
        return readOnlyProperty;
    }

    /**
     * Setzt den readonly-Zustand und zeigt beim Wechsel in den Nur-Lesen-Modus den Standardhinweis
     * zur abgelaufenen Lizenz an.
     *
     * @param readOnly {@code true} es darf nur gelesen werden, ansonsten {@code false}
     */
    public void updateReadOnly(final boolean readOnly) {
        updateReadOnly(readOnly, I18n.translate("license.warn.expired_general"), I18n.translate("msg.info.readonly_usage"));
    }

    /**
     * Setzt den readonly-Zustand ohne Warnhinweis.
     */
    public void setReadOnly(final boolean readonly) {
        readOnlyProperty.set(readonly);
    }

    /**
     * Setzt den Zustand, anzugeben ob ein lesen-dürfen oder ändern-dürfen aktiv ist. Beim Wechsel in den
     * Nur-Lesen-Modus wird ein Warnhinweis angezeigt.
     *
     * @param readOnly {@code true} es darf nur gelesen werden, ansonsten {@code false}
     */
    public void updateReadOnly(final boolean readOnly, final String dialogTitle, final String dialogMessage) {
        // The warning appears only when switching from writable to read-only; setting read-only
        // again shows nothing.
        if(readOnly && !readOnlyProperty.get())
            DialogSupport.showTextAlertOnMainWindow(I18n.translate("license.info.readonly_active"), dialogTitle, dialogMessage, Alert.AlertType.WARNING);
        readOnlyProperty.set(readOnly);
    }

    public History getOptionsStore(){
        return optionsStore;
    }

    public Settings getSettings() {
        return settings;
    }

    public void resetSettings(){
        // The settings are reset to built-in defaults rather than the startup defaults, and they
        // are saved right away.
        settings = new Settings();
        settings.save();
    }

    public void setSettings(final Settings settings) {
        this.settings = settings;
        this.settings.save();
    }

    public Map<Tab,DocumentController> getTabContexts(){
        return tabContexts;
    }

    // Currently handled document
    public DocumentController getCurrentContext() {
        if(MainWindow.mainStage == null)
            return null; // Hauptfenster noch nicht vorhanden
        final Scene scene = MainWindow.mainStage.getScene();
        // Null is returned while the scene does not yet have the expected BorderPane/TabPane
        // layout, or when the selected tab has no registered context.
        if(scene !=null && scene.getRoot() instanceof BorderPane pane && pane.getCenter() instanceof TabPane
        ) {
            return tabContexts.get(((TabPane)pane.getCenter()).getSelectionModel().getSelectedItem());
        }
        return null;
    }

    // Currently handled tab content
    public FamilyTreePane getCurrentTabContent() {
        // Unlike getCurrentContext, there is no check here that mainStage is null, so calling this
        // before the main window exists throws a NullPointerException.
        final Scene scene = MainWindow.mainStage.getScene();
        if(scene !=null && scene.getRoot() instanceof BorderPane pane && pane.getCenter() instanceof TabPane ){
            // The cast requires every tab to hold a FamilyTreePane, and a tab must be selected.
            return (FamilyTreePane) ((TabPane) pane.getCenter()).getSelectionModel().getSelectedItem().getContent();
        }
        throw new RuntimeException("Wrong Order of Initialization");
    }
}
