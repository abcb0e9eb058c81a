/*
 * Runs UndoManager against a new DocumentController that each test installs through
 * setInstanceSupplier. Each test creates its person, calls reset() before any saveState(), and
 * then checks the result through the undo and redo menu items: whether they are disabled, and what
 * firing them does.
 */
package de.cydalin.stammbaum.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydalin.stammbaum.FxTestSupport;
import de.cydalin.stammbaum.data.io.AppStorage;
import de.cydalin.stammbaum.data.model.Person;

import java.nio.file.Path;
import java.time.LocalDateTime;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Undo and redo of edits of an open document. */
class UndoManagerTest {

    @TempDir
    static Path dataDir;

    @BeforeAll
    static void startToolkit() {
        // The data folder property points at the JUnit temporary folder and is set before the
        // toolkit starts. All tests of the class share that folder.
        System.setProperty(AppStorage.DATA_DIR_PROPERTY, dataDir.toString());
        FxTestSupport.startToolkit();
    }

    @Test
    void undoAndRedoRestoreTheRecordedStates() {
        DocumentController document = new DocumentController();
        DocumentController.setInstanceSupplier(() -> document);
        Person person = Person.create();
        person.setName("Anna");
        // reset() comes after "Anna" is set, so that name is the starting state. With no saveState
        // yet, the undo item must be disabled.
        UndoManager.reset();
        assertTrue(UndoManager.getUndoItem().isDisable(), "nothing to undo after opening");

        document.getPerson(person.getId()).setName("Berta");
        UndoManager.saveState();
        document.getPerson(person.getId()).setName("Clara");
        UndoManager.saveState();
        assertFalse(UndoManager.getUndoItem().isDisable());

        // The saved states are Anna (at reset), then Berta, then Clara. The first undo goes back
        // to Berta and the second to Anna, after which undo is disabled.
        UndoManager.getUndoItem().fire();
        assertEquals("Berta", document.getPerson(person.getId()).getName());
        UndoManager.getUndoItem().fire();
        assertEquals("Anna", document.getPerson(person.getId()).getName());
        assertTrue(UndoManager.getUndoItem().isDisable());

        UndoManager.getRedoItem().fire();
        assertEquals("Berta", document.getPerson(person.getId()).getName());

        // a new edit after an undo drops the redo steps
        document.getPerson(person.getId()).setName("Dora");
        // Before this save the name was back at Berta: undo reached Anna and redo returned to
        // Berta. Saving "Dora" empties the redo list, so the next undo goes back to Berta, never
        // to Clara.
        UndoManager.saveState();
        assertTrue(UndoManager.getRedoItem().isDisable());
        UndoManager.getUndoItem().fire();
        assertEquals("Berta", document.getPerson(person.getId()).getName());
    }

    @Test
    void changesWhileRecordingIsOffCannotBeUndone() {
        DocumentController document = new DocumentController();
        DocumentController.setInstanceSupplier(() -> document);
        Person person = Person.create();
        person.setName("Anna");
        UndoManager.reset();

        // With recording off, saveState adds no step. The blanked name stays, and undo remains
        // disabled.
        UndoManager.setRecording(false);
        document.getPerson(person.getId()).setName("");
        UndoManager.saveState();
        assertTrue(UndoManager.getUndoItem().isDisable(), "the change is not an undo step");
    }

    @Test
    void undoAfterASaveKeepsTheSaveLogAndEachChangeHasItsOwnTime() {
        DocumentController document = new DocumentController();
        DocumentController.setInstanceSupplier(() -> document);
        Person person = Person.create();
        UndoManager.reset();
        LocalDateTime earlier = LocalDateTime.now().minusHours(1);
        // The changed time is set an hour back, so the snapshot's own timestamp can be told apart
        // from it.
        document.getDocument().setChanged(earlier);

        document.getPerson(person.getId()).setName("Anna");
        UndoManager.saveState();
        assertTrue(document.getSnapshots().getFirst().getTimestamp().isAfter(earlier), "the change's own time");
        // recordChange adds an entry to the save log after the snapshot was taken. The undo below
        // must revert the name but keep that single entry.
        document.getDocument().recordChange("U-1");
        UndoManager.getUndoItem().fire();
        assertEquals(1, document.getEntries().size(), "undo changes the tree, not the save log");
    }
}
