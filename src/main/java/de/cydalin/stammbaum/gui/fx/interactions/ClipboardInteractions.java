/*
 * Connects the application to the system clipboard, the copy and paste shortcuts and drag and
 * drop, both for exporting the open tree as files and for importing files. On export,
 * copyToClipboard and startDragExport check the ID setting and find a reference person. They then
 * call awaitExportFiles, which runs prepareExportFiles on a worker thread while a nested FX event
 * loop keeps the window responsive, and put the resulting temporary files on the clipboard or a
 * dragboard. On import, paste and drop pass files through openFiles to a batch web import or to
 * openFile, which dispatches by extension and then lets applyLoadedFile move path and external ID
 * onto the newly created DocumentController. All methods share state through the
 * DocumentController and AppContext singletons.
 */
package de.cydalin.stammbaum.gui.fx.interactions;

import de.cydalin.stammbaum.controller.DateFormats;
import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.controller.AppContext;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.ReferencePerson;
import de.cydalin.stammbaum.controller.pdf.importer.PdfFormImporter;
import de.cydalin.stammbaum.data.io.ExternalRecord;
import de.cydalin.stammbaum.data.io.FamilyTreeFile;
import de.cydalin.stammbaum.data.io.web.WebFileTypes;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.fbrek.RiskExporter;
import de.cydalin.stammbaum.gui.fx.MainWindow;
import de.cydalin.stammbaum.gui.fx.controls.Toast;
import de.cydalin.stammbaum.gui.fx.menu.FileMenu;
import de.cydalin.stammbaum.gui.fx.menu.FileType;
import de.cydalin.stammbaum.gui.fx.menu.TextExporter;
import de.cydalin.stammbaum.gui.fx.pane.window.ExportWindow;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.stage.Stage;

import org.apache.commons.io.FilenameUtils;
import org.fxmisc.richtext.GenericStyledArea;

public class ClipboardInteractions {

    /**
     * Built once when the class is initialised, so the text keeps the language that was active at
     * that moment.
     */
    private static final String missingIdMessage
            = I18n.translate("msg.error.id_missing_for", DateFormats.idLabel);

