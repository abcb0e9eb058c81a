/*
 * Sets up and shows the application's main window and keeps the main Stage, the logo image and the
 * file chooser in static fields that other code reads. start() first records the stage and starts
 * the heartbeat, the tracker and the autosave timer. It then builds a BorderPane with the menu bar
 * on top, the logo in the centre and a ChangelogPane on the right, and shows the stage maximized.
 * After that it wires up F1 help, clipboard shortcuts, drag-and-drop and the operating system's
 * open-file events, checks for autosaves, and finally opens any files passed as arguments. The
 * Edit menu actions look up the active tree through DocumentController.getInstance(), which is
 * null when no tree is open.
 */
package de.cydalin.stammbaum.gui.fx;

import de.cydalin.stammbaum.brickbuilder.ui.editor.BrickbuilderEditor;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.AppContext;
import de.cydalin.stammbaum.controller.AutosaveController;
import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.controller.UndoManager;
import de.cydalin.stammbaum.controller.tracking.ControlBinder;
import de.cydalin.stammbaum.data.io.RecordRedactor;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.gui.fx.controls.Toast;
import de.cydalin.stammbaum.gui.fx.interactions.ClipboardInteractions;
import de.cydalin.stammbaum.gui.fx.interactions.KeyEvents;
import de.cydalin.stammbaum.gui.fx.menu.FileChooserWrapper;
import de.cydalin.stammbaum.gui.fx.menu.FileMenu;
import de.cydalin.stammbaum.gui.fx.menu.HelpMenu;
import de.cydalin.stammbaum.gui.fx.menu.ReportQuestionnaireMenu;
import de.cydalin.stammbaum.gui.fx.menu.SettingsMenuItem;
import de.cydalin.stammbaum.gui.fx.pane.stage.AboutWindow;
import de.cydalin.stammbaum.gui.fx.pane.stage.TextModuleWindow;

import java.awt.Desktop;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

public class MainWindow {

    /**
     * Loaded when the class is initialised. requireNonNull makes class initialisation fail if the
     * resource is missing. The image is reused as the icon of the main stage, of the Edit dialogs
     * and of other windows.
     */
    public static Image logo = new Image(Objects.requireNonNull(MainWindow.class.getResourceAsStream("/images/LOGO.png")));

    /**
     * Created in start() and bound to the main stage, so it is null until start() has run.
     */
    public static FileChooserWrapper fileChooser;
    /** Das Hauptfenster - Elter für modale Dialoge. */
    public static Stage mainStage;

    public void start(Stage stage, List<String> args) {
        // Stored first so that anything started below, and the HelpSupport fallback for non-Stage
        // windows, can already use mainStage as an owner.
        mainStage = stage;
        de.cydalin.stammbaum.controller.license.HeartbeatScheduler.startHeartbeat(stage);
        de.cydalin.stammbaum.controller.tracking.Tracker.start();
        de.cydalin.stammbaum.controller.AutosaveController.startAutosaveTimer();
        fileChooser = new FileChooserWrapper(stage);

        BorderPane borderPane = new BorderPane();

        MenuBar menuBar = new MenuBar();

        // center the logo
        BorderPane logoPane = new BorderPane();
        ImageView logoView = new ImageView(logo);
        // With preserveRatio set, the logo is scaled to fit inside a 500 x 455 box without being
        // distorted.
        logoView.setFitHeight(455);
        logoView.setFitWidth(500);
        logoView.setPreserveRatio(true);
        logoPane.setCenter(logoView);
        // The preferred size of 800 x 600 matches the stage size set below, and the unbounded
        // maximum lets the pane fill the centre once the window is maximized.
        logoPane.resize(800, 600);
        logoPane.setPrefSize(800, 600);
        logoPane.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

        borderPane.setCenter(logoPane);
        borderPane.setRight(new ChangelogPane());

        FileMenu fileMenu = new FileMenu(borderPane);

        menuBar.getMenus().addAll(fileMenu,
                new ReportQuestionnaireMenu(stage),
                createEditMenu(stage),
                new HelpMenu(stage));

        borderPane.setTop(menuBar);

        Scene mainScene = new Scene(borderPane);

        // Registered as a handler, not a filter, so Ctrl+L reaches switchLayout only if no focused
        // node has consumed the key event before it bubbles up to the stage.
        stage.addEventHandler(KeyEvent.KEY_PRESSED, MainWindow::switchLayout);

        stage.getIcons().add(logo);
        // Any expiry warning is appended directly to the title after the version.
        stage.setTitle("SMART-Pedigree " + AboutWindow.getAppVersion()
                + de.cydalin.stammbaum.controller.license.LicenseManager.getExpiryWarning());

        stage.setMinWidth(100);
        stage.setMinHeight(100);
        stage.setScene(mainScene);
        // 800 x 600 is set before maximizing, so these values act as the size of the restored
        // window.
        stage.setWidth(800);
        stage.setHeight(600);
        stage.setMaximized(true);
        stage.show();

        // kontextuelle Hilfe auf F1: im Schnell-Editiermodus dessen Hilfeseite;
        // der Modus wird erst beim Drücken gelesen
        HelpSupport.setHelpPage(stage, () ->
                DocumentController.getInstance() != null
                        && DocumentController.getInstance().getToggleStateProperty().get()
                        ? "schnell-editiermodus" : "grundlegende-bedienung-von-smart-pedigree");
        // Runs after show() and after the help page supplier has been set on the stage. At that
        // point the main stage is already in Window.getWindows() and gets its F1 filter in the
        // first pass, while later windows are picked up by the listener. When F1 is pressed, the
        // supplier returns "schnell-editiermodus" only if a document is open and its toggle state
        // is on, and "grundlegende-bedienung-von-smart-pedigree" otherwise.
        HelpSupport.installHelpHandlers();

        ClipboardInteractions.installShortcuts(stage);

        // Only the logo pane accepts dropped files, that is, the start view before a tree is
        // opened.
        ClipboardInteractions.enableDropTarget(logoPane);

        // Registered only when AWT Desktop reports APP_OPEN_FILE support. On other platforms,
        // files handed over by the system arrive only through the args.
        if (Desktop.isDesktopSupported()) {
            Desktop desktop = Desktop.getDesktop();
            if (desktop.isSupported(Desktop.Action.APP_OPEN_FILE)) {
                desktop.setOpenFileHandler(appEvent -> openHandedOverFiles(appEvent.getFiles()));
            }
        }

        // Runs after the stage is visible and before the startup files open, so autosave recovery
        // is offered first.
        AutosaveController.checkForAutosaves();

        // als Parameter übergebene Dateien öffnen
        if (!args.isEmpty()) {
            openStartupFiles(args);
        }
    }

