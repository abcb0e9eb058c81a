package de.cydalin.stammbaum.data.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydalin.stammbaum.data.model.options.History;
import de.cydalin.stammbaum.data.model.options.Settings;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Settings and history live in the one data folder that AppStorage names. */
class AppStorageTest {

    /**
     * Sets the folder only when none is given yet, so a folder from the command line or from
     * another test class in the same JVM wins.
     */
    @BeforeAll
    static void useTemporaryDataFolder() throws Exception {
        if (System.getProperty(AppStorage.DATA_DIR_PROPERTY) == null) {
            System.setProperty(AppStorage.DATA_DIR_PROPERTY, Files.createTempDirectory("app-storage-test").toString());
        }
    }

    @Test
    void settingsAndHistoryAreSavedAndLoadedInTheDataFolder() {
        Path dataDir = AppStorage.getDataDirectory();
        // The data directory must be exactly the folder the property names.
        assertEquals(Path.of(System.getProperty(AppStorage.DATA_DIR_PROPERTY)), dataDir);

        History history = History.load();
        // addRecentFile writes history.json without an explicit save.
        history.addRecentFile("/trees/muster.sav");
        assertTrue(Files.exists(dataDir.resolve("history.json")));
        // A second load reads the file, not the in-memory list.
        assertEquals("/trees/muster.sav", History.load().getRecentFiles().getFirst());

        Settings settings = new Settings();
        settings.setDpi(123);
        settings.save();
        Path settingsFile = dataDir.resolve("settings.properties");
        assertTrue(Files.exists(settingsFile));
        assertEquals(123, Settings.loadFrom(settingsFile).getDpi());
    }
}
