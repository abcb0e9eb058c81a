/*
 * Builds the main window's File menu and holds the static helpers that open, import, save and
 * close family trees. Each tree lives in its own tab of a TabPane placed in the centre of the
 * shared root BorderPane, and AppContext's tab contexts map pairs each tab with its own
 * DocumentController. Most loading paths first call openOrSelectTab, which refuses a name that is
 * already shown, then fill the newly selected tab's document, reset the undo history and refresh
 * the tree builder. When one of them throws, it closes the half-built tab again. The constructor
 * sets the static rootPane, so the static helpers need a FileMenu to exist first.
 */
package de.cydalin.stammbaum.gui.fx.menu;

import de.cydalin.stammbaum.controller.SaveHelper;
import de.cydalin.stammbaum.controller.SecurityLog;
import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.controller.AppContext;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.UndoManager;
import de.cydalin.stammbaum.controller.FamilyTreeEditor;
import de.cydalin.stammbaum.controller.TreePrinter;
import de.cydalin.stammbaum.controller.tracking.ControlBinder;
import de.cydalin.stammbaum.controller.license.StammbaumApp;
import de.cydalin.stammbaum.controller.pdf.importer.PdfFormImporter;
import de.cydalin.stammbaum.data.TreeImport;
import de.cydalin.stammbaum.data.drawing.FontNames;
import de.cydalin.stammbaum.data.io.CanRiskReport;
import de.cydalin.stammbaum.data.io.DataIoException;
import de.cydalin.stammbaum.data.io.FamilyTreeFile;
import de.cydalin.stammbaum.data.io.FormatVersionException;
import de.cydalin.stammbaum.data.io.RiskImporter;
import de.cydalin.stammbaum.data.io.pligu.PliguParser;
import de.cydalin.stammbaum.data.io.web.WebImporter;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.fbrek.RiskExporter;
import de.cydalin.stammbaum.gui.fx.MainWindow;
import de.cydalin.stammbaum.gui.fx.controls.DialogSupport;
import de.cydalin.stammbaum.gui.fx.controls.Toast;
import de.cydalin.stammbaum.gui.fx.form.richtext.RichTextEditor;
import de.cydalin.stammbaum.gui.fx.interactions.ClipboardInteractions;
import de.cydalin.stammbaum.gui.fx.pane.FamilyTreePane;
import de.cydalin.stammbaum.gui.fx.pane.stage.AboutWindow;
import de.cydalin.stammbaum.gui.fx.pane.stage.DiseaseSuggestionDialog;
import de.cydalin.stammbaum.gui.fx.pane.stage.PliguDialogs;
import de.cydalin.stammbaum.gui.fx.pane.window.ExportDialog;
import de.cydalin.stammbaum.gui.fx.pane.window.ExportWindow;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TextInputDialog;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Only one root pane is held, so building a second FileMenu would point every static helper at the
 * new root.
 */
public class FileMenu extends Menu {

    /**
     * Shared by all static helpers. Its centre is either unset or the TabPane with one tab per
     * tree, and openOrSelectTab clears its right side whenever it is called.
     */
    private static BorderPane rootPane;
    /**
     * Opened through the host services only when the user picks the open-site button in the
     * newer-format warning.
     */
    private static final String PROJECT_URL = "https://vendor.example/";

    public FileMenu(BorderPane root) {
        super(I18n.translate("label.file.title"));
        // Stored before the items are built; the item actions and the static helpers reach it
        // later.
        rootPane = root;
        addMenuItems();
        ControlBinder.bind(this, I18n.translate("label.file.title"), this.getClass());
    }

    private void addMenuItems() {
        MenuItem save = createSaveItem();
        ControlBinder.bind(save, "save", this.getClass());
        MenuItem saveAs = createSaveAsItem();
        ControlBinder.bind(saveAs, "multi", this.getClass());
        MenuItem newTree = createNewTreeItem();
        ControlBinder.bind(newTree, "newTree", this.getClass());
        MenuItem open = createOpenItem();
        ControlBinder.bind(open, "open", this.getClass());
        MenuItem print = createPrintItem();
        ControlBinder.bind(print, "print", this.getClass());
        Menu export = createExportMenu();
        Menu recent = createRecentMenu();
        Menu importMenu = createImportMenu();
        MenuItem exit = createExitItem();
        ControlBinder.bind(exit, "close", this.getClass());

        // Items show in this order: recent files at the top, then the tree actions, then import
        // and export, then exit, with separators between the groups.
        getItems().addAll(recent, new SeparatorMenuItem(), newTree, open, print, save, saveAs, new SeparatorMenuItem(), importMenu, export, new SeparatorMenuItem(), exit);
    }

    private Menu createRecentMenu() {
        Menu recent = new Menu(I18n.translate("label.file.recent"));
        ObservableList<String> recentFiles = AppContext.getInstance().getOptionsStore().getRecentFiles();
        // The listener rebuilds the submenu on every change to the stored list, and the direct
        // call below fills it once at start-up.
        recentFiles.addListener((ListChangeListener<String>) (c) -> refreshRecentMenu(recent, recentFiles));
        refreshRecentMenu(recent, recentFiles);
        return recent;
    }

