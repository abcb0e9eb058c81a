package de.cydalin.stammbaum.controller;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.cydalin.stammbaum.controller.tracking.ControlBinder;
import de.cydalin.stammbaum.data.io.FamilyTreeFile;
import de.cydalin.stammbaum.data.io.snapshot.SnapshotDiffer;

import java.io.IOException;
import java.util.Stack;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.control.MenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;

/**
 * Manages the undo/redo history of the document.
 * <p>
 * The history stores complete document snapshots (as JSON). Each call to
 * {@link #commitState(boolean)} captures the current state; {@link #undo()} and
 * {@link #redo()} navigate through the stack.
 * </p>
 */
public class UndoManager {

    /**
     * The menu items are static and shared by all open documents. refreshMenuItems sets their
     * enabled state from whichever document is current.
     */
    private static final MenuItem undoItem = new MenuItem(I18n.translate("action.undo"));
    private static final MenuItem redoItem = new MenuItem(I18n.translate("action.redo"));

    /** Maximum number of history entries. */
    private static final int HISTORY_LIMIT = 50;

    /**
     * Incremented on every refreshMenuItems call, so listeners fire after each history change or
     * tab switch, even when the enabled state stays the same.
     */
    private static final IntegerProperty changeCounter;

    /**
     * Per-document history, reached through DocumentController.getInstance().getUndoManager(). The
     * undo stack holds older snapshots, the redo stack newer ones, and current[0] holds the last
     * recorded one.
     */
    public static class UndoState {
        public final Stack<String> undoStack = new Stack<>();
        public final Stack<String> redoStack = new Stack<>();
        /** Holds the current snapshot; index 0 is the live value. */
        public final String[] current = new String[]{""};
        /** While false, state changes move the baseline but add no undo step (see setRecording). */
        public boolean recording = true;
    }

    static {
        // Gives the items the ids "de.cydalin.stammbaum.controller.UndoManager#undo" and
        // "...#redo", which the Tracker records.
        ControlBinder.bind(undoItem, "undo", UndoManager.class);
        ControlBinder.bind(redoItem, "redo", UndoManager.class);
        undoItem.setAccelerator(new KeyCodeCombination(KeyCode.Z, KeyCombination.SHORTCUT_DOWN));
        // Both items start disabled until a document's history has an entry.
        undoItem.setDisable(true);
        undoItem.setOnAction(event -> undo());
        redoItem.setAccelerator(new KeyCodeCombination(KeyCode.Y, KeyCombination.SHORTCUT_DOWN));
        redoItem.setDisable(true);
        redoItem.setOnAction(event -> redo());

        changeCounter = new SimpleIntegerProperty(0);
    }

    /**
     * Record the current state in the history.
     */
    public static void saveState() {
        commitState(true);
    }

    /**
     * Switches undo recording for the current document on or off. While it is off, changes
     * become the new baseline without an undo step, so they cannot be undone; {@link #reset()}
     * switches it on again.
     */
    public static void setRecording(boolean recording) {
        DocumentController.getInstance().getUndoManager().recording = recording;
    }

    /**
     * Captures the current document state and pushes it onto the undo stack.
     *
     * @param diff if {@code true}, pass the previous and the new state to the snapshot differ
     */
    public static void commitState(boolean diff) {
        String state = snapshot();
        UndoState data = DocumentController.getInstance().getUndoManager();
        // An unchanged state adds no step and does not mark the document modified.
        if (data.current[0].equals(state))
            return;
        // The trim happens before the push, so the stack never grows past HISTORY_LIMIT.
        // removeFirst drops the bottom entry, which is the oldest one.
        if (data.undoStack.size() >= HISTORY_LIMIT)
            data.undoStack.removeFirst();
        // A blank baseline means there was no document at the last snapshot, so the first state
        // only becomes the baseline. While recording is off the same happens. A recorded step
        // makes the redo history unreachable, so it is cleared.
        if (!data.current[0].isBlank() && data.recording) {
            if (diff) {
                SnapshotDiffer.diffSnapshots(data.current[0], state);
            }
            data.undoStack.push(data.current[0]);
            data.redoStack.clear();
        }
        // The baseline always moves, even when no step was pushed, so the next commit compares
        // against this state.
        data.current[0] = state;
        refreshMenuItems();
        // The document is marked modified even while recording is off.
        DocumentController.getInstance().markModified();
    }

