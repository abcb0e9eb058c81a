/*
 * Collects several exports of the current family tree under one chosen file name: the tree file
 * itself, CanRisk and HerediCaRe risk files, a documentation text and a tree image. The
 * constructor ties each checkbox to ControlBinder, preselects the boxes from the drag-and-drop
 * file types in the settings, and lays out the grid. Pressing save runs buildContent. It asks for
 * a target file, derives each extra path from that file's folder and base name, and checks for
 * existing files. It then asks for a person where an export needs one, and writes through the risk
 * exporter callbacks and writeExports. The selectedPerson field carries the picked person into
 * writeExports, and written paths go to the import source before the window closes.
 */
package de.cydalin.stammbaum.gui.fx.pane.window;

import de.cydalin.stammbaum.controller.AppContext;
import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.ReferencePerson;
import de.cydalin.stammbaum.controller.tracking.ControlBinder;
import de.cydalin.stammbaum.data.io.FamilyTreeFile;
import de.cydalin.stammbaum.data.model.LifeStatus;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.fbrek.RiskExporter;
import de.cydalin.stammbaum.gui.fx.MainWindow;
import de.cydalin.stammbaum.gui.fx.controls.BaseDialog;
import de.cydalin.stammbaum.gui.fx.menu.FileChooserWrapper.ExtFilter;
import de.cydalin.stammbaum.gui.fx.menu.FileMenu;
import de.cydalin.stammbaum.gui.fx.menu.FileType;
import de.cydalin.stammbaum.gui.fx.menu.TextExporter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Dialog;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.apache.commons.io.FilenameUtils;

public class ExportWindow extends BaseDialog {

    /**
     * Image format for the tree image; the first extension pattern of the chosen filter gives the
     * image file's extension in imagePath.
     */
    ChoiceBox<ExtFilter> formatBox = new ChoiceBox<>();
    CheckBox canRiskBox = new CheckBox(I18n.translate("action.export.canrisk"));
    CheckBox documentationBox = new CheckBox(I18n.translate("enum.filetype.documentation"));
    CheckBox heredicareBox = new CheckBox(I18n.translate("action.export.heredicare"));
    CheckBox imageBox;
    CheckBox saveFileBox;
    /**
     * Person chosen in the picker, read by writeExports for the documentation; it is reset at the
     * start of every save, so a choice from an earlier attempt is not reused.
     */
    private Optional<Person> selectedPerson = Optional.empty();

    @Override
    protected String getHelpTopic() {
        return "speichern-drucken-exportieren";
    }

    public ExportWindow(Stage stage) {
        super(stage, I18n.translate("action.export.multi"));
        this.imageBox = new CheckBox(I18n.translate("action.export.image"));
        this.saveFileBox = new CheckBox(I18n.translate("label.file.save_file"));
        ControlBinder.bind(canRiskBox, "canRisk", getClass());
        ControlBinder.bind(heredicareBox, "heredicare", getClass());
        ControlBinder.bind(imageBox, "imageCB", getClass());
        ControlBinder.bind(documentationBox, "info", getClass());
        formatBox.getItems().addAll( ExtFilter.JPG, ExtFilter.PNG, ExtFilter.PDF);
        ControlBinder.bind(formatBox, "image", getClass());
        loadSelection();
        buildLayout();
    }

