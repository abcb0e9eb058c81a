/*
 * Shows a fatal error to the user on the JavaFX thread and lets them save its stack trace as a bug
 * report. showFatalError builds an error alert whose texts depend on whether the error's direct
 * cause is a DataIoException, which marks an unreadable file. The stack trace is printed once into
 * a string that fills the expandable details area and is passed to sendBugReport when the user
 * picks the bug-report button. After the dialog closes, UndoManager.reload runs for every error
 * except an unreadable file.
 */
package de.cydalin.stammbaum.controller;

import de.cydalin.stammbaum.data.io.DataIoException;
import de.cydalin.stammbaum.data.io.ErrorReport;
import de.cydalin.stammbaum.gui.fx.MainWindow;
import de.cydalin.stammbaum.gui.fx.controls.DialogSupport;
import de.cydalin.stammbaum.gui.fx.menu.FileChooserWrapper;
import de.cydalin.stammbaum.gui.fx.menu.FileType;
import de.cydalin.stammbaum.gui.fx.pane.stage.AboutWindow;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.stage.Stage;

public class ErrorDialog {

    /**
     * One static chooser is shared by every bug-report save.
     */
    public static final FileChooserWrapper fileChooser = new FileChooserWrapper();

    /**
     * Meldet einen Fehler, von dem sich die Anwendung nicht erholen kann.
     *
     * @param cause     Thread, in dem der Fehler auftrat
     * @param throwable der Fehler
     */
    public static void showFatalError(final Thread cause, final Throwable throwable) {
        // Deferred to the JavaFX application thread, so this method may be called from any thread,
        // including the failing one.
        Platform.runLater(() -> {
            final Alert alert = new Alert(Alert.AlertType.ERROR);
            // The icon is added only once the dialog is shown, through the window reached from its
            // dialog pane's scene.
            alert.setOnShown(e -> ((Stage) (alert.getDialogPane().getScene().getWindow())).getIcons().add(MainWindow.logo));
            // Only the direct cause is checked; a DataIoException thrown as the throwable itself,
            // or nested deeper, counts as a general fatal error.
            final boolean isUnreadable = throwable.getCause() instanceof DataIoException;
            alert.setTitle(I18n.translate(isUnreadable ? "label.unreadable_file.title" : "msg.error.fatal"));
            alert.initOwner(MainWindow.mainStage);
            alert.setHeaderText(isUnreadable ? throwable.getMessage() : I18n.translate("msg.error.serious_error"));
            alert.setContentText((isUnreadable ? I18n.translate("label.unreadable_file.text") + "\n\n" : "")
                    + I18n.translate("msg.info.bugreport_privacy"));

            final StringWriter errorText = new StringWriter();
            // The same trace text is shown in the details area and saved in any bug report.
            throwable.printStackTrace(new PrintWriter(errorText));
            final String errorTextString = errorText.toString();

            final Label label = new Label(I18n.translate("format.sys.stacktrace", AboutWindow.getAppVersion()));
            final TextArea textArea = new TextArea(errorTextString);
            textArea.setEditable(false);
            textArea.setWrapText(true);
            textArea.setMaxWidth(Double.MAX_VALUE);
            textArea.setMaxHeight(Double.MAX_VALUE);
            GridPane.setVgrow(textArea, Priority.ALWAYS);
            GridPane.setHgrow(textArea, Priority.ALWAYS);
            final GridPane expContent = new GridPane();
            expContent.setMaxWidth(Double.MAX_VALUE);
            expContent.add(label, 0, 0);
            expContent.add(textArea, 0, 1);
            alert.getDialogPane().setExpandableContent(expContent);
            final ButtonType bugReport = new ButtonType(I18n.translate("action.create.bug_report"), ButtonBar.ButtonData.OK_DONE);
            final ButtonType close = new ButtonType(I18n.translate("action.close"), ButtonBar.ButtonData.CANCEL_CLOSE);
            alert.getButtonTypes().setAll(bugReport, close);
            // showAndWait blocks until the dialog closes; only the bug-report button saves
            // anything.
            alert.showAndWait().ifPresent(buttonType -> {
                if (buttonType == bugReport) {
                    sendBugReport(errorTextString);
                }
            });
            // Runs only after the dialog has closed.
            if (!isUnreadable) {
                UndoManager.reload();
            }
        });
    }

    /**
     * Speichert eine Fehlermeldung in einer Datei ab und zeigt dabei das Speicherfenster an.
     *
     * @param errorText Die Fehlermeldung, die in einer Datei gespeichert werden soll.
     */
    public static void sendBugReport(final String errorText) {
        try {
            final ErrorReport errorReport = new ErrorReport(errorText);
            // replaceFirst drops only the first underscore of the dated suffix, so "_a_b" becomes
            // "a_b".
            final File file = fileChooser.saveFileDialog(FileType.BUGREPORT, FileType.BUGREPORT.getSuffixWithDate().replaceFirst("_", ""));
            // A null file writes nothing.
            if (null != file) {
                ErrorReport.save(file, errorReport);
            }
        } catch (final Exception ex) {
            DialogSupport.showTextAlertOnMainWindow(I18n.translate("msg.error.general"), I18n.translate("msg.error.bug_report_failed"), ex.getMessage(), Alert.AlertType.ERROR);
        }
    }
}