    /**
     * Clears all history and captures the current document state as the new baseline;
     * recording is switched on again.
     */
    public static void reset() {
        UndoState data = DocumentController.getInstance().getUndoManager();
        data.recording = true;
        data.undoStack.clear();
        data.redoStack.clear();
        // With no document loaded the baseline is empty, so the next commit becomes the baseline
        // and pushes no step.
        data.current[0] = snapshot();
        // A document just created or opened has no save-log baseline yet; its state becomes it.
        if (DocumentController.getInstance().getTitle() == null)
            FamilyTreeFile.ChangeEntry.commitState();
        refreshMenuItems();
    }

    /**
     * Restores the previous state and moves the current one onto the redo stack.
     */
    private static void undo() {
        UndoState data = DocumentController.getInstance().getUndoManager();
        if (data.undoStack.isEmpty())
            return;
        try {
            // The live document is snapshotted instead of reusing current[0], so changes not yet
            // committed go onto the redo stack and come back on redo.
            String state = snapshot();
            data.redoStack.push(state);
            String loaded = data.undoStack.pop();
            // The baseline is set before restore so that the restored state counts as current.
            data.current[0] = loaded;
            restore(loaded);
            if (DocumentController.getInstance() != null && !DocumentController.getInstance().getSnapshots().isEmpty())
                DocumentController.getInstance().getSnapshots().removeLast();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Restores the next state from the redo stack and moves the current one onto the undo stack.
     */
    private static void redo() {
        UndoState data = DocumentController.getInstance().getUndoManager();
        if (data.redoStack.isEmpty())
            return;
        try {
            String state = snapshot();
            data.undoStack.push(state);
            String loaded = data.redoStack.pop();
            // Redo hands the old baseline and the restored state to the differ. Undo does not.
            SnapshotDiffer.diffSnapshots(data.current[0], loaded);
            data.current[0] = loaded;
            restore(loaded);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Restores the document from the given snapshot. */
    private static void restore(String json) throws IOException, ClassNotFoundException {
        FamilyTreeFile tree = FamilyTreeFile.fromJson(json);
        // Undo and redo change the tree, not the save log: the current entries are kept.
        tree.setChangeEntries(DocumentController.getInstance().getEntries());
        DocumentController.getInstance().loadDocument(tree);
        // A document without a view (e.g. not shown in a tab yet) has nothing to redraw.
        if (DocumentController.getInstance().getTreeBuilder() != null)
            DocumentController.getInstance().getTreeBuilder().refresh();
        refreshMenuItems();
    }

    /** Enables undo and redo by the history of the current document (e.g. after a tab switch). */
    public static void refreshMenuItems() {
        changeCounter.set(changeCounter.get() + 1);
        UndoState data = DocumentController.getInstance().getUndoManager();
        undoItem.setDisable(data.undoStack.isEmpty());
        redoItem.setDisable(data.redoStack.isEmpty());
    }

    /** Serializes the current document to JSON; empty if there is no document. */
    private static String snapshot() {
        try {
            FamilyTreeFile ft = DocumentController.getInstance().getDocument();
            if (ft == null) return "";
            return FamilyTreeFile.toJsonForExport(ft);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Fehler bei der Zustands-Serialisierung", e);
        }
    }

    private static boolean isCurrent() {
        // True only when the live document serializes to exactly the last recorded snapshot.
        return DocumentController.getInstance().getUndoManager().current[0].equals(snapshot());
    }

    /**
     * Restores the document from the last recorded snapshot without changing history index,
     * if the document differs from it.
     */
    public static void reload() {
        // Restores only on a difference, so an unchanged document is not reloaded or redrawn.
        if (DocumentController.getInstance() != null && !isCurrent()) {
            UndoState data = DocumentController.getInstance().getUndoManager();
            try {
                restore(data.current[0]);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Returns the undo menu item. */
    public static MenuItem getUndoItem() {
        return undoItem;
    }

    public static IntegerProperty getChangeCounter() {
        return changeCounter;
    }

    /** Returns the redo menu item. */
    public static MenuItem getRedoItem() {
        return redoItem;
    }

}