    /** Öffnet die vom Betriebssystem übergebenen Dateien (Doppelklick, "Öffnen mit", Dock). */
    static void openHandedOverFiles(List<File> files) {
        // The handler may be called outside the JavaFX application thread, so each file is queued
        // separately with Platform.runLater and opened without an identifier.
        files.forEach(f -> Platform.runLater(() -> ClipboardInteractions.openFile(f.toString(), null)));
    }

    /** Öffnet die beim Start übergebenen Dateien bzw. die übergebene Austauschdatei. */
    public static void openStartupFiles(List<String> args) {
        // An exchange file takes priority. Its own identifier is used, so a "-i" value given with
        // it is reported on stderr and dropped.
        de.cydalin.stammbaum.controller.LaunchArgs launch =
                de.cydalin.stammbaum.controller.LaunchArgs.parse(args);
        if (launch.getExchangeFile() != null) {
            if (launch.getIdentifier() != null) {
                System.err.println("-i " + launch.getIdentifier()
                        + " ignoriert: Kennung aus der Austauschdatei "
                        + launch.getExchangeFile());
            }
            // ein gescheiterter Ladevorgang bricht ab
            de.cydalin.stammbaum.data.io.ExternalRecord record;
            try {
                // A load failure is rethrown unchecked, so it propagates out of the caller
                // (start() at launch) instead of opening an empty record.
                record = de.cydalin.stammbaum.data.io.ExternalRecord.load(launch.getExchangeFile());
            } catch (java.io.IOException exchangeError) {
                throw new java.lang.RuntimeException(exchangeError);
            }
            // The path is set after loading, which ties the record to the exchange file it came
            // from.
            record.setPath(launch.getExchangeFile());
            ClipboardInteractions.openFileSet(record);
        } else {
            // Each existing file is opened with the same launch identifier. Missing paths are
            // skipped with a translated message on stderr, so the remaining files still open.
            for (String f : launch.getFiles()) {
                if (new File(f).exists()) {
                    ClipboardInteractions.openFile(f, launch.getIdentifier());
                } else {
                    System.err.println(I18n.translate("msg.error.file_not_found", f));
                }
            }
        }
    }

    /**
     * Shortcut+L (Ctrl, or Cmd on macOS) moves to the next positioning algorithm and redraws the
     * tree. Without an open document the key press is ignored.
     */
    static void switchLayout(KeyEvent keyEvent) {
        // Strg+L: zum nächsten Positionierungs-Algorithmus wechseln
        if (keyEvent.isShortcutDown() && keyEvent.getCode() == KeyCode.L && DocumentController.getInstance() != null) {
            DocumentController.getInstance().setPosAlgo(DocumentController.getInstance().getPosAlgo().next());
            DocumentController.getInstance().getTreeBuilder().refresh();
        }
    }

