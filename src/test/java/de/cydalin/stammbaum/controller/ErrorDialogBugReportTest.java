/*
 * Checks two error paths. First, a bug report that ErrorReport saves as JSON must hold the thrown
 * exception in its "stacktrace" field and the id of a control bound to the Tracker in its
 * "tracker" field. Second, with the default uncaught exception handler set to
 * ErrorDialog::showFatalError, an exception escaping the FX thread must open a dialog and leave
 * the tree as of the last UndoManager snapshot. Both tests run work on the FX thread through
 * FxTestSupport. The second test replaces a handler that is global to the JVM, so it puts the old
 * one back afterwards.
 */
package de.cydalin.stammbaum.controller;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.cydalin.stammbaum.FxTestSupport;
import de.cydalin.stammbaum.controller.tracking.ControlBinder;
import de.cydalin.stammbaum.controller.tracking.Tracker;
import de.cydalin.stammbaum.data.io.ErrorReport;
import de.cydalin.stammbaum.gui.fx.TreeWindowFixture;
import de.cydalin.stammbaum.gui.fx.menu.FileJobsSupport;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 7: the bug report that ErrorDialog.sendBugReport writes holds the stack trace and the trail
 * of the last UI controls the user worked with; an uncaught error opens the crash dialog.
 */
class ErrorDialogBugReportTest {

    @BeforeAll
    static void useOwnDataDir() throws Exception {
        // The data folder property is set to a fresh temporary folder before any test runs, so
        // code that reads smartpedigree.dataDir writes there and not into the user's folder.
        System.setProperty("smartpedigree.dataDir", Files.createTempDirectory("bugreport-test").toString());
    }

    @Test
    void bugReportContainsStackTraceAndTrackerTrail() throws Exception {
        FxTestSupport.runFx(() -> {
            // The tracker is started before the button is bound and fired, so that the click can
            // be recorded. The last assertion looks for that entry in the report.
            Tracker.start();
            Button save = new Button("save");
            // The binding gives the button the id "saveTree" and this class. The tracker text
            // checked at the end must contain the class name, then '#', then that id.
            ControlBinder.bind(save, "saveTree", ErrorDialogBugReportTest.class);
            Stage stage = new Stage();
            stage.setScene(new Scene(new VBox(save)));
            // The button is fired while its stage is showing, and the stage is closed right after,
            // so no window stays open for the next test.
            stage.show();
            save.fire();
            stage.close();
        });

        StringWriter stack = new StringWriter();
        // The stack trace text is built by hand. Its first line reads
        // "java.lang.IllegalStateException: kaputt", which the first assertion finds as a
        // substring.
        new IllegalStateException("kaputt").printStackTrace(new PrintWriter(stack));
        File file = File.createTempFile("bugreport", ".json");
        file.deleteOnExit();
        ErrorReport.save(file, new ErrorReport(stack.toString()));

        // The file is read back as plain JSON, apart from ErrorReport. The tracker assertion
        // passes the tracker text as its message, so a failed run shows the recorded trail.
        JsonNode json = new ObjectMapper().readTree(file);
        assertTrue(json.get("stacktrace").asText().contains("IllegalStateException: kaputt"));
        assertTrue(json.get("tracker").asText().contains(ErrorDialogBugReportTest.class.getName() + "#saveTree"),
                json.get("tracker").asText());
    }

    @Test
    void uncaughtErrorShowsTheCrashDialogAndRestoresTheTree() throws Exception {
        // The current JVM-wide handler is kept here so the finally block can restore it.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        FileJobsSupport.open();
        try {
            // the handler StammbaumApp installs before the licence gate
            Thread.setDefaultUncaughtExceptionHandler(ErrorDialog::showFatalError);
            // The steps run in this order: open a tree, build a family, take an undo snapshot,
            // then rename a person without a new snapshot. Last, a task is posted that throws. The
            // exception leaves the FX thread and reaches the default handler.
            FxTestSupport.runFx(() -> {
                TreeWindowFixture.newTree("Muster");
                FileJobsSupport.buildFamily();
                UndoManager.saveState();
                // an edit that breaks half-way: the name changed, then an error escapes
                TreeWindowFixture.person("Lea Muster").setName("halb");
                Platform.runLater(() -> {
                    throw new IllegalStateException("kaputt");
                });
            });
            // The dialog appears some time after the posted task fails. The loop therefore asks
            // the FX thread every 50 ms and gives up after 20 seconds.
            long end = System.currentTimeMillis() + 20_000;
            while (FxTestSupport.onFx(() -> TreeWindowFixture.dialogPane().isEmpty())) {
                assertTrue(System.currentTimeMillis() < end, "no crash dialog");
                Thread.sleep(50);
            }
            // Three parts are joined with "|" into one string: the header, the first button's
            // text, and the text area that is the second child of the expandable GridPane. One
            // startsWith check then covers all three, and a failure message shows them all. The
            // cancel button is pressed before returning so the dialog is gone for the later
            // checks.
            String shown = FxTestSupport.onFx(() -> {
                DialogPane pane = TreeWindowFixture.dialogPane().orElseThrow();
                String text = pane.getHeaderText() + "|" + pane.getButtonTypes().getFirst().getText() + "|"
                        + ((TextArea) ((GridPane) pane.getExpandableContent()).getChildren().get(1)).getText();
                TreeWindowFixture.press(pane, ButtonBar.ButtonData.CANCEL_CLOSE);
                return text;
            });
            // The text area starts with the exception's toString(), so
            // "java.lang.IllegalStateException: kaputt" follows the second separator.
            assertTrue(shown.startsWith(I18n.translate("msg.error.serious_error") + "|"
                    + I18n.translate("action.create.bug_report") + "|java.lang.IllegalStateException: kaputt"), shown);
            // after the dialog the tree is reloaded from the last undo snapshot
            assertTrue(FxTestSupport.onFx(() -> TreeWindowFixture.doc().getAllPersons().stream()
                    .anyMatch(p -> "Lea Muster".equals(p.getName()))));
        } finally {
            // This runs even when an assertion fails, because the default handler is shared by the
            // whole JVM.
            Thread.setDefaultUncaughtExceptionHandler(previous);
            FileJobsSupport.close();
        }
    }
}