    /**
     * Entries whose file no longer exists on disk are skipped, not removed from the stored list.
     * The separator and the clear-history item are added only when at least one entry is shown, so
     * an empty list, or one holding only missing files, leaves the submenu empty.
     */
    private void refreshRecentMenu(Menu recent, ObservableList<String> recentFiles) {
        boolean anyExists = false;
        recent.getItems().clear();
        for (String recentFile : recentFiles) {
            if (Files.exists(Path.of(recentFile))) {
                anyExists = true;
                MenuItem item = createRecentItem(recentFile, recent);
                recent.getItems().add(item);
            }
        }
        if (anyExists) {
            recent.getItems().add(new SeparatorMenuItem());
            MenuItem delete = new MenuItem(I18n.translate("action.delete.history"));
            // Clearing goes through the options store; the submenu changes only when the observed
            // list fires the listener above.
            delete.setOnAction(f -> AppContext.getInstance().getOptionsStore().clearRecentFiles());
            recent.getItems().add(delete);
        }
    }

    private MenuItem createRecentItem(String recentFile, Menu recent) {
        File file = new File(recentFile);
        // The label is the bare file name, so two files with the same name in different folders
        // show the same text.
        MenuItem item = new MenuItem(file.getName());
        ControlBinder.bind(item, "recentHistoryFile", this.getClass());
        item.setOnAction(e -> {
            // The file is checked again on click because it may have gone since the menu was
            // built. The item leaves only this submenu, and a later rebuild skips it again for as
            // long as the file is still missing.
            if (!file.exists()) {
                DialogSupport.showTextAlertOnMainWindow(
                        I18n.translate("msg.error.file_not_found_general"),
                        I18n.translate("msg.info.file_removed_from_recent"),
                        "",
                        Alert.AlertType.WARNING);
                recent.getItems().remove(item);
                return;
            }
            // openTree returns false when a tab of that name already exists or the file uses a
            // newer format; the last directory and the document path then stay as they were.
            if (!openTree(file)) {
                return;
            }
            AppContext.getInstance().getOptionsStore().setLastOpenDir(file.getParent());
            // Setting the path after a successful load also relabels the tab through its text
            // binding, to the file name without its extension.
            DocumentController.getInstance().getDocumentPath().set(file.toPath());
        });
        return item;
    }

    private MenuItem createPrintItem() {
        MenuItem print = new MenuItem(I18n.translate("action.print"));
        print.setAccelerator(new KeyCodeCombination(KeyCode.P, KeyCombination.SHORTCUT_DOWN));
        print.setOnAction(f -> {
            // A null instance means no tree is open, so only a toast is shown.
            if (DocumentController.getInstance() != null) {
                TreePrinter.print();
            } else {
                Toast.showToast(MainWindow.mainStage, I18n.translate("msg.error.no_active_tree"));
            }
        });
        return print;
    }

    private MenuItem createExitItem() {
        MenuItem exit = new MenuItem(I18n.translate("action.exit"));
        exit.setOnAction(e -> {
            // Every open tab's controller goes to the unsaved-changes check. Exit goes ahead only
            // when the check returns true, and the options, recent files among them, are saved
            // before the JVM stops.
            if (SaveHelper.checkUnsaved(SaveHelper.Mode.EXIT, AppContext.getInstance().getTabContexts().values().toArray(DocumentController[]::new))) {
                AppContext.getInstance().getOptionsStore().save();
                System.exit(0);
            }
        });
        // The window's close button is routed through this item. Consuming the event keeps the
        // window open until the exit action decides, so closing the window and choosing Exit take
        // one path. MainWindow.mainStage must already be set when the menu is built.
        MainWindow.mainStage.setOnCloseRequest((WindowEvent t) -> {
            t.consume();
            exit.fire();
        });
        return exit;
    }

    private MenuItem createOpenItem() {
        MenuItem open = new MenuItem(I18n.translate("action.load.pedigree"));
        open.setAccelerator(new KeyCodeCombination(KeyCode.O, KeyCombination.SHORTCUT_DOWN));
        open.setOnAction((ActionEvent t) -> {
            File selectedFile = MainWindow.fileChooser.openFileDialog(I18n.translate("action.open.pedigree"), FileChooserWrapper.ExtFilter.SAVE);
            // The document path is set only after a successful load, and that also renames the tab
            // to the file's name.
            if (selectedFile != null && openTree(selectedFile)) {
                DocumentController.getInstance().getDocumentPath().set(selectedFile.toPath());
            }
        });
        return open;
    }