    /**
     * Builds the Edit menu. Most actions check DocumentController.getInstance() for an open tree
     * and otherwise show a "no active tree" toast, and two of them are disabled while the app is
     * read-only.
     */
    private Menu createEditMenu(Stage stage) {
        Menu editMenu = new Menu(I18n.translate("action.edit"));

        // Namen aus aktueller Datei löschen
        MenuItem nameDiscarder = new MenuItem(I18n.translate("action.modify.discard_names"));
        nameDiscarder.setOnAction(actionEvent -> {
            if (DocumentController.getInstance() == null) {
                Toast.showToast(stage, I18n.translate("msg.error.no_active_tree"));
                return;
            }
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.initOwner(mainStage);
            alert.setTitle(I18n.translate("action.modify.discard_names") + "?");
            alert.setHeaderText(null);
            alert.setContentText(I18n.translate("msg.warn.names_will_be_discarded"));
            // The dialog's window exists only once it is shown, so the logo icon is added in the
            // onShown callback.
            alert.setOnShown(dialogEvent ->
                    ((Stage) alert.getDialogPane().getScene().getWindow()).getIcons().add(logo));

            alert.showAndWait().ifPresent(r -> {
                if (r.equals(ButtonType.OK)) {
                    // Visible persons whose id is a key of the reduction map are replaced by the
                    // non-null persons of that group. For example, visible A, B and G, where G's
                    // id keys a group of C and D, give the records A, B, C, D.
                    var nameGroups = DocumentController.getInstance().getDocument().getReduction();
                    var records = new ArrayList<>(DocumentController.getInstance().getVisiblePersons().stream()
                            .filter(p -> !nameGroups.containsKey(p.getId()))
                            .toList());
                    nameGroups.values().stream()
                            .flatMap(ag -> ag.getPersons().stream().filter(p -> p != null))
                            .forEach(records::add);

                    // After redacting and refreshing, recording is switched off and the undo
                    // history is cleared, so Undo cannot bring back the names.
                    RecordRedactor.redactNames(records);
                    DocumentController.getInstance().getTreeBuilder().refresh();
                    //Löschen der Namen verhindert ein wiederherstellen via Strg+Z
                    UndoManager.setRecording(false);
                    UndoManager.reset();
                }
            });
        });

        // manuell gesetzte Node-Positionen verwerfen
        MenuItem resetManualPositions = new MenuItem(I18n.translate("action.modify.reset_manual_positions"));
        // Disabled whenever the read-only property is true.
        resetManualPositions.disableProperty().bind(AppContext.getInstance().getReadOnlyProperty());
        resetManualPositions.setOnAction(actionEvent -> {
            if (DocumentController.getInstance() == null) {
                Toast.showToast(stage, I18n.translate("msg.error.no_active_tree"));
                return;
            }
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.initOwner(mainStage);
            alert.setTitle(I18n.translate("action.modify.reset_manual_positions") + "?");
            alert.setHeaderText(null);
            alert.setContentText(I18n.translate("msg.confirm.reset_manual_positions"));
            alert.setOnShown(dialogEvent ->
                    ((Stage) alert.getDialogPane().getScene().getWindow()).getIcons().add(logo));

            // Only an OK answer resets the positions. saveState() then records the reset tree as
            // the new undo state.
            alert.showAndWait()
                    .filter(ButtonType.OK::equals)
                    .ifPresent(r -> {
                        DocumentController.getInstance().getTreeBuilder().resetManualPositions();
                        UndoManager.saveState();
                    });
        });

        // in Zwischenablage kopieren
        MenuItem copyMenuItem = new MenuItem(I18n.translate("action.copy.to_clipboard"));
        // SHORTCUT_DOWN maps to Ctrl or Cmd depending on the platform, so each accelerator in this
        // menu works on both.
        copyMenuItem.setAccelerator(new KeyCodeCombination(javafx.scene.input.KeyCode.C,
                javafx.scene.input.KeyCombination.SHORTCUT_DOWN));
        copyMenuItem.setOnAction(e ->
                ClipboardInteractions.copyToClipboard(stage));

        // aus Zwischenablage einfügen
        MenuItem pasteMenuItem = new MenuItem(I18n.translate("action.paste.clipboard"));
        pasteMenuItem.setAccelerator(new KeyCodeCombination(javafx.scene.input.KeyCode.V,
                javafx.scene.input.KeyCombination.SHORTCUT_DOWN));
        pasteMenuItem.setOnAction(e ->
                ClipboardInteractions.pasteFromClipboard(stage.getScene()));

        // quick editing
        MenuItem quickEditItem = new MenuItem(I18n.translate("action.view.toggle_quick_edit"));
        // Quick edit is disabled while the app is read-only.
        quickEditItem.disableProperty().bind(AppContext.getInstance().getReadOnlyProperty());
        quickEditItem.setAccelerator(new KeyCodeCombination(javafx.scene.input.KeyCode.E,
                javafx.scene.input.KeyCombination.SHORTCUT_DOWN));
        quickEditItem.setOnAction(actionEvent -> {
            //Quick-edit umschalten
            if (DocumentController.getInstance() != null) {
                // Only when quick edit is being switched on does the tab content get focus, and the
                // person the keys act on, the last selected or else the first selectable person,
                // becomes the only one highlighted.
                if (DocumentController.getInstance().getToggleStateProperty().get() == false) {
                    AppContext.getInstance().getCurrentTabContent().getCenter().requestFocus();
                    Optional.ofNullable(DocumentController.getInstance().lastSelectedPerson())
                            .or(() -> DocumentController.getInstance().getVisiblePersons()
                                    .stream().filter(p -> !p.isReduced())
                                    .findFirst())
                            .ifPresent(p -> KeyEvents.selectAndHighlight(p));
                }
                // The toggle happens even when no person could be selected, and switching quick
                // edit off skips the focus and highlight step.
                DocumentController.getInstance().toggle();
            } else {
                Toast.showToast(mainStage, I18n.translate("msg.error.no_active_tree"));
            }
        });

        // formfield pane
        MenuItem showFamilyDetails = new MenuItem(I18n.translate("action.view.toggle_family_info"));
        showFamilyDetails.setAccelerator(new KeyCodeCombination(javafx.scene.input.KeyCode.I,
                javafx.scene.input.KeyCombination.SHORTCUT_DOWN));
        showFamilyDetails.setOnAction(actionEvent -> {
            // formfield pane (family details) close / expand
            try {
                // The left node of the tab is expected to be an HBox whose first child is the
                // toggle Button. A missing tab, a different layout or an empty HBox throws a
                // RuntimeException, which shows the same "no active tree" toast.
                Node node = AppContext.getInstance().getCurrentTabContent().getLeft();
                if (node != null) {
                    ((Button) ((HBox) node).getChildren().getFirst()).fire();
                }
            } catch (RuntimeException e) {
                Toast.showToast(stage, I18n.translate("msg.error.no_active_tree"));
            }
        });

        // save log
        MenuItem showSaveLog = new MenuItem(I18n.translate("action.view.toggle_save_log"));
        showSaveLog.setAccelerator(new KeyCodeCombination(javafx.scene.input.KeyCode.G,
                javafx.scene.input.KeyCombination.SHORTCUT_DOWN));
        showSaveLog.setOnAction(actionEvent -> {
            try {
                // A missing tab content throws a RuntimeException here, which is reported as "no
                // active tree".
                AppContext.getInstance().getCurrentTabContent().getDetailController().toggleShown();
            } catch (RuntimeException e) {
                Toast.showToast(stage, I18n.translate("msg.error.no_active_tree"));
            }
        });

        MenuItem modules = new MenuItem(I18n.translate("action.view.toggle_modules"));
        modules.setAccelerator(new KeyCodeCombination(javafx.scene.input.KeyCode.M,
                javafx.scene.input.KeyCombination.SHORTCUT_DOWN));
        modules.setOnAction(actionEvent -> {
            try {
                // With no open document and the app not read-only, the Brickbuilder editor opens.
                // In every other case a TextModuleWindow opens instead, and any exception from
                // either path ends in the toast.
                if (DocumentController.getInstance() == null && !AppContext.getInstance()
                        .getReadOnlyProperty().get()) {
                    BrickbuilderEditor.show(mainStage);
                } else {
                    new TextModuleWindow();
                }
            } catch (Exception e) {
                Toast.showToast(stage, I18n.translate("msg.error.no_active_tree"));
            }
        });

        // bind controls for tracking
        ControlBinder.bind(nameDiscarder, "nameDiscarder", this.getClass());
        ControlBinder.bind(editMenu, "change", this.getClass());
        ControlBinder.bind(copyMenuItem, "copyClipboard", this.getClass());
        ControlBinder.bind(pasteMenuItem, "pasteClipboard", this.getClass());

        // The order of the items here is the order shown in the menu, with Undo and Redo from
        // UndoManager at the top and the settings item last.
        editMenu.getItems().addAll(
                UndoManager.getUndoItem(),
                UndoManager.getRedoItem(),
                copyMenuItem,
                pasteMenuItem,
                quickEditItem,
                showFamilyDetails,
                showSaveLog,
                modules,
                nameDiscarder,
                resetManualPositions,
                new SettingsMenuItem(stage)
        );
        return editMenu;
    }

}