    private void loadSelection(){
        // The same set of file types used for drag and drop decides which boxes start checked, so
        // the window opens with the user's usual selection.
        Set<FileType> fileTypes = AppContext.getInstance().getSettings().getFilesForDragAndDrop();
        documentationBox.setSelected(fileTypes.contains(FileType.DOCUMENTATION));
        canRiskBox.setSelected(fileTypes.contains(FileType.CANRISK));
        heredicareBox.setSelected(fileTypes.contains(FileType.HEREDICARE));
        saveFileBox.setSelected(fileTypes.contains(FileType.SAVE));
        // In read-only mode the tree file must not be written, so its box is forced off and locked
        // whatever the settings say.
        if (AppContext.getInstance().getReadOnlyProperty().get()) {
            saveFileBox.setSelected(false);
            saveFileBox.setDisable(true);
        }
        formatBox.setValue(AppContext.getInstance().getSettings().getImageExportType());
        imageBox.setSelected(fileTypes.contains(FileType.IMAGE));
        // The listener only reacts to later changes: each toggle of the image box enables or
        // disables the format choice to match.
        imageBox.selectedProperty().addListener((obs, oldV, newV) -> formatBox.setDisable(!newV));
    }

    private void buildLayout(){
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(25, 25, 25, 25));

        var cc1 = new ColumnConstraints(150);
        var cc2 = new ColumnConstraints(150);
        cc1.setHalignment(HPos.LEFT);
        cc2.setHalignment(HPos.LEFT);

        grid.getColumnConstraints().addAll(cc1,cc2);

        grid.add(saveFileBox, 0, allocateRow());
        grid.add(canRiskBox, 0, allocateRow());
        grid.add(heredicareBox, 0, allocateRow());
        grid.add(formatBox, 1, getNextRow() - 1);
        grid.add(imageBox, 0, allocateRow());
        grid.add(documentationBox, 0, allocateRow());

        Button save = new Button(I18n.translate("action.save.as"));
        Button abort = new Button(I18n.translate("action.cancel"));
        save.setPrefWidth(150);
        abort.setPrefWidth(150);

        save.setOnAction(e -> buildContent());
        abort.setOnAction(e -> close());