    private MenuItem createNewTreeItem() {
        MenuItem newTree = new MenuItem(I18n.translate("label.file.new_tree"));
        // New trees cannot be created while the application is read-only.
        newTree.disableProperty().bind(AppContext.getInstance().getReadOnlyProperty());
        ControlBinder.bind(newTree, "newTree", this.getClass());
        newTree.setAccelerator(new KeyCodeCombination(KeyCode.N, KeyCombination.SHORTCUT_DOWN));
        newTree.setOnAction((ActionEvent t) -> {
            // The dialog is prefilled with the label text itself, which the user overwrites.
            TextInputDialog name = new TextInputDialog(I18n.translate("label.file.new_tree"));
            name.setTitle(I18n.translate("label.file.new_tree"));
            name.setHeaderText(I18n.translate("action.set_basic_info"));
            name.setContentText(I18n.translate("label.file.pedigree_name"));
            name.initOwner(MainWindow.mainStage);
            ((Stage) name.getDialogPane().getScene().getWindow()).getIcons().add(MainWindow.logo);

            TextField editor = name.getEditor();
            // A regex character class of the characters < > : " / \ | ? *. The doubled backslashes
            // are Java escaping for one literal backslash inside the class.
            String invalidChars = "[<>:\"/\\\\|?*]";
            // The formatter rejects the whole edit, typed or pasted, when the resulting text would
            // contain any forbidden character. Pasting "a/b", for example, leaves the field
            // unchanged.
            editor.setTextFormatter(new TextFormatter<>(change -> {
                String newText = change.getControlNewText();

                if (newText.matches(".*" + invalidChars + ".*")) {
                    return null;
                }
                return change;
            }));
            Node okButton = name.getDialogPane().lookupButton(ButtonType.OK);
            // OK stays disabled while the text is empty or only spaces.
            okButton.disableProperty().bind(Bindings.createBooleanBinding(
                    () -> editor.getText().trim().isEmpty(),
                    editor.textProperty()));

            Optional<String> result = name.showAndWait();
            if (result.isPresent() && !result.get().trim().isEmpty()) {
                String treeName = result.get().trim();
                // The duplicate is caught here so it gets a plain warning. The name check ignores
                // case, so "smith" clashes with a tab "Smith".
                if (hasTab(treeName)) {
                    DialogSupport.showTextAlertOnMainWindow(
                            I18n.translate("msg.warn.name_exists"),
                            I18n.translate("format.warn.tab_name_exists", treeName),
                            "",
                            Alert.AlertType.WARNING);
                    return;
                }
                // openOrSelectTab adds and selects the new tab, so the getInstance() calls that
                // follow act on it.
                openOrSelectTab(treeName);
                // Setting the path relabels the tab through its binding, which strips an
                // extension: the name "Family.v2" gives Path "Family.v2" and shows as "Family".
                DocumentController.getInstance().getDocumentPath().set(Path.of(treeName));
                FamilyTreeEditor.newTree();
                // The new tree is the undo baseline, so its first edit can be undone.
                UndoManager.reset();
                DocumentController.getInstance().getTreeBuilder().refresh();

                // Painting is queued with runLater, so it runs after this handler has returned and
                // after the refresh above.
                Platform.runLater(() -> {
                    DocumentController.getInstance().getTreeBuilder().getDrawing().paint();
                });
            }

        });
        return newTree;
    }

    /**
     * Name lookup ignoring case over the displayed tab texts.
     */
    static boolean hasTab(String name) {
        return findTab(name).isPresent();
    }

    /**
     * Returns empty while no TabPane exists yet. Names compare ignoring case and the first match
     * wins, so "SMITH" finds a tab labelled "Smith".
     */
    private static Optional<Tab> findTab(String name) {
        if (!(rootPane.getCenter() instanceof TabPane tabPane)) {
            return Optional.empty();
        }
        return tabPane.getTabs().stream()
                .filter(t -> t.getText().equalsIgnoreCase(name))
                .findFirst();
    }

    private MenuItem createSaveItem() {
        MenuItem save = new MenuItem(I18n.translate("action.save.sav"));
        // Saving is disabled in read-only mode; the same check is repeated inside saveTree for
        // other callers.
        save.disableProperty().bind(AppContext.getInstance().getReadOnlyProperty());
        save.setAccelerator(new KeyCodeCombination(KeyCode.S, KeyCombination.SHORTCUT_DOWN));
        save.setOnAction(e -> saveTree());
        return save;
    }

    private Menu createExportMenu() {
        Menu export = new Menu(I18n.translate("action.export"));
        MenuItem saveImage = createImageItem();
        ControlBinder.bind(saveImage, "image", this.getClass());
        // Both risk exports share one item factory and differ only in file type and writer method.
        MenuItem canRisk = createExportItem(FileType.CANRISK, RiskExporter::writeCanRiskFile);
        ControlBinder.bind(canRisk, "fbrekExport", this.getClass());
        MenuItem heredicare = createExportItem(FileType.HEREDICARE, RiskExporter::writeHerediCaReFile);
        ControlBinder.bind(heredicare, "heredicareExport", this.getClass());
        MenuItem documentation = createDocumentationItem();
        ControlBinder.bind(documentation, "documentation", this.getClass());
        export.getItems().addAll(saveImage, canRisk, heredicare, documentation);
        return export;
    }

    private MenuItem createDocumentationItem() {
        MenuItem documentation = new MenuItem(I18n.translate("action.export.documentation"));
        documentation.setOnAction(e -> {
            if (DocumentController.getInstance() == null) {
                Toast.showToast(MainWindow.mainStage, I18n.translate("msg.error.no_active_tree"));
                return;
            }
            Optional<ExportDialog.Selection> selection = ExportDialog.show();
            if (selection.isEmpty()) {
                return;
            }
            Set<Person> focus = selection.get().getPersons();
            var options = selection.get().getOptions();
            // the family information as the side panel shows it, saved or not
            DocumentController.getInstance().getDocument().setFamilyInfo(DocumentController.getInstance().getRichTextEditor().toBytes());
            // This first export, without images, serves as a check: an empty result stops the
            // action before any save dialog opens.
            var preview = TextExporter.export(focus, false, options);
            if (preview.isEmpty()) {
                Toast.showToast(MainWindow.mainStage, I18n.translate("msg.error.export_empty"));
                return;
            }
            File target = MainWindow.fileChooser.saveFileDialogWithSuffix(FileType.DOCUMENTATION);
            if (target == null) {
                return;
            }
            // Images are included only when the chosen name ends in ".doc", in any case; every
            // other suffix gets the text-only export, which is built a second time for writing.
            boolean includeImages = target.getName().toLowerCase().endsWith(".doc");
            try {
                Files.writeString(target.toPath(), TextExporter.export(focus, includeImages, options), StandardCharsets.UTF_8);
                // If the document has an import source, its file list is replaced by the one
                // written file and it is saved.
                DocumentController.getInstance().getImportSource().ifPresent(source -> {
                    source.setFiles(List.of(target.toString()));
                    source.save();
                });
            } catch (IOException ex) {
                // Write failures leave the handler as unchecked exceptions; no dialog is shown
                // here.
                throw new RuntimeException(ex);
            }
        });
        return documentation;
    }