    /**
     * Registers an event filter rather than a handler, so it sees key presses before the focused
     * node does. SHORTCUT_DOWN matches Ctrl on Windows and Linux and Cmd on macOS.
     */
    public static void installShortcuts(Stage stage) {
        KeyCodeCombination pasteCombination = new KeyCodeCombination(KeyCode.V, KeyCombination.SHORTCUT_DOWN);
        KeyCodeCombination copyCombination = new KeyCodeCombination(KeyCode.C, KeyCombination.SHORTCUT_DOWN);
        stage.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            // Leave native clipboard behaviour inside text controls.
            if (pasteCombination.match(event)) {
                Scene scene = stage.getScene();
                if (scene == null) {
                    return;
                }
                if(scene.getFocusOwner() instanceof TextInputControl) {
                    return;
                }
                // Rich text areas from RichTextFX are not TextInputControls, so they need their
                // own check to keep their own paste.
                if(scene.getFocusOwner() instanceof GenericStyledArea<?, ?, ?>) {
                    return;
                }
                // The key press is consumed only when pasteFromClipboard reports that it handled
                // files or an image; otherwise it continues to the focused node.
                if(pasteFromClipboard(stage.getScene())) {
                    event.consume();
                }
            }
            if (copyCombination.match(event)) {
                // With no visible persons the copy shortcut is not consumed, so the key press goes
                // on to normal handling. With no tree open it copies as Edit › Copy does, which
                // says there is nothing to copy.
                if (DocumentController.getInstance() != null && DocumentController.getInstance().getVisiblePersons().isEmpty()) {
                    return;
                }
                Scene scene = stage.getScene();
                if (scene == null) {
                    return;
                }
                if(scene.getFocusOwner() instanceof TextInputControl) {
                    return;
                }
                if(scene.getFocusOwner() instanceof GenericStyledArea<?, ?, ?>) {
                    return;
                }
                // Once this point is reached the event is always consumed, even when
                // copyToClipboard only shows an error toast.
                copyToClipboard(stage);
                event.consume();
            }
        });
    }

    public static void copyToClipboard(Stage stage) {
        if(DocumentController.getInstance() != null) {
            // With history saving enabled, export needs a stored last ID. If it is blank the user
            // is prompted to record one and nothing is copied.
            if (AppContext.getInstance().getSettings().isSaveHistory()
                    && AppContext.getInstance().getOptionsStore().getLastId().isBlank()) {
                Toast.showToast(stage, missingIdMessage);
                FamilyTreeFile.recordChangeWithPrompt(true);
                return;
            }
            Set<FileType> exportTypes = AppContext.getInstance().getSettings().getFilesForDragAndDrop();

            Optional<Person> referencePerson = ReferencePerson.findReferencePerson(DocumentController.getInstance().getVisiblePersons());
            // Only these three export types need a person, so the picker dialog appears only when
            // one of them is selected. The dialog result may still be empty, and
            // prepareExportFiles then produces no risk files.
            if (referencePerson.isEmpty() && (exportTypes.contains(FileType.CANRISK) || exportTypes.contains(FileType.HEREDICARE)
                    || exportTypes.contains(FileType.DOCUMENTATION))) {
                referencePerson = ExportWindow.pickPerson().showAndWait();
            }
            // Blocks this FX callback in a nested event loop until the worker thread has written
            // the files.
            List<File> files = awaitExportFiles(referencePerson);
            // An empty list means nothing was produced, for example after a risk export validation
            // error that prepareExportFiles has already reported, so the clipboard keeps its old
            // content.
            if(files.isEmpty()) {
                return;
            }

            final Clipboard clipboard = Clipboard.getSystemClipboard();
            final ClipboardContent content = new ClipboardContent();
            content.putFiles(files);
            clipboard.setContent(content);

            // The count is read back from the clipboard content. One file selects the singular
            // text, while three files give "format.file.count" with 3.
            int fileCount = content.getFiles().size();
            String countText = fileCount == 1
                    ? I18n.translate("format.file.count_single")
                    : I18n.translate("format.file.count", fileCount);
            Toast.showToast(stage, "📋 " +I18n.translate("msg.info.copied_to_clipboard", countText));
        } else {
            Toast.showToast(stage, "❌ " + I18n.translate("msg.error.nothing_to_copy"));
        }
    }

    /**
     * Returns true when files or an image were handled, including the case where every file was
     * filtered out and a warning was shown. This return value decides whether the paste shortcut
     * is consumed.
     */
    public static boolean pasteFromClipboard(Scene scene) {
        final Clipboard clipboard = Clipboard.getSystemClipboard();
        if(clipboard.hasString()) {
            final String text = clipboard.getString();
        }
        // Files take precedence over an image when the clipboard offers both.
        if(clipboard.hasFiles()) {
            List<File> files = clipboard.getFiles();
            if(files != null && !files.isEmpty()) {
                // Files are passed on as soon as at least one is importable. The others reach
                // openFile, which ignores extensions it has no branch for.
                if (files.stream().noneMatch(ClipboardInteractions::isImportableFile)) {
                    Toast.showToast((Stage) scene.getWindow(), "❌ " + I18n.translate("msg.warn.empty_cache_filtered"));
                } else {
                    openFiles(files);
                }
                return true;
            } else {
                // A clipboard that claims files but yields none is cleared. The method then
                // returns false without a toast.
                clipboard.clear();
            }
        } else if(clipboard.hasImage()) {
            // The JavaFX image is converted to a BufferedImage for the image importer.
            FileMenu.importClipboardImage(SwingFXUtils.fromFXImage(clipboard.getImage(), null));
            return true;
        } else {
            Toast.showToast((Stage) scene.getWindow(), "❌ " + I18n.translate("msg.warn.empty_cache"));
        }
        return false;
    }

    /**
     * Case-insensitive: "Tree.SAV" is accepted the same as "tree.sav".
     */
    private static boolean isImportableFile(File file) {
        String name = file.getName().toLowerCase();
        return name.endsWith(".sav") || name.endsWith(".xml") || name.endsWith(".txt") || hasExportableExtension(file);
    }

    /**
     * Only the text after the last dot is compared, so "family.tree.ABC" is checked as "abc", and
     * a name without a dot is never exportable.
     */
    private static boolean hasExportableExtension(File file) {
        String name = file.getName().toLowerCase();
        int dotIndex = name.lastIndexOf('.');
        return dotIndex >= 0 && WebFileTypes.WEB_EXTENSIONS.contains(name.substring(dotIndex + 1));
    }

    /**
     * Files with a web extension are collected and imported in a single batch call after the loop.
     * All other files are opened one by one, in list order, with no external identifier.
     */
    private static void openFiles(List<File> files) {
        List<File> exportable = new ArrayList<>();
        for (File file : files) {
            if (hasExportableExtension(file)) {
                exportable.add(file);
            } else {
                openFile(file.toString(), null);
            }
        }
        if (!exportable.isEmpty()) {
            FileMenu.importWebFiles(exportable);
        }
    }

    /**
     * Unlike copyToClipboard, a drag cannot show the person picker. A missing reference person is
     * instead reported through export warnings appended to the toast.
     */
    public static void startDragExport(MouseEvent mouseEvent, Stage stage) {
        if(AppContext.getInstance().getSettings().isSaveHistory()
                && AppContext.getInstance().getOptionsStore().getLastId().isBlank()) {
            Toast.showToast(stage, missingIdMessage);
            // In this branch the mouse event is not consumed.
            FamilyTreeFile.recordChangeWithPrompt(true);
        } else {
            Set<FileType> exportTypes = AppContext.getInstance().getSettings().getFilesForDragAndDrop();

            Optional<Person> referencePerson = ReferencePerson.findReferencePerson(DocumentController.getInstance().getVisiblePersons());
            String exportMsg = I18n.translate("msg.info.export_hold_mouse");
            if(referencePerson.isEmpty()) {
                exportMsg = exportMsg + ReferencePerson.exportWarnings(DocumentController.getInstance().getVisiblePersons(),
                        exportTypes.contains(FileType.CANRISK), exportTypes.contains(FileType.HEREDICARE),
                        exportTypes.contains(FileType.DOCUMENTATION));
            }
            Toast.showToast(MainWindow.mainStage, exportMsg);

            List<File> files = awaitExportFiles(referencePerson);
            if(!files.isEmpty()) {
                Toast.showToast(MainWindow.mainStage, I18n.translate("msg.info.export_prepared"));
                try {
                    // JavaFX only allows startDragAndDrop while the drag-detected event is still
                    // being handled. Because awaitExportFiles ran a nested loop first, the call
                    // can throw IllegalStateException, which is reported as too little time.
                    final Dragboard dragboard = DocumentController.getInstance().getTreeBuilder().getDrawing().getCanvas().startDragAndDrop(TransferMode.COPY);
                    final ClipboardContent content = new ClipboardContent();
                    content.putFiles(files);
                    dragboard.setContent(content);
                } catch (IllegalStateException e) {
                    Toast.showToast(MainWindow.mainStage, I18n.translate("msg.info.export_not_enough_time"));
                }
            }
            mouseEvent.consume();
        }
    }

    /**
     * Called from the worker thread in awaitExportFiles, which is why the toast below is posted
     * with Platform.runLater. Files go to java.io.tmpdir and are named from the document's file
     * name without its extension, so "/x/familie.sav" gives the base name "familie".
     */
    public static List<File> prepareExportFiles(Optional<Person> referencePerson) {
        try {
            Set<FileType> exportTypes = AppContext.getInstance().getSettings().getFilesForDragAndDrop();
            String baseName = FilenameUtils.removeExtension(DocumentController.getInstance().getDocumentPath().get().getFileName().toString());

            List<File> files = new ArrayList<>();
            if ((exportTypes.contains(FileType.CANRISK) || exportTypes.contains(FileType.HEREDICARE)) && referencePerson.isPresent()) {
                // Both paths are computed even when only one risk type is selected. Deleting them
                // first makes the later exists() checks reflect only this run, not a file left
                // over from an earlier export.
                File canRisk = new File(System.getProperty("java.io.tmpdir"), baseName + FileType.CANRISK.getSuffixWithDate() + ".txt");
                File heredicare = new File(System.getProperty("java.io.tmpdir"), baseName + FileType.HEREDICARE.getSuffixWithDate() + ".txt");
                Files.deleteIfExists(canRisk.toPath());
                Files.deleteIfExists(heredicare.toPath());
                canRisk.deleteOnExit();
                heredicare.deleteOnExit();

                // With both types selected, one writer call produces both files.
                if (exportTypes.contains(FileType.CANRISK) && exportTypes.contains(FileType.HEREDICARE)) {
                    RiskExporter.writeCanRiskFiles(canRisk, heredicare, referencePerson.get());
                    if(canRisk.exists()) {
                        files.add(canRisk);
                    }
                    if(heredicare.exists()) {
                        files.add(heredicare);
                    }
                } else if (exportTypes.contains(FileType.CANRISK)) {
                    RiskExporter.writeCanRiskFile(canRisk, referencePerson.get());
                    if(canRisk.exists()) {
                        files.add(canRisk);
                    }
                } else {
                    RiskExporter.writeHerediCaReFile(heredicare, referencePerson.get());
                    if(heredicare.exists()) {
                        files.add(heredicare);
                    }
                }
            }
            // If a risk type was selected but no risk file exists, the whole export stops and
            // returns the empty list. Any other selected types are then not exported either.
            if((exportTypes.contains(FileType.CANRISK) || exportTypes.contains(FileType.HEREDICARE)) && files.isEmpty()) {
                Platform.runLater(() -> Toast.showToast(MainWindow.mainStage, I18n.translate("msg.error.validation_error")));
                DocumentController.getInstance().getTreeBuilder().getDrawing().getCanvas().getScene().setCursor(Cursor.DEFAULT);
                return files;
            }
            // Adds the controller's existing files directly. No temporary copy is written for
            // them.
            if (exportTypes.contains(FileType.PDF)) {
                files.addAll(DocumentController.getInstance().getFiles());
            }

            // The temporary files are marked deleteOnExit, so they stay available to the drop or
            // paste target until the JVM exits normally.
            if (exportTypes.contains(FileType.SAVE)) {
                File file = new File(System.getProperty("java.io.tmpdir"), baseName + ".sav");
                FamilyTreeFile.save(file.toString(), false);
                files.add(file);
                file.deleteOnExit();
            }

            if (exportTypes.contains(FileType.DOCUMENTATION)) {
                // Exports text for the reference person alone, or for an empty set when there is
                // none. A blank result writes no file.
                String content = TextExporter.export(referencePerson.map(Set::of).orElse(Set.of()),
                        true, AppContext.getInstance().getSettings().getDocumentationParts());
                if (!content.isBlank()) {
                    File file = new File(System.getProperty("java.io.tmpdir"), baseName + FileType.DOCUMENTATION.getSuffixWithDate() + ".doc");
                    Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
                    files.add(file);
                    file.deleteOnExit();
                }
            }

            if (exportTypes.contains(FileType.IMAGE)) {
                // The extension comes from the first pattern of the configured image filter with
                // "*" removed, for example "*.png" becomes ".png".
                String extension = AppContext.getInstance().getSettings().getImageExportType().getExtensionFilter().getExtensions()
                        .getFirst().replace("*", "");

                File file = new File(System.getProperty("java.io.tmpdir"), baseName + FileType.IMAGE.getSuffixWithDate() + extension);
                FileMenu.exportImage(file);
                files.add(file);
                file.deleteOnExit();
            }
            return files;
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Must run on the FX application thread, because it enters a nested event loop there.
     */
    public static List<File> awaitExportFiles(Optional<Person> referencePerson) {
        DocumentController.getInstance().getTreeBuilder().getDrawing().getCanvas().getScene().setCursor(Cursor.WAIT);
        Object token = new Object();
        // A one-element array lets the worker lambda replace the result. If prepareExportFiles
        // throws, the initial empty list is returned.
        final List<File>[] files = new List[]{new ArrayList<>()};
        new Thread(() -> {
            try {
                files[0] = prepareExportFiles(referencePerson);
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                // The finally block guarantees that the nested loop exits even after an exception.
                // exitNestedEventLoop is posted with runLater because it must run on the FX
                // thread. If the worker finishes before the loop is entered, the queued exit
                // simply runs once the loop starts.
                Platform.runLater(() -> Platform.exitNestedEventLoop(token, null));
            }
        }).start();

        Platform.enterNestedEventLoop(token);
        // Restores the cursor that was set to WAIT at the start.
        DocumentController.getInstance().getTreeBuilder().getDrawing().getCanvas().getScene().setCursor(Cursor.DEFAULT);
        return files[0];
    }

    public static void enableDropTarget(Node acceptor) {
        acceptor.setOnDragOver(event -> {
            if (event.getDragboard().hasFiles()) {
                boolean anyImportable = event.getDragboard().getFiles().stream().anyMatch(ClipboardInteractions::isImportableFile);
                // A null gesture source means the drag came from outside this application. This
                // keeps a drag export started from the canvas from being dropped back onto the
                // tree.
                if (event.getGestureSource() == null && anyImportable) {
                    event.acceptTransferModes(TransferMode.COPY);
                    acceptor.setStyle("-fx-background-color: #e0f7fa; -fx-border-color: #00838f;");
                }
            }
            event.consume();
        });
        acceptor.setOnDragExited(event -> {
            // Resets the highlight set during drag-over.
            acceptor.setStyle("-fx-background-color: transparent; -fx-border-color: gray;");
            event.consume();
        });
        acceptor.setOnDragDropped(event -> {
            final Dragboard dragboard = event.getDragboard();
            boolean success = true;
            // The drop is reported as completed before any import runs. The file list is copied
            // while the dragboard can still be read inside the handler.
            event.setDropCompleted(success);
            final List<File> files = List.copyOf(dragboard.getFiles());
            event.consume();
            // Import after the drop gesture has completed.
            Platform.runLater(() -> {
                try {
                    openFiles(files);
                } catch (Throwable e) {
                    // Errors thrown during the import are passed to the default uncaught exception
                    // handler explicitly.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            });
        });
    }

    /**
     * Missing paths are logged to stderr and skipped. The import source is set after each existing
     * file has been opened.
     */
    public static void openFileSet(ExternalRecord externalRecord) {
        String externalId = externalRecord.getExternalId();
        for (String path : externalRecord.getFiles()) {
            if (new File(path).exists()) {
                openFile(path, externalId);
                DocumentController.getInstance().setImportSource(externalRecord);
            } else {
                System.err.println(I18n.translate("msg.error.file_not_found", path));
            }
        }
    }

    /**
     * Checks extensions case-insensitively. .sav files open even in read-only mode, while every
     * other type needs write access. The old controller is captured before loading so
     * applyLoadedFile can tell whether a new document replaced it.
     */
    public static void openFile(String path, String identifier) {
        Object token = new Object();
        Path oldFile = Path.of(path);
        File file = new File(path);
        DocumentController oldController = DocumentController.getInstance();
        if(path.toLowerCase().endsWith(".sav")) {
            FileMenu.openTree(file);
            applyLoadedFile(oldController, file, oldFile, identifier, true);
        }
        if(!AppContext.getInstance().getReadOnlyProperty().get()) {
            if(path.toLowerCase().endsWith(".pdf")) {
                PdfFormImporter.importPdf(file);
                applyLoadedFile(oldController, file, oldFile, identifier, true);
            }
            if(path.toLowerCase().endsWith(".xml")) {
                FileMenu.openPligu(file);
                applyLoadedFile(oldController, file, oldFile, identifier, true);
            }
            if(path.toLowerCase().endsWith(".txt")) {
                FileMenu.openXml(file);
                // setSource is false here, so the document path is not pointed at the .txt file.
                applyLoadedFile(oldController, file, oldFile, identifier, false);
            }
            // .pdf is excluded explicitly so that a PDF is not imported a second time by this
            // branch.
            if (path.toLowerCase().endsWith(".json") || (hasExportableExtension(file) && !path.toLowerCase().endsWith(".pdf"))) {
                FileMenu.importFile(file);
                applyLoadedFile(oldController, file, oldFile, identifier, true);
            }
        }

        // runLater runs tasks in the order they were queued. The nested loop therefore returns
        // only after the FX tasks posted by the loaders above have run.
        Platform.runLater(() -> Platform.exitNestedEventLoop(token, null));
        Platform.enterNestedEventLoop(token);
    }

    private static void applyLoadedFile(DocumentController oldController, File file, Path oldFile, String identifier,
            boolean setSource) {
        // If there is no controller, or still the old one, nothing new was loaded, and the file
        // chooser, path and ID are left untouched.
        DocumentController newController = DocumentController.getInstance();
        if (newController == null || newController == oldController) {
            return;
        }
        // Points the file chooser at the imported file so that the next dialog starts in that
        // directory.
        MainWindow.fileChooser.setSelectedFileAndDirectory(file);
        if(setSource) {
            newController.getDocumentPath().set(oldFile);
        }
        // A null identifier leaves any external ID on the document unchanged.
        Optional.ofNullable(identifier).ifPresent(title -> newController.getDocument().setExternalId(title));
    }

}
