package de.cydalin.stammbaum.controller;

import de.cydalin.stammbaum.data.io.AppStorage;
import de.cydalin.stammbaum.data.io.AtomicFileWriter;
import de.cydalin.stammbaum.data.io.ExternalRecord;
import de.cydalin.stammbaum.data.io.FamilyTreeFile;
import de.cydalin.stammbaum.data.io.FormatVersionException;
import de.cydalin.stammbaum.gui.fx.MainWindow;
import de.cydalin.stammbaum.gui.fx.menu.FileMenu;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.apache.commons.io.FilenameUtils;

public class AutosaveController {

    private static final Duration autosaveInterval = Duration.minutes(2);
    private static Timeline autosaveTimeline;

    private AutosaveController() {
    }

    public static void startAutosaveTimer() {
        // Calling this more than once keeps the first timeline, so only one two-minute cycle ever
        // runs.
        if (autosaveTimeline != null) return;
        autosaveTimeline = new Timeline(new KeyFrame(autosaveInterval , e -> autosaveAllTabs()));
        autosaveTimeline.setCycleCount(Timeline.INDEFINITE);
        autosaveTimeline.play();
    }

    public static Path autosaveDir() {
        Path dir = AppStorage.getDataDirectory().resolve("autosave");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            // A data directory that cannot be created stops the caller with an unchecked exception
            // instead of letting it write into a missing folder.
            throw new RuntimeException(e);
        }
        return dir;
    }

    // Speichert alle geöffneten Tabs als .temp-Dateien, sofern Autosave aktiviert ist.
    // Jeder Tab wird in einem eigenen virtuellen Thread gespeichert.
    // Nach dem Speichern wird die Version geprüft: Wenn in der Zwischenzeit
    // ein neuer Autosave gestartet wurde, wird diese Version verworfen (nur die letzte zählt).
    private static void autosaveAllTabs() {
        // Checked on every tick, so turning the setting off stops later saves without stopping the
        // timer.
        if (!AppContext.getInstance().getSettings().isAutosaveEnabled()) return;
        for (Map.Entry<Tab, DocumentController> entry : AppContext.getInstance().getTabContexts().entrySet()) {
            try {
                autosaveTab(entry.getKey(), entry.getValue());
            } catch (Exception e) {
                // A failure in one tab is logged and the loop moves on to the remaining tabs.
                System.err.println(I18n.translate("msg.error.autosave_failed",
                        entry.getKey().getText(), e.getMessage()));
            }
        }
    }

    private static void autosaveTab(Tab tab, DocumentController tabContext) throws IOException {
        // A tab with no visible persons is skipped entirely, and its version is not incremented.
        if (tabContext.getVisiblePersons().isEmpty()) return; // nichts zu speichern
        FamilyTreeFile model = tabContext.getDocument();
        tabContext.getImportSource().ifPresent(source -> model.setExternalId(source.getExternalId()));
        // Ursprünglichen Speicherpfad merken – bei neuen Dateien ist es null
        Path originalPath = tabContext.getDocumentPath().get();
        model.setAutosaveOriginalPath(
                originalPath != null && !originalPath.toString().isBlank() ? originalPath.toString() : null);
        // Herkunftsdatei des Imports merken, damit sie bei der Wiederherstellung erneut geöffnet werden kann
        model.setAutosaveControlFile(tabContext.getImportSource()
                .map(ExternalRecord::getPath)
                .map(Path::toString)
                .orElse(null));
        // Vergleichsdatei: der aktuelle Pfad des Tabs oder, falls dieser fehlt,
        // eine vorhandene .sav-Datei am ursprünglichen Speicherpfad
        Path docPath = tabContext.getPath();
        // When the tab has no existing file, the comparison falls back to the original path, but
        // only if it ends in ".sav" and exists; otherwise the document counts as new and is always
        // written.
        if (docPath == null || !Files.exists(docPath)) {
            docPath = originalPath != null && originalPath.toString().endsWith(".sav")
                    && originalPath.toFile().exists() ? originalPath : null;
        }
        // Serialisierung auf dem JavaFX-Thread, Vergleich und Schreiben im virtuellen Thread
        String snapshot = FamilyTreeFile.toJsonForExport(model);
        String payload = FamilyTreeFile.toJson(model);
        // The temp name comes from the tab title. A tab whose title, with characters replaced, an
        // earlier tab already has (same-named files from different folders) gets a numbered name,
        // e.g. "Muster_2.temp", so no two tabs write to the same file. It sorts after
        // "Muster.temp", so the recovery dialog restores the tabs in their order.
        String base = sanitizeFileName(tab.getText());
        long earlier = tab.getTabPane().getTabs().stream().takeWhile(t -> t != tab)
                .filter(t -> sanitizeFileName(t.getText()).equalsIgnoreCase(base)).count();
        Path tempPath = autosaveDir().resolve(base + (earlier == 0 ? "" : "_" + (earlier + 1)) + ".temp");
        final Path checkedPath = docPath;
        // Each call bumps the tab's counter, so only the newest of several overlapping background
        // writes may later claim the temp file; older ones see a mismatched number in
        // finishAutosave and delete their own output unless the tab already points at that file.
        int ver = tabContext.incrementVersion();
        Thread.ofVirtual().name("autosave-" + tab.getText()).start(() ->
                writeAutosave(tabContext, ver, tempPath, checkedPath, snapshot, payload));
    }

    private static void writeAutosave(DocumentController tabContext, int ver, Path tempPath,
                                      Path docPath, String snapshot, String payload) {
        try {
            // If the snapshot equals the export form of the comparison file, nothing is written
            // and the version bumped above simply stays unused.
            if (!hasChanged(snapshot, docPath)) return;
            AtomicFileWriter.write(tempPath, payload);
            // The tab's path and version belong to the JavaFX thread, so the result is handed back
            // through runLater instead of being set from the virtual thread.
            Platform.runLater(() -> finishAutosave(tabContext, ver, tempPath));
        } catch (Exception e) {
            System.err.println(I18n.translate("msg.error.autosave_failed",
                    tempPath.toString(), e.getMessage()));
        }
    }

    // true, wenn sich der Schnappschuss vom exportierten Inhalt der Vergleichsdatei
    // unterscheidet. Ohne Vergleichsdatei (neues Dokument) immer true.
    static boolean hasChanged(String exportJson, Path docPath) throws IOException {
        if (docPath == null) return true;
        return !FamilyTreeFile.sameJson(exportJson,
                FamilyTreeFile.toJsonForExport(FamilyTreeFile.load(docPath)));
    }

    static void finishAutosave(DocumentController tabContext, int ver, Path tempPath) {
        // A version mismatch means a newer autosave was started for this tab after this one, so
        // this file is stale even if it finished last.
        if (tabContext.getVersion() == ver) {
            // Für diesen Tab wurde kein neuerer Autosave gestartet:
            // Wir aktualisieren den Pfad auf den neuen TEMP Eintrag
            tabContext.setPath(tempPath);
        } else if (!tempPath.equals(tabContext.getPath())) {
            // Es wurden in dieser Zeit neue Autosave Versionen angelegt:
            // die aktuelle Speicherung wird verworfen.
            deleteFile(tempPath);
        }
    }

    static String sanitizeFileName(String name) {
        // Replaces each of < > : " / \ | ? * with an underscore, so "a/b?" becomes "a_b_"; an
        // empty title gives an empty base name and thus the file ".temp".
        return name.replaceAll("[<>:\"/\\\\|?*]", "_");
    }

    // Existieren noch `.temp` Dateien, werden sie zur Wiederherstellung angeboten.
    public static void checkForAutosaves() {
        List<RecoveryEntry> files = findAutosaveFiles(autosaveDir());
        if (!files.isEmpty()) {
            showRecoveryDialog(files);
        }
    }

    // Liest alle `.temp` Dateien eines Verzeichnisses (sortiert) ein.
    // Dateien einer neueren Formatversion werden übersprungen,
    // defekte/unleserliche Recovery Dateien werden gelöscht.
    static List<RecoveryEntry> findAutosaveFiles(Path dir) {
        List<Path> tempFiles;
        try (Stream<Path> stream = Files.list(dir)) {
            // Sorting by path makes the dialog show the entries in file-name order.
            tempFiles = stream.filter(p -> p.toString().endsWith(".temp")).sorted().toList();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        List<RecoveryEntry> entries = new ArrayList<>();
        for (Path tempfile : tempFiles) {
            try {
                entries.add(new RecoveryEntry(tempfile, FamilyTreeFile.load(tempfile)));
            } catch (FormatVersionException e) {
                // Datei stammt von einer neueren Version: nur melden, nicht löschen.
                System.err.println(I18n.translate("msg.error.autosave_recovery_newer",
                        tempfile, e.getWriterVersion()));
            } catch (Exception e) {
                System.err.println(I18n.translate("msg.error.autosave_recovery_unreadable",
                        tempfile, e.getMessage()));
                // Any other load failure deletes the file, so an unreadable file is reported only
                // once and not offered again.
                deleteFile(tempfile);
            }
        }
        return entries;
    }

    private static void showRecoveryDialog(List<RecoveryEntry> files) {
        Stage stage = new Stage();
        stage.setTitle(I18n.translate("msg.warn.autosave_found_title"));
        stage.getIcons().add(MainWindow.logo);
        stage.initOwner(MainWindow.mainStage);
        stage.initModality(Modality.WINDOW_MODAL);

        Label intro = new Label(I18n.translate("msg.info.autosave_recovery_intro"));
        intro.setWrapText(true);

        GridPane grid = new GridPane();
        grid.setHgap(20);
        grid.setVgap(10);
        grid.setPadding(new Insets(15, 0, 15, 0));
        int row = 0;
        for (RecoveryEntry file : files) {
            Label nameLabel = new Label(file.getName());
            nameLabel.setStyle("-fx-font-weight: bold;");
            String originalPath = file.getModel().getAutosaveOriginalPath();
            Label pathLabel = new Label(originalPath != null && !originalPath.isBlank() ? originalPath
                    : I18n.translate("msg.info.autosave_never_saved"));
            pathLabel.setStyle("-fx-text-fill: gray;");
            ToggleGroup group = new ToggleGroup();
            RadioButton restoreBtn = new RadioButton(I18n.translate("action.restore"));
            RadioButton closeBtn = new RadioButton(I18n.translate("action.discard"));
            restoreBtn.setToggleGroup(group);
            closeBtn.setToggleGroup(group);
            // Restore is selected by default, so closing the dialog with Escape or the close
            // button restores every entry.
            restoreBtn.setSelected(true);
            file.setRestoreButton(restoreBtn);
            grid.addRow(row++, new VBox(2, nameLabel, pathLabel), new HBox(10, restoreBtn, closeBtn));
        }

        ScrollPane scrollPane = new ScrollPane(grid);
        scrollPane.setFitToWidth(true);
        scrollPane.setMaxHeight(500);

        Button closeButton = new Button(I18n.translate("action.close"));
        closeButton.setOnAction(e -> stage.close());
        HBox buttonBar = new HBox(closeButton);
        buttonBar.setPadding(new Insets(10, 0, 0, 0));
        buttonBar.setAlignment(Pos.CENTER_RIGHT);

        VBox content = new VBox(10, intro, scrollPane, buttonBar);
        content.setPadding(new Insets(20));

        Scene scene = new Scene(content);
        scene.getAccelerators().put(new KeyCodeCombination(KeyCode.ESCAPE), stage::close);
        stage.setScene(scene);
        // Each entry's choice is applied only when the window is hidden, whichever way it was
        // closed.
        stage.setOnHidden(event -> files.forEach(AutosaveController::applyRecoveryEntry));
        stage.showAndWait();
    }

    // Holt die Entscheidung aus den Buttons und führt sie aus.
    private static void applyRecoveryEntry(RecoveryEntry entry) {
        if (entry.getRestoreButton().isSelected()) {
            restoreAutosave(entry.getName(), entry.getPath(), entry.getModel());
        } else {
            deleteFile(entry.getPath());
        }
    }

    private static void restoreAutosave(String tabName, Path file, FamilyTreeFile model) {
        // If no tab can be opened or selected under this name, the recovery file is left untouched
        // on disk.
        if (!FileMenu.openOrSelectTab(tabName)) return;
        DocumentController tab = DocumentController.getInstance();
        // Geladene Autosave übernehmen
        tab.loadDocument(model);
        // The restored state becomes the start of the undo history.
        UndoManager.reset();
        tab.getTreeBuilder().refresh();
        // Ursprünglichen Speicherpfad wieder setzen und als letzten Pfad merken
        String originalPath = model.getAutosaveOriginalPath();
        if (originalPath != null && !originalPath.isBlank()) {
            tab.getDocumentPath().set(Path.of(originalPath));
            AppContext.getInstance().getOptionsStore().addRecentFile(originalPath);
        }
        // Herkunftsdatei des Imports erneut öffnen
        openRecoveredFile(tab, model.getAutosaveControlFile());
        // Gewähltes Recovery-File auf den normalen Autosave-Dateinamen
        // des Tabs verlegen, sofern dieser noch frei ist
        Path tempPath = autosaveDir().resolve(sanitizeFileName(tabName) + ".temp");
        // The file is moved only when the tab's usual temp name is free, so an existing file is
        // never overwritten; if the move fails, the tab keeps the old path.
        if (!tempPath.equals(file) && !Files.exists(tempPath)) {
            try {
                file = Files.move(file, tempPath);
            } catch (IOException ex) {
                System.err.println(I18n.translate("msg.error.autosave_failed", file, ex.getMessage()));
            }
        }
        // The tab then points at the recovery file, so the next autosave compares against the
        // restored state.
        tab.setPath(file);
    }

    // Öffnet die zur Autosave-Recovery gemerkte Herkunftsdatei des Imports erneut.
    // Scheitert das Öffnen, wird nur eine Fehlermeldung ausgegeben.
    static void openRecoveredFile(DocumentController tab, String controlFile) {
        if (controlFile == null || controlFile.isBlank()) return;
        Path source = Path.of(controlFile);
        try {
            ExternalRecord record = ExternalRecord.load(source);
            record.setPath(source);
            tab.setImportSource(record);
        } catch (IOException e) {
            System.err.println(I18n.translate("msg.error.file_not_found", controlFile));
        }
    }

    private static void deleteFile(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // Recoverbare Datei.
    static final class RecoveryEntry {

        private final Path path;
        private final FamilyTreeFile model;
        private final String name;
        private RadioButton restoreButton;

        RecoveryEntry(Path path, FamilyTreeFile model) {
            this.path = path;
            this.model = model;
            // Name ist der Dateiname ohne Endung; ist dieser leer,
            // wird ein Ersatzname verwendet.
            String base = FilenameUtils.removeExtension(path.getFileName().toString());
            // A file named only ".temp" has an empty base name and gets the translated placeholder
            // name instead.
            this.name = base.isBlank() ? I18n.translate("msg.info.autosave_unnamed") : base;
        }

        Path getPath() {
            return path;
        }

        FamilyTreeFile getModel() {
            return model;
        }

        String getName() {
            return name;
        }

        RadioButton getRestoreButton() {
            return restoreButton;
        }

        void setRestoreButton(RadioButton restoreButton) {
            this.restoreButton = restoreButton;
        }
    }

}