    private Menu createImportMenu() {
        Menu importMenu = new Menu(I18n.translate("action.import"));
        MenuItem pligu = createPliguImportItem();
        ControlBinder.bind(pligu, "pliguImport", this.getClass());
        MenuItem canRiskImport = createCanRiskImportItem();
        ControlBinder.bind(canRiskImport, "canRiskImport", this.getClass());
        importMenu.getItems().addAll(pligu, canRiskImport);
        return importMenu;
    }

    private MenuItem createPliguImportItem() {
        MenuItem pligu = new MenuItem(I18n.translate("label.file.pligu"));
        // Importing is disabled in read-only mode, since it opens a new tree.
        pligu.disableProperty().bind(AppContext.getInstance().getReadOnlyProperty());
        pligu.setOnAction((ActionEvent t) -> {
            File selectedFile = MainWindow.fileChooser.openFileDialog(I18n.translate("action.open.pedigree"), FileChooserWrapper.ExtFilter.XML);
            if (selectedFile != null) {
                openPligu(selectedFile);
            }
        });
        return pligu;
    }

    private MenuItem createCanRiskImportItem() {
        MenuItem canRisk = new MenuItem(I18n.translate("label.file.canrisk_txt"));
        canRisk.disableProperty().bind(AppContext.getInstance().getReadOnlyProperty());
        canRisk.setOnAction((ActionEvent t) -> {
            File selectedFile = MainWindow.fileChooser.openFileDialog(I18n.translate("action.open.pedigree"), FileChooserWrapper.ExtFilter.CANRISK);
            // A name ending in ".pdf", in any case, goes to the report parser; every other file
            // picked through the CanRisk filter goes to openXml.
            if (selectedFile != null && selectedFile.getName().toLowerCase().endsWith(".pdf")) {
                openCanRiskReport(selectedFile);
            } else if (selectedFile != null) {
                openXml(selectedFile);
            }
        });
        return canRisk;
    }

    private MenuItem createSaveAsItem() {
        MenuItem saveAs = new MenuItem(I18n.translate("action.save.as"));
        saveAs.setAccelerator(new KeyCodeCombination(KeyCode.S, KeyCombination.SHIFT_DOWN, KeyCombination.SHORTCUT_DOWN));
        saveAs.setOnAction((ActionEvent t) -> {
            // Save As only opens the export window when a tree is open; with none open nothing
            // happens, with no toast.
            if (DocumentController.getInstance() != null) {
                new ExportWindow(MainWindow.mainStage);
            }
        });
        return saveAs;
    }

    private MenuItem createExportItem(FileType type, BiConsumer<File, Person> writer) {
        // The visible label is the type's suffix label with every underscore removed, so a label
        // "A_B" would show as "AB".
        String label = type.getSuffixLabel().replace("_", "");
        MenuItem item = new MenuItem(label);
        item.setOnAction(e -> {
            if (DocumentController.getInstance() != null) {
                // The person is picked first and the file second; cancelling either step stops the
                // export without writing anything.
                Optional<Person> result = ExportWindow.pickPerson().showAndWait();
                if (result.isPresent()) {
                    File file = MainWindow.fileChooser.saveFileDialogWithSuffix(type);
                    if (file != null) {
                        writer.accept(file, result.get());
                    }
                }
            } else {
                Toast.showToast(MainWindow.mainStage, I18n.translate("msg.error.no_active_tree"));
            }
        });
        return item;
    }

    private MenuItem createImageItem() {
        MenuItem saveImage = new MenuItem(I18n.translate("label.file.image_alt"));
        saveImage.setOnAction(e -> {
            if (DocumentController.getInstance() != null) {
                File file = MainWindow.fileChooser.saveFileDialogWithSuffix(FileType.IMAGE);
                if (file != null) {
                    try {
                        exportImage(file);
                        // After a successful export the import source, if any, records the image
                        // as its only file and is saved.
                        DocumentController.getInstance().getImportSource().ifPresent(source -> {
                            source.setFiles(List.of(file.toString()));
                            source.save();
                        });
                    } catch (IOException ex) {
                        // An export failure leaves the handler unchecked, with no dialog shown.
                        throw new RuntimeException(ex);
                    }
                }
            } else {
                Toast.showToast(MainWindow.mainStage, I18n.translate("msg.error.no_active_tree"));
            }
        });
        return saveImage;
    }

