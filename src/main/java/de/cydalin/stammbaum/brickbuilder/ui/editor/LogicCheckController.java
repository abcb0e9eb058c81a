/*
 * Runs the circular-reference check over a snapshot of the module list on a background thread,
 * then shows the result on a button and in a results dialog that is reused while it stays open.
 * The button opens the dialog. The dialog's recheck action calls runCheck, and when that check
 * finishes it sends the new results to the dialog if the dialog is still open.
 */
package de.cydalin.stammbaum.brickbuilder.ui.editor;

import de.cydalin.stammbaum.brickbuilder.CycleFinder;
import de.cydalin.stammbaum.brickbuilder.TextModule;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.scene.control.Button;
import javafx.stage.Stage;

public class LogicCheckController {

    private final ObservableList<TextModule> modules;
    private final Button checkButton;
    private final Stage owner;
    private List<List<TextModule>> cycles = List.of();
    private LogicCheckDialog dialog;
    private Consumer<TextModule> selectionHandler;

    public LogicCheckController(ObservableList<TextModule> modules, Button checkButton, Stage owner) {
        this.modules = modules;
        this.checkButton = checkButton;
        this.owner = owner;
        this.checkButton.setStyle("");
        this.checkButton.setOnAction(e -> showDialog());
    }

    public void setOnModuleSelected(Consumer<TextModule> selectionHandler) {
        this.selectionHandler = selectionHandler;
    }

    public void runCheck() {
        // The list is copied on the calling thread so the background search never walks the live
        // observable list while the UI edits it.
        var modulesCopy = new ArrayList<>(modules);

        Task<List<List<TextModule>>> task = new Task<>() {
            @Override
            protected List<List<TextModule>> call() throws Exception {
                return CycleFinder.findCycles(modulesCopy);
            }
        };

        // Task completion handlers run on the JavaFX application thread, so the field, the button
        // and the dialog can be updated here directly; a failed check leaves the previous cycles
        // in place.
        task.setOnSucceeded(e -> {
            this.cycles = task.getValue();
            updateButtonStyle();
            if (dialog != null) dialog.showResults(cycles);
        });

        task.setOnFailed(e -> task.getException().printStackTrace());

        Thread t = new Thread(task, "logic-cycle-check");
        t.start();
    }

    private void updateButtonStyle() {
        checkButton.setStyle(cycles.isEmpty() ? "" : "-fx-text-fill: #d35400;");
    }

    private void showDialog() {
        if (dialog == null) {
            dialog = new LogicCheckDialog(owner, this::runCheck, selectionHandler);
            // The selection handler is captured when the dialog is built. Resetting the field on
            // hide makes the next click build a fresh dialog that uses the current handler.
            dialog.setOnHidden(e -> dialog = null);
        }
        dialog.showResults(cycles);
        dialog.show();
        dialog.toFront();
    }
}