        HBox navigation = new HBox(10, abort, save);
        addButtonRow(grid, abort, save, navigation);
    }

    @Override
    protected void buildContent() {
        // Cleared first so the documentation never uses a person picked in an earlier, aborted
        // run.
        selectedPerson = Optional.empty();
        List<String> createdFiles = new ArrayList<>();
        // Set from inside the chooser callback, where a plain local could not be reassigned; when
        // true the window stays open so the user can try again.
        AtomicBoolean cancelled = new AtomicBoolean(false);
        // The tree file type is passed only when its box is checked; the callback receives the
        // file the user picked, and success is the chooser's own result.
        boolean success = FileMenu.chooseFile(saveFileBox.isSelected() ? FileType.SAVE : FileType.NONE, file -> {
            if (file != null && !file.toString().isBlank()) {
                java.nio.file.Path dir = file.toPath().getParent();
                // Every extra file shares this base name: a chosen file family.dat gives family,
                // and the CanRisk file becomes family plus the CanRisk dated suffix plus .txt in
                // the same folder.
                String baseName = FilenameUtils.removeExtension(file.getName());
                List<java.nio.file.Path> targetPaths = collectPaths(dir, baseName);
                // Declining the overwrite prompt stops before any file is written.
                if (!confirmOverwrite(targetPaths)) {
                    cancelled.set(true);
                    return;
                }
                try {
                    if (canRiskBox.isSelected() || heredicareBox.isSelected()) {
                        // Both risk formats use the one person chosen here; if the picker is
                        // cancelled, nothing is written in this branch and cancelled stays unset,
                        // so the window still closes.
                        Optional<Person> person = pickPerson().showAndWait();
                        this.selectedPerson = person;
                        if (person.isPresent()) {
                            File canRiskFile = canRiskPath(dir, baseName).toFile();
                            File heredicareFile = heredicarePath(dir, baseName).toFile();
                            if (canRiskBox.isSelected() && heredicareBox.isSelected()) {
                                // The exporter hands back the CanRisk bytes b and the HerediCaRe
                                // bytes e; the remaining exports run inside the callback, after
                                // the risk files, and an IOException leaves it as a
                                // RuntimeException.
                                RiskExporter.writeCanRiskAndHerediCaRe(canRiskFile, person.get(), (b, e) -> {
                                    try {
                                        java.nio.file.Files.write(canRiskFile.toPath(), b);
                                        java.nio.file.Files.write(heredicareFile.toPath(), e);
                                        createdFiles.add(canRiskFile.toString());
                                        createdFiles.add(heredicareFile.toString());
                                        createdFiles.addAll(writeExports(file, dir, baseName));
                                    } catch (IOException ex) {
                                        throw new RuntimeException(ex);
                                    }
                                });
                            } else if (canRiskBox.isSelected()) {
                                RiskExporter.writeCanRisk(canRiskFile, person.get(), b -> {
                                    try {
                                        java.nio.file.Files.write(canRiskFile.toPath(), b);
                                        createdFiles.add(canRiskFile.toString());
                                        createdFiles.addAll(writeExports(file, dir, baseName));
                                    } catch (IOException ex) {
                                        throw new RuntimeException(ex);
                                    }
                                });
                            } else {
                                RiskExporter.writeHerediCaRe(heredicareFile, person.get(), b -> {
                                    try {
                                        java.nio.file.Files.write(heredicareFile.toPath(), b);
                                        createdFiles.add(heredicareFile.toString());
                                        createdFiles.addAll(writeExports(file, dir, baseName));
                                    } catch (IOException ex) {
                                        throw new RuntimeException(ex);
                                    }
                                });
                            }
                        }
                    } else {
                        // Without risk exports the documentation still needs a person; cancelling
                        // the picker here counts as a cancel and keeps the window open.
                        if (documentationBox.isSelected()) {
                            Optional<Person> person = pickPerson().showAndWait();
                            if (person.isEmpty()) {
                                cancelled.set(true);
                                return;
                            }
                            selectedPerson = person;
                        }
                        createdFiles.addAll(writeExports(file, dir, baseName));
                    }
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }
        });
        // A failed or cancelled choice returns early, leaving the window open with its selection
        // intact.
        if (!success || cancelled.get()) return;
        // Written paths are added to the import source, if the document has one, and that source
        // is saved; when nothing was written it is left untouched.
        if (!createdFiles.isEmpty()) {
            DocumentController.getInstance().getImportSource().ifPresent(source -> {
                source.addFiles(createdFiles);
                source.save();
            });
        }
        close();
    }

    /**
     * Writes the non-risk exports in a fixed order (tree file, documentation, image) and returns
     * the paths written; a blank documentation text produces neither a file nor an entry.
     */
    private ArrayList<String> writeExports(java.io.File file, java.nio.file.Path dir, String baseName) throws IOException {
        ArrayList<String> result = new ArrayList<>();
        // Notes are copied from the editor into the document first, so the saved file and the
        // documentation hold the current editor text.
        DocumentController.getInstance().getDocument().setFamilyInfo(DocumentController.getInstance().getRichTextEditor().toBytes());
        if (this.saveFileBox.isSelected()) {
            FamilyTreeFile.save(file.toString(), true);
            AppContext.getInstance().getOptionsStore().addRecentFile(file.toString());
            result.add(file.toString());
        }

        if (this.documentationBox.isSelected()) {
            // The documentation covers the selected person, or an empty set when none was picked,
            // using the documentation parts chosen in the settings.
            String txt = TextExporter.export(selectedPerson.map(Set::of).orElse(Set.of()), true,
                    AppContext.getInstance().getSettings().getDocumentationParts());
            if (!txt.isBlank()) {
                java.nio.file.Path docPath = documentationPath(dir, baseName);
                java.nio.file.Files.writeString(docPath, txt, StandardCharsets.UTF_8);
                result.add(docPath.toString());
            }
        }

        if (this.imageBox.isSelected()) {
            File imgFile = imagePath(dir, baseName).toFile();
            FileMenu.exportImage(imgFile);
            result.add(imgFile.toString());
        }
        return result;
    }

    /**
     * Risk and documentation names append the type's dated suffix to the base name, so these files
     * sit beside the chosen file in its folder.
     */
    private static java.nio.file.Path canRiskPath(java.nio.file.Path dir, String baseName) {
        return dir.resolve(baseName + FileType.CANRISK.getSuffixWithDate() + ".txt");
    }

    private static java.nio.file.Path heredicarePath(java.nio.file.Path dir, String baseName) {
        return dir.resolve(baseName + FileType.HEREDICARE.getSuffixWithDate() + ".txt");
    }

    private static java.nio.file.Path documentationPath(java.nio.file.Path dir, String baseName) {
        return dir.resolve(baseName + FileType.DOCUMENTATION.getSuffixWithDate() + ".doc");
    }

    private java.nio.file.Path imagePath(java.nio.file.Path dir, String baseName) {
        // The first pattern of the chosen filter, with "*" removed, becomes the extension; a
        // pattern such as "*.png" turns into ".png".
        String ext = formatBox.getValue().getExtensionFilter().getExtensions().getFirst().replace("*", "");
        return dir.resolve(baseName + FileType.IMAGE.getSuffixWithDate() + ext);
    }

    /**
     * Lists only the extra files of checked boxes; the chosen tree file itself is not among them.
     */
    private List<java.nio.file.Path> collectPaths(java.nio.file.Path dir, String baseName) {
        List<java.nio.file.Path> paths = new ArrayList<>();
        if (canRiskBox.isSelected()) paths.add(canRiskPath(dir, baseName));
        if (heredicareBox.isSelected()) paths.add(heredicarePath(dir, baseName));
        if (documentationBox.isSelected()) paths.add(documentationPath(dir, baseName));
        if (imageBox.isSelected()) paths.add(imagePath(dir, baseName));
        return paths;
    }

    /**
     * Returns true at once when none of the paths exists; otherwise it lists the names that do
     * exist and returns true only for the overwrite button, so closing the alert counts as cancel.
     */
    public static boolean confirmOverwrite(List<java.nio.file.Path> paths) {
        List<String> existing = paths.stream()
                .filter(p -> java.nio.file.Files.exists(p))
                .map(p -> p.getFileName().toString())
                .toList();
        if (existing.isEmpty()) return true;
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(I18n.translate("action.save.as"));
        alert.setHeaderText(I18n.translate("msg.prompt.overwrite_files"));
        alert.setContentText(String.join("\n", existing));
        alert.initOwner(MainWindow.mainStage);
        ButtonType overwrite = new ButtonType(I18n.translate("action.overwrite"), ButtonBar.ButtonData.OK_DONE);
        ButtonType cancel = new ButtonType(I18n.translate("action.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
        alert.getButtonTypes().setAll(overwrite, cancel);
        alert.setOnShown(e -> ((Stage) alert.getDialogPane().getScene().getWindow()).getIcons().add(MainWindow.logo));
        return alert.showAndWait().filter(b -> b == overwrite).isPresent();
    }

    /**
     * Builds but does not show a choice dialog over the visible persons whose life status is BORN,
     * preselecting the best reference person or nothing; the caller's showAndWait yields an empty
     * Optional on cancel.
     */
    public static Dialog<Person> pickPerson() {
        List<Person> persons = DocumentController.getInstance().getVisiblePersons().stream()
                .filter(cm -> cm.getLifeStatus().equals(LifeStatus.BORN)).toList();
        Optional<Person> ref = ReferencePerson.findBestReference(persons);
        ChoiceDialog<Person> d = new ChoiceDialog<>(ref.orElse(null), persons);
        d.setHeaderText(I18n.translate("msg.prompt.select_export_person"));
        d.setTitle(I18n.translate("label.common.selection"));
        d.initOwner(MainWindow.mainStage);
        d.setOnShown(e -> ((Stage) d.getDialogPane().getScene().getWindow()).getIcons().add(MainWindow.logo));
        return d;
    }
}
