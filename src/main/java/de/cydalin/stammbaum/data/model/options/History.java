/*
 * Keeps the last opened folder, a most-recent-first list of at most 15 file paths, a last id and a
 * standard folder, and stores them as JSON in the data folder. load reads that file and falls back
 * to a History built by the no-argument constructor. addRecentFile writes the file at once, while
 * the plain setters and clearRecentFiles change only memory until save is called.
 */
package de.cydalin.stammbaum.data.model.options;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import de.cydalin.stammbaum.data.io.AppStorage;
import de.cydalin.stammbaum.data.io.ObservableListConverter;
import de.cydalin.stammbaum.data.io.JsonFile;

import java.nio.file.Path;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.swing.filechooser.FileSystemView;

public class History {

    /** File name inside the data folder; the folder is resolved on every load and save. */
    static final String HISTORY_FILE_NAME = "history.json";

    @JsonProperty("lastOpenDir")
    private String lastOpenDir;

    @JsonProperty("recentFiles")
    @JsonSerialize(using = ObservableListConverter.ObservableListSerializer.class)
    @JsonDeserialize(using = ObservableListConverter.ObservableListDeserializer.class)
    private final ObservableList<String> recentFiles;

    @JsonProperty("lastId")
    private String lastId = "";

    /** Folder the file dialogs open in when the settings ask for the standard folder. */
    @JsonProperty("standardDir")
    private String standardDir;

    // Konstruktor für Standardwerte
    public History() {
        // Both folders start at the platform's default user directory as reported by Swing's
        // FileSystemView.
        this.lastOpenDir = FileSystemView.getFileSystemView().getDefaultDirectory().toString();
        this.recentFiles = FXCollections.observableArrayList();
        this.standardDir = this.lastOpenDir;
    }

    private static Path historyFile() {
        return AppStorage.getDataDirectory().resolve(HISTORY_FILE_NAME);
    }

    public void save() {
        JsonFile.writeJson(historyFile(), this);
    }

    public static History load() {
        // The data folder is resolved again here, so a changed data directory is picked up on the
        // next load.
        return JsonFile.readJsonOrDefault(historyFile(), History.class, History::new);
    }

    public void addRecentFile(String path) {
        // Removing first keeps each path in the list only once, so re-adding a listed path moves
        // it to the front: [a, b, c] plus b gives [b, a, c].
        recentFiles.remove(path);
        recentFiles.addFirst(path);
        // remove(15, size) drops indices 15 and up; a 16th entry pushes the oldest one out.
        if (recentFiles.size() > 15) {
            recentFiles.remove(15, recentFiles.size());
        }
        // Saving writes the whole object, so unsaved changes to the other fields are persisted
        // here as well.
        save();
    }

    public String getLastId() {
        return lastId;
    }

    public void setLastId(String lastId) {
        this.lastId = lastId;
    }

    public ObservableList<String> getRecentFiles() {
        return recentFiles;
    }

    public void clearRecentFiles() {
        // Changes memory only; the file keeps the old list until save or addRecentFile runs.
        recentFiles.clear();
    }

    public void setLastOpenDir(String lastOpenDir) {
        this.lastOpenDir = lastOpenDir;
    }

    public String getLastOpenDir() {
        return lastOpenDir;
    }

    public String getStandardDir() {
        // A null standard folder, for example after setStandardDir(null), falls back to the last
        // opened folder.
        return standardDir == null ? lastOpenDir : standardDir;
    }

    public void setStandardDir(String standardDir) {
        this.standardDir = standardDir;
    }
}
