package de.cydalin.stammbaum.controller;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.cydalin.stammbaum.controller.tracking.ControlBinder;
import de.cydalin.stammbaum.controller.tracking.Tracker;
import de.cydalin.stammbaum.data.io.ErrorReport;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 7: the bug report that ErrorDialog.sendBugReport writes holds the stack trace and the trail
 * of the last UI controls the user worked with.
 */
class ErrorDialogBugReportTest {

    @BeforeAll
    static void startToolkit() throws Exception {
        System.setProperty("smartpedigree.dataDir", Files.createTempDirectory("bugreport-test").toString());
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
            // toolkit started by another test
        }
        Platform.setImplicitExit(false);
    }

    @Test
    void bugReportContainsStackTraceAndTrackerTrail() throws Exception {
        CompletableFuture<Void> clicked = new CompletableFuture<>();
        Platform.runLater(() -> {
            Tracker.start();
            Button save = new Button("save");
            ControlBinder.bind(save, "saveTree", ErrorDialogBugReportTest.class);
            Stage stage = new Stage();
            stage.setScene(new Scene(new VBox(save)));
            stage.show();
            save.fire();
            stage.close();
            clicked.complete(null);
        });
        clicked.get(20, TimeUnit.SECONDS);

        StringWriter stack = new StringWriter();
        new IllegalStateException("kaputt").printStackTrace(new PrintWriter(stack));
        File file = File.createTempFile("bugreport", ".json");
        file.deleteOnExit();
        ErrorReport.save(file, new ErrorReport(stack.toString()));

        JsonNode json = new ObjectMapper().readTree(file);
        assertTrue(json.get("stacktrace").asText().contains("IllegalStateException: kaputt"));
        assertTrue(json.get("tracker").asText().contains(ErrorDialogBugReportTest.class.getName() + "#saveTree"),
                json.get("tracker").asText());
    }
}