    public static void exportImage(File file) throws IOException {
        // Receives the PDF that FontNames.export builds from the drawing. IOException is wrapped
        // unchecked because a Consumer cannot throw it.
        Consumer<PDDocument> outputDoc = (PDDocument doc) -> {
            try {
                // The extension decides the output: "pdf" (any case) saves the PDF as it is. Any
                // other extension, such as "png", renders page 0 at the configured DPI and passes
                // the extension to ImageIO as the format name; a format without a writer fails.
                if (!FilenameUtils.getExtension(file.getName()).equalsIgnoreCase("pdf")) {
                    String suffix = FilenameUtils.getExtension(file.getName());
                    // Page 0 is rendered at the DPI from the settings, as RGB without alpha.
                    BufferedImage bim = new PDFRenderer(doc).renderImageWithDPI(0, AppContext.getInstance().getSettings().getDpi(), ImageType.RGB);
                    if (!ImageIO.write(bim, suffix, file)) {
                        throw new IOException("No image writer for \"" + suffix + "\": " + file);
                    }
                    // Frees the image's resources once it has been written.
                    bim.flush();
                } else {
                    doc.save(file);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        };
        FontNames savePdf = new FontNames();
        // The current tree's drawing is used with no null check, so callers must make sure a tree
        // is open.
        savePdf.export(DocumentController.getInstance().getTreeBuilder().getDrawing(), outputDoc);
    }

    /**
     * Returns false after warnTabExists when a tab with that name, ignoring case, exists.
     * Otherwise it adds a tab for a fresh DocumentController, selects it and returns true. The
     * first call creates the TabPane and installs its listeners once; later calls reuse it.
     */
    public static boolean openOrSelectTab(String tabName) {
        // The right panel is cleared on every call, even when the name is refused.
        rootPane.setRight(null);
        if (rootPane.getCenter() instanceof TabPane tabPane) {
            Optional<Tab> existing = findTab(tabName);
            if (existing.isPresent()) {
                warnTabExists(tabName, tabPane, existing.get());
                return false;
            }
            addTab(tabName, tabPane);
        } else {
            TabPane tabPane = new TabPane();
            // The pane is made a drop target once, when it is created, so drops work for all later
            // tabs.
            ClipboardInteractions.enableDropTarget(tabPane);
            rootPane.setCenter(tabPane);
            addTab(tabName, tabPane);
            tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.ALL_TABS);
            tabPane.setTabDragPolicy(TabPane.TabDragPolicy.REORDER);
            // Undo and redo follow the history of the tab shown.
            tabPane.getSelectionModel().selectedItemProperty().addListener((o, old, tab) -> {
                if (DocumentController.getInstance() != null) UndoManager.refreshMenuItems();
                else {
                    // With no tree open there is nothing to undo or redo.
                    UndoManager.getUndoItem().setDisable(true);
                    UndoManager.getRedoItem().setDisable(true);
                }
            });
            // Page Up moves to the next tab and Page Down to the previous one; both events are
            // consumed.
            tabPane.addEventHandler(KeyEvent.KEY_PRESSED, t -> {
                if (t.getCode() == KeyCode.PAGE_UP) {
                    tabPane.getSelectionModel().selectNext();
                    t.consume();
                } else if (t.getCode() == KeyCode.PAGE_DOWN) {
                    tabPane.getSelectionModel().selectPrevious();
                    t.consume();
                }
                
                // Arrow keys are consumed at the tab pane, so they bubble no further up the scene.
                if (t.getCode() == KeyCode.LEFT || t.getCode() == KeyCode.RIGHT || t.getCode() == KeyCode.UP || t.getCode() == KeyCode.DOWN) {
                    t.consume();
                }
            });
        }
        return true;
    }

    private static void warnTabExists(String tabName, TabPane tabPane, Tab existing) {
        // OK carries CANCEL_CLOSE data and switching carries OK_DONE, so closing the dialog or
        // pressing OK leaves the selection as it is.
        ButtonType ok = new ButtonType(I18n.translate("action.ok"), ButtonBar.ButtonData.CANCEL_CLOSE);
        ButtonType moveToTab = new ButtonType(I18n.translate("action.switch_to_tab"), ButtonBar.ButtonData.OK_DONE);
        Alert alert = new javafx.scene.control.Alert(Alert.AlertType.WARNING);
        alert.setTitle(I18n.translate("msg.warn.name_exists"));
        alert.setHeaderText(I18n.translate("format.warn.tab_name_exists", tabName));
        alert.initOwner(MainWindow.mainStage);
        // The icon is added once the dialog's window is shown.
        alert.setOnShown(f -> ((Stage) alert.getDialogPane().getScene().getWindow()).getIcons().add(MainWindow.logo));
        alert.getButtonTypes().setAll(ok, moveToTab);
        Optional<ButtonType> clicked = alert.showAndWait();
        if (clicked.isPresent() && clicked.get() == moveToTab) {
            tabPane.getSelectionModel().select(existing);
        }
    }

    private static void addTab(String treeName, TabPane tabPane) {
        // Each tab owns a new controller, so document, undo state and editor are per tab.
        DocumentController tabContext = new DocumentController();
        // Until it has a file of its own, a tree is named after its tab, as File › New names it, so
        // the files saved or copied from an imported tree get that name too.
        tabContext.getDocumentPath().set(Path.of(treeName));
        Tab newTab = new Tab(treeName);
        // The label follows the document path: "/data/Tree.sav" shows as "Tree", and a null or
        // blank path falls back to the name given here.
        newTab.textProperty().bind(Bindings.createStringBinding(() ->
                tabContext.getDocumentPath().get() != null && !tabContext.getDocumentPath().get().toString().isBlank()
                        ? FilenameUtils.removeExtension(tabContext.getDocumentPath().get().getFileName().toString())
                        : treeName,
                tabContext.getDocumentPath()));
        // The controller is registered in the shared map before the tab is added and selected; the
        // content pane is built after the selection.
        AppContext.getInstance().getTabContexts().put(newTab, tabContext);
        tabPane.getTabs().add(newTab);
        tabPane.getSelectionModel().select(newTab);
        newTab.setContent(new FamilyTreePane(tabContext));
        ContextMenu contextMenu = new ContextMenu();
        MenuItem rename = new MenuItem(I18n.translate("action.rename"));
        rename.setOnAction(f -> {
            String current = newTab.getText();
            String newName;
            // Loops until the name clashes with no other tab. Cancel, a blank name or the current
            // name (ignoring case) ends it without change. On a clash, for example "Jones" while a
            // tab "jones" exists, a warning shows and the dialog reopens with "Jones" prefilled;
            // pressing OK on it unchanged then ends the loop.
            while (true) {
                TextInputDialog name = new TextInputDialog(current);
                name.setTitle(I18n.translate("action.rename"));
                name.setHeaderText(I18n.translate("msg.prompt.enter_name"));
                name.setContentText(I18n.translate("label.person.name"));
                ((Stage) name.getDialogPane().getScene().getWindow()).getIcons().add(MainWindow.logo);

                Optional<String> input = name.showAndWait();
                if (input.isEmpty()) {
                    return;
                }
                // An extension is stripped, so "Tree.sav" becomes "Tree".
                newName = FilenameUtils.removeExtension(input.get().trim());
                if (newName.isEmpty() || newName.equalsIgnoreCase(current)) {
                    return;
                }
                // The tab being renamed never counts as a clash with itself.
                if (findTab(newName).filter(t -> t != newTab).isEmpty()) {
                    break;
                }
                DialogSupport.showTextAlertOnMainWindow(
                        I18n.translate("msg.warn.name_exists"),
                        I18n.translate("format.warn.tab_name_exists", newName),
                        "",
                        Alert.AlertType.WARNING);
                current = newName;
            }
            // A path with a folder keeps the folder and gets newName.sav, so "/data/Old.sav"
            // becomes "/data/New.sav". A bare-name path, as for a new or imported tree, becomes
            // just the new name. Either way the tab label follows through its binding.
            Path oldPath = tabContext.getDocumentPath().get();
            if (oldPath != null && oldPath.getParent() != null) {
                tabContext.getDocumentPath().set(oldPath.getParent().resolve(newName + ".sav"));
            } else {
                tabContext.getDocumentPath().set(Path.of(newName));
            }
            FamilyTreeFile.deleteAutosave(tabContext);
        });
        contextMenu.getItems().add(rename);
        newTab.setContextMenu(contextMenu);
        newTab.setOnCloseRequest(e -> {
            // Consuming the event vetoes the close when the unsaved-changes check returns false;
            // otherwise the controller leaves the shared map.
            if (!SaveHelper.checkUnsaved(SaveHelper.Mode.CLOSE, tabContext)) {
                e.consume();
            } else {
                AppContext.getInstance().getTabContexts().remove(newTab);
            }

        });
        // getDocument() is read only when the runnable runs. A document the caller loads in the
        // same event, as openTree does, is therefore the one whose family information reaches the
        // editor.
        Platform.runLater(() -> {
            tabContext.getRichTextEditor().load(tabContext.getDocument().getFamilyInfo());
        });
    }

    /**
     * Removes the selected tab without the unsaved-changes check or the tab's close handler. The
     * loaders call it to take back a tab they just opened and selected.
     */
    public static void closeCurrentTab() {
        if (rootPane.getCenter() instanceof TabPane tabPane) {
            Tab current = tabPane.getSelectionModel().getSelectedItem();
            tabPane.getTabs().remove(current);
            AppContext.getInstance().getTabContexts().remove(current);
        }
    }

    public static boolean saveTree() {
        // In read-only mode nothing is saved and true is returned.
        if (!AppContext.getInstance().getReadOnlyProperty().get()) {
            if (DocumentController.getInstance() != null) {
                Path treePath = DocumentController.getInstance().getDocumentPath().get();
                DocumentController.getInstance().getDocument().setFamilyInfo(DocumentController.getInstance().getRichTextEditor().toBytes());
                // A direct save happens only for an existing file whose path ends in ".sav". A
                // bare tab name, another suffix or a deleted file goes to the save dialog instead.
                if (!treePath.toString().isBlank() && treePath.toString().endsWith(".sav") && treePath.toFile().exists()) {
                    // A true result from mergeFromFile is taken to mean there is nothing to save,
                    // and only a toast is shown.
                    if (!DocumentController.getInstance().getDocument().mergeFromFile(treePath)) {
                        // The path already ends in ".sav", so this rebuilds the same name:
                        // "/data/Tree.sav" gives "/data/Tree" plus ".sav".
                        String fileName = FilenameUtils.removeExtension(treePath.toString()) + ".sav";
                        FamilyTreeFile.save(fileName, true);
                        AppContext.getInstance().getOptionsStore().addRecentFile(fileName);
                        Toast.showToast(MainWindow.mainStage, I18n.translate("msg.info.file_saved"));
                        DocumentController.getInstance().getImportSource().ifPresent(source -> {
                            source.setFiles(List.of(fileName));
                            source.save();
                        });
                        return true;
                    } else {
                        Toast.showToast(MainWindow.mainStage, I18n.translate("msg.info.no_changes"));
                        return true;
                    }
                }
                // Returns false when the save dialog is cancelled.
                return chooseFile(FileType.SAVE, f -> {
                    DocumentController.getInstance().getDocument().setFamilyInfo(DocumentController.getInstance().getRichTextEditor().toBytes());
                    FamilyTreeFile.save(f.toString(), true);
                    AppContext.getInstance().getOptionsStore().addRecentFile(f.toString());
                    DocumentController.getInstance().getImportSource().ifPresent(source -> {
                        source.setFiles(List.of(f.toString()));
                        source.save();
                    });
                });
            } else {
                Toast.showToast(MainWindow.mainStage, I18n.translate("msg.error.no_active_tree"));
            }
        }
        // Read-only mode and the no-tree case both end here with true.
        return true;
    }

    /**
     * Returns true only when a file was chosen and saveFunction ran; it returns false on cancel or
     * when no tree is open.
     */
    public static boolean chooseFile(FileType type, Consumer<File> saveFunction) {
        if (DocumentController.getInstance() != null) {
            File f = MainWindow.fileChooser.saveFileDialogWithSuffix(type);
            if (f != null) {
                saveFunction.accept(f);
                return true;
            }
        } else {
            Toast.showToast(MainWindow.mainStage, I18n.translate("msg.error.no_active_tree"));
        }
        return false;
    }

    public static void openPligu(File file) {
        try {
            // The tab is named after the file without its extension, so "Family.xml" opens as
            // "Family".
            if (!openOrSelectTab(FilenameUtils.removeExtension(file.getName()))) {
                return;
            }
            PliguParser.ParseResult result = PliguParser.parse(file.toString());
            // Warnings are shown before errors.
            PliguDialogs.show(result.getWarnings(), Alert.AlertType.WARNING);
            PliguDialogs.show(result.getErrors(), Alert.AlertType.ERROR);
            // The parsed tree becomes the undo baseline.
            UndoManager.reset();
            DocumentController.getInstance().getTreeBuilder().refresh();
        } catch (Exception e) {
            closeCurrentTab();
            throw new RuntimeException(e);
        }
    }

    public static void openXml(File file) {
        try {
            if (!openOrSelectTab(FilenameUtils.removeExtension(file.getName()))) {
                return;
            }
            RiskImporter importer = new RiskImporter();
            // A false import result returns without resetting undo or refreshing, and the tab
            // stays open.
            if (!importer.importFile(file.toPath())) {
                return;
            }
            UndoManager.reset();
            DocumentController.getInstance().getTreeBuilder().refresh();
        } catch (Exception e) {
            closeCurrentTab();
            throw new RuntimeException(e);
        }
    }

    public static void openCanRiskReport(File file) {
        CanRiskReport report;
        try {
            // The report is parsed before any tab opens, so a malformed file opens no tab. Its
            // error message goes to a dialog, and other I/O failures are rethrown unchecked.
            report = CanRiskReport.parseFile(file);
        } catch (CanRiskReport.CanRiskException e) {
            DialogSupport.showTextAlertOnMainWindow(
                    I18n.translate("msg.error.canrisk_report"),
                    file.getName(), e.getMessage(), Alert.AlertType.ERROR);
            return;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        try {
            if (!openOrSelectTab(FilenameUtils.removeExtension(file.getName()))) {
                return;
            }
            RiskImporter importer = new RiskImporter();
            importer.importLines(report.getLines());
            // The proband's info is set only when the report note is not blank. A RichTextEditor
            // that is used only here turns the note text into the editor's byte format.
            importer.getProband().filter(p -> !report.getNote().isBlank()).ifPresent(p -> {
                RichTextEditor editor = new RichTextEditor();
                editor.setText(report.getNote());
                p.setInfo(editor.toBytes());
            });
            UndoManager.reset();
            DocumentController.getInstance().getTreeBuilder().refresh();
        } catch (Exception e) {
            closeCurrentTab();
            throw new RuntimeException(e);
        }
        // Reached only after a successful import; an existing tab name returns before this dialog.
        DialogSupport.showTextAlertOnMainWindow(
                I18n.translate("msg.info.canrisk_report"),
                file.getName(), I18n.translate("msg.info.canrisk_report.detail"), Alert.AlertType.INFORMATION);
    }

    public static void importFile(File file) {
        // A single file takes the same path as a batch of one.
        importWebFiles(java.util.List.of(file));
    }

    public static void importWebFiles(java.util.List<File> files) {
        // Read-only mode or an empty list does nothing.
        if (AppContext.getInstance().getReadOnlyProperty().get() || files.isEmpty()) {
            return;
        }
        java.util.List<Path> paths = files.stream().map(File::toPath).toList();
        // The import runs off the FX thread, and its result is then applied back on it.
        processWebImport(runWebImport(() -> WebImporter.importFiles(paths)));
    }

    public static void importClipboardImage(BufferedImage image) {
        if (AppContext.getInstance().getReadOnlyProperty().get()) {
            return;
        }
        // A fixed tab name is used, so a second clipboard import while that tab is open is refused
        // with the tab-exists warning.
        String tabName = I18n.translate("label.web_import.clipboard");
        processWebImport(runWebImport(() -> WebImporter.importImage(image, tabName)));
    }

    private static void processWebImport(WebImporter.ImportResult result) {
        // PDF files from the result go to the form importer on their own, before and apart from
        // the entries.
        result.getPdfFiles().forEach(pdf -> PdfFormImporter.importPdf(pdf.toFile()));
        List<String> failureLines = new ArrayList<>();
        for (WebImporter.ImportEntry entry : result.getEntries()) {
            // An entry whose tab name already exists is skipped after the warning, and the loop
            // moves on.
            if (!openOrSelectTab(entry.getTabName())) {
                continue;
            }
            try {
                TreeImport tree = new TreeImport();
                tree.load(entry);
                tree.build();
                DiseaseSuggestionDialog.showSuggestions(tree.getSuggestions());
                UndoManager.reset();
                DocumentController.getInstance().getTreeBuilder().refresh();
                // Only the first path of an entry becomes the file chooser's selection and the
                // document path, which also relabels the tab.
                Path firstPath = entry.getPaths().isEmpty() ? null : entry.getPaths().getFirst();
                if (firstPath != null) {
                    MainWindow.fileChooser.setSelectedFileAndDirectory(firstPath.toFile());
                    DocumentController.getInstance().getDocumentPath().set(firstPath);
                }
            } catch (Exception e) {
                closeCurrentTab();
                // The exception leaves the loop, so later entries and the failure report are not
                // processed.
                throw new RuntimeException(e);
            }
        }
        for (WebImporter.FailedEntry failed : result.getFailures()) {
            // Only the reason code is logged, not file names.
            SecurityLog.log(SecurityLog.Area.IMPORT,
                    "Web-Fragebogen nicht eingelesen (" + failed.getReason().getCode() + ")");
            // With no paths the failure's name is used; otherwise the file names are joined, so
            // a.html and b.pdf give "a.html, b.pdf".
            String fileName = failed.getPaths().isEmpty()
                    ? failed.getName()
                    : String.join(", ", failed.getPaths().stream().map(p -> p.getFileName().toString()).toList());
            failureLines.add(I18n.translate(
                    "format.web_import.failed_entry",
                    fileName,
                    failed.getReason().describe()));
        }
        // All failures are reported in one dialog, one line each.
        if (!failureLines.isEmpty()) {
            DialogSupport.showTextAlertOnMainWindow(
                    I18n.translate("msg.error.web_import.title"),
                    I18n.translate("msg.error.web_import.header"),
                    String.join("\n", failureLines),
                    Alert.AlertType.ERROR);
        }
    }

    // Runs the import on a worker thread while a nested FX event loop keeps the UI responsive.
    private static WebImporter.ImportResult runWebImport(Supplier<WebImporter.ImportResult> importer) {
        // The main stage may be null or have no scene yet, so the wait cursor is optional.
        Scene scene = MainWindow.mainStage == null ? null : MainWindow.mainStage.getScene();
        if (scene != null) {
            scene.setCursor(Cursor.WAIT);
        }
        // This object pairs the enter and exit calls of the nested loop.
        Object finished = new Object();
        // One-element arrays carry the result and any throwable out of the worker lambda, which
        // can only capture effectively final variables.
        final WebImporter.ImportResult[] holder = new WebImporter.ImportResult[1];
        final Throwable[] failure = new Throwable[1];
        Thread worker = new Thread(() -> {
            try {
                holder[0] = importer.get();
            } catch (RuntimeException | Error e) {
                failure[0] = e;
            } finally {
                // The exit is posted to the FX thread, which runs it only inside the nested loop
                // entered below. The loop therefore ends even when the worker finishes first or
                // fails.
                Platform.runLater(() -> Platform.exitNestedEventLoop(finished, null));
            }
        }, "web-import");
        // A daemon thread does not keep the JVM alive if the application exits during an import.
        worker.setDaemon(true);
        worker.start();
        // Blocks this call until the worker's exit request runs, while FX events keep being
        // processed.
        Platform.enterNestedEventLoop(finished);
        if (scene != null) {
            scene.setCursor(Cursor.DEFAULT);
        }
        // A worker failure is rethrown on the FX thread with its original type.
        if (failure[0] instanceof RuntimeException runtimeException) {
            throw runtimeException;
        }
        if (failure[0] instanceof Error error) {
            throw error;
        }
        // Without a failure this is whatever the importer returned.
        return holder[0];
    }

    private static void showNewerFormatWarning(File file, FormatVersionException e) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle(I18n.translate("label.newer_format.title"));
        alert.setHeaderText(I18n.translate("label.newer_format.header"));
        // A blank writer version shows the translated unknown-version text instead.
        String versionText = e.getWriterVersion().isBlank()
                ? I18n.translate("label.newer_format.unknown_version")
                : e.getWriterVersion();
        alert.setContentText(I18n.translate("format.newer_format.text",
                file.getName(), versionText, AboutWindow.getAppVersion()));
        ButtonType ok = new ButtonType(I18n.translate("label.common.noted"),
                ButtonBar.ButtonData.CANCEL_CLOSE);
        ButtonType openSite = new ButtonType(I18n.translate("action.version_notice.open"),
                ButtonBar.ButtonData.OK_DONE);
        alert.getButtonTypes().setAll(openSite, ok);
        DialogSupport.installContentFallback(alert);
        // An owner is set only while the main stage exists and is showing.
        if (MainWindow.mainStage != null && MainWindow.mainStage.isShowing()) {
            alert.initOwner(MainWindow.mainStage);
        }
        // Only the open-site button opens the project page; the other button or closing the dialog
        // does nothing more.
        alert.showAndWait()
                .filter(r -> r == openSite)
                .ifPresent(r -> StammbaumApp.hostServices.showDocument(PROJECT_URL));
    }

    public static boolean openTree(File file) {
        try {
            // A refused tab name returns false, after the warning, and nothing is loaded.
            if (!openOrSelectTab(FilenameUtils.removeExtension(file.getName()))) {
                return false;
            }
            FamilyTreeFile document = FamilyTreeFile.load(file.toPath());
            // Loading goes into the tab just opened and selected.
            DocumentController.getInstance().loadDocument(document);
            UndoManager.reset();
            DocumentController.getInstance().getTreeBuilder().refresh();
            // Only successful loads enter the recent-files list.
            AppContext.getInstance().getOptionsStore().addRecentFile(file.toString());
            return true;
        } catch (FormatVersionException e) {
            closeCurrentTab();
            showNewerFormatWarning(file, e);
            return false;
        } catch (DataIoException e) {
            closeCurrentTab();
            // The translated unreadable-file header becomes the exception message, with the
            // original as its cause.
            throw new RuntimeException(I18n.translate("label.unreadable_file.header"), e);
        } catch (IOException e) {
            closeCurrentTab();
            throw new RuntimeException(e);
        }
    }
}
