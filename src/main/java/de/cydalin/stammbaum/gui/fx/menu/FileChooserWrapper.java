/*
 * Wraps one JavaFX FileChooser that is reused for every open and save dialog, so each dialog
 * method first calls configureDialog to reset the title, the filters and the start folder taken
 * from the options store. If that folder does not exist on disk, the platform's default folder is
 * used instead. Open dialogs record the confirmed file and store its folder for the next dialog.
 * saveFileDialogWithSuffix also builds a default name from the current document and FileType
 * labels and adds a missing extension. For a .sav file, it also makes that file the document path.
 */
package de.cydalin.stammbaum.gui.fx.menu;

import de.cydalin.stammbaum.controller.AppContext;
import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.gui.fx.pane.window.ExportWindow;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.swing.filechooser.FileSystemView;

import org.apache.commons.io.FilenameUtils;

public class FileChooserWrapper {

    private final FileChooser fileChooser;
    /**
     * May stay null if the no-argument constructor is used and setStage is never called; JavaFX
     * then shows dialogs without an owner.
     */
    private Stage parentStage;
    /**
     * Last file passed to setSelectedFileAndDirectory or setSelectedFileAndPersist; null until
     * then, and a cancelled dialog leaves it unchanged.
     */
    private File selectedFile;

    public FileChooserWrapper(Stage parentStage) {
        this();
        this.parentStage = parentStage;
    }

    public FileChooserWrapper() {
        fileChooser = new FileChooser();
    }

    public File getSelectedFile() {
        return selectedFile;
    }

    public void setStage(Stage stage) {
        this.parentStage = stage;
    }

    public void setInitialFileName(String name) {
        fileChooser.setInitialFileName(name);
    }

    public File openFileDialog(String title, ExtFilter... extFilters) {
        configureDialog(title, extFilters);
        // Cleared because the chooser is shared, and a save dialog leaves a file name behind that
        // would otherwise be prefilled here.
        fileChooser.setInitialFileName("");
        // configureDialog has just set the stored folder; when that folder no longer exists,
        // FileSystemView's default folder is taken.
        if (fileChooser.getInitialDirectory() == null ||
                !fileChooser.getInitialDirectory().exists()) {
            fileChooser.setInitialDirectory(FileSystemView.getFileSystemView().getDefaultDirectory());
        }
        File file = fileChooser.showOpenDialog(parentStage);
        if (file != null) {
            // Only a confirmed choice's folder is stored. The document path is left to the caller,
            // which knows the document the file is for; cancel returns null and changes nothing.
            setSelectedFileAndDirectory(file);
        }
        return file;
    }

    public List<File> openMultipleFilesDialog(String title, ExtFilter... extFilters) {
        configureDialog(title, extFilters);
        fileChooser.setInitialFileName("");
        if (fileChooser.getInitialDirectory() == null ||
                !fileChooser.getInitialDirectory().exists()) {
            fileChooser.setInitialDirectory(FileSystemView.getFileSystemView().getDefaultDirectory());
        }
        List<File> list = fileChooser.showOpenMultipleDialog(parentStage);
        // JavaFX returns null on cancel; both null and an empty list become an empty list, so
        // callers never receive null.
        if (list != null && !list.isEmpty()) {
            // Only the first file's folder is remembered. As with a single open, the document path
            // is left unchanged here.
            setSelectedFileAndDirectory(list.getFirst());
            return List.copyOf(list);
        } else {
            return List.of();
        }
    }

    public File saveFileDialog(FileType type, String fileName) {
        configureDialog(type.getSaveDialogTitle(), type.getExtensionFilters());
        fileChooser.setInitialFileName(fileName);
        if (fileChooser.getInitialDirectory() == null ||
                !fileChooser.getInitialDirectory().exists()) {
            fileChooser.setInitialDirectory(FileSystemView.getFileSystemView().getDefaultDirectory());
        }
        // Nothing is recorded here: the file, its folder and the document path stay as they were,
        // so the next dialog starts in the stored folder again.
        return fileChooser.showSaveDialog(parentStage);
    }

    public File saveFileDialogWithSuffix(FileType type, String... suffixes) {
        configureDialog(type.getSaveDialogTitle(), type.getExtensionFilters());

        fileChooser.setInitialFileName(buildDefaultFileName(type, suffixes));
        if (fileChooser.getInitialDirectory() == null ||
                !fileChooser.getInitialDirectory().exists()) {
            fileChooser.setInitialDirectory(FileSystemView.getFileSystemView().getDefaultDirectory());
        }
        File file = fileChooser.showSaveDialog(parentStage);
        // The GTK dialog returns the name as typed and has checked only that name for overwriting:
        // a name not ending in an offered extension gets the chosen type's, and if that file exists
        // the user is asked; Cancel gives null, as if the dialog had been cancelled.
        String typed = file == null ? "" : file.getName().toLowerCase();
        // Compares lowercased names against each pattern with its star removed. With the IMAGE
        // filters, "Tree.PDF" ends with ".pdf" and is kept, while "tree" matches none and gets an
        // extension. With no filters, as for FileType.NONE, nothing is added.
        if (file != null && !fileChooser.getExtensionFilters().isEmpty() && fileChooser.getExtensionFilters().stream()
                .flatMap(f -> f.getExtensions().stream()).noneMatch(ext -> typed.endsWith(ext.replace("*", "").toLowerCase()))) {
            FileChooser.ExtensionFilter chosen = Optional.ofNullable(fileChooser.getSelectedExtensionFilter())
                    .orElse(fileChooser.getExtensionFilters().getFirst());
            // Appends the first pattern, without its star, of the selected filter, or of the first
            // listed filter if none is selected; "tree" with PNG selected becomes "tree.png".
            file = new File(file.getPath() + chosen.getExtensions().getFirst().replace("*", ""));
            file = ExportWindow.confirmOverwrite(List.of(file.toPath())) ? file : null;
        }
        // The check is case-sensitive on the whole path: only a name ending in ".sav" becomes the
        // document path and the next prefilled name. Any other result, including null, resets the
        // prefilled name to the current document's file name.
        if (file != null && file.toString().endsWith(".sav")) {
            setSelectedFileAndPersist(file);
            fileChooser.setInitialFileName(file.getName());
        } else {
            fileChooser.setInitialFileName(DocumentController.getInstance().getDocumentPath().get().getFileName().toString());
        }
        return file;
    }

    /**
     * Example: take a document "Smith_image.sav" and type LETTER, with labels translated as
     * "_image" and "_letter". The regex [-_](image|letter|...) removes "_image" wherever it
     * occurs, giving "Smith". The suffixes and then the type label are appended, giving
     * "Smith_letter". BUGREPORT starts from an empty name, and its label carries a timestamp.
     */
    private String buildDefaultFileName(FileType type, String... suffixes) {
        String baseName = type.equals(FileType.BUGREPORT) ? "" :
                FilenameUtils.removeExtension(DocumentController.getInstance().getDocumentPath().get().getFileName().toString());
        // strips any file type suffix already present in the current document name
        String regex = "[-_](" + Arrays.stream(FileType.values())
                .map(FileType::getSuffixLabel)
                .map(part -> part.replace("_", ""))
                .filter(part -> !part.isBlank())
                .distinct()
                .collect(Collectors.joining("|")) + ")";
        String newName = baseName.replaceAll(regex, "") +
                String.join("", suffixes);
        return (Optional.ofNullable(type.getSuffixWithDate())
                .filter(suffixDate -> !suffixDate.isBlank())
                .map(suffixDate -> newName + suffixDate)
                .orElse(newName));
    }

    /**
     * The picked file becomes the path of the current document, the one the save dialog was shown
     * for, at once, so a tab that becomes current later (after Save & close) keeps its own path.
     */
    public void setSelectedFileAndPersist(File file) {
        this.selectedFile = file;
        // The document path, the chooser folder and the stored last-open folder change only when a
        // controller exists; selectedFile is set in every case.
        if (DocumentController.getInstance() != null) {
            DocumentController.getInstance().getDocumentPath().set(file.toPath());
            // The parent folder is both set on the chooser and stored, so configureDialog starts
            // the next dialog there.
            fileChooser.setInitialDirectory(file.toPath().getParent().toFile());
            AppContext.getInstance().getOptionsStore().setLastOpenDir(fileChooser.getInitialDirectory().toString());
        }
    }

    /**
     * Records the file and its absolute parent folder as the next start folder, also in the
     * options store, and leaves the document path alone. A file without a parent only updates
     * selectedFile.
     */
    public void setSelectedFileAndDirectory(File file) {
        this.selectedFile = file;
        var parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            fileChooser.setInitialDirectory(parent);
            AppContext.getInstance().getOptionsStore().setLastOpenDir(parent.toString());
        }
    }

    private void configureDialog(String title, ExtFilter[] extFilters) {
        fileChooser.setTitle(title);
        fileChooser.setInitialDirectory(new File(AppContext.getInstance().getOptionsStore().getLastOpenDir()));
        // Cleared first because the chooser is shared. Null entries are dropped and order is kept,
        // so the first filter passed is the first one listed.
        fileChooser.getExtensionFilters().clear();
        fileChooser.getExtensionFilters().addAll(Arrays.stream(extFilters)
                .filter(Objects::nonNull)
                .map(ExtFilter::getExtensionFilter)
                .toList());
    }

    public enum ExtFilter {
        PDF(new FileChooser.ExtensionFilter("PDF", "*.pdf")),
        JSON(new FileChooser.ExtensionFilter("JSON", "*.json")),
        DOC(new FileChooser.ExtensionFilter("DOC", "*.doc")),
        SAVE(new FileChooser.ExtensionFilter("SAVE", "*.sav")),
        XML(new FileChooser.ExtensionFilter("XML", "*.xml")),
        PNG(new FileChooser.ExtensionFilter("PNG", "*.png")),
        JPG(new FileChooser.ExtensionFilter("JPG", "*.jpg")),
        TEXT(new FileChooser.ExtensionFilter("TEXT", "*.txt")),
        CANRISK(new FileChooser.ExtensionFilter("TXT, PDF", "*.txt", "*.pdf")),
        WEB(new FileChooser.ExtensionFilter("PDF, JSON, PNG, JPG, TIFF",
                "*.pdf", "*.json", "*.png", "*.jpg", "*.jpeg",
                "*.tif", "*.tiff"));

        private final FileChooser.ExtensionFilter extFilter;

        ExtFilter(FileChooser.ExtensionFilter filter) {
            this.extFilter = filter;
        }

        public FileChooser.ExtensionFilter getExtensionFilter() {
            return extFilter;
        }
    }
}
