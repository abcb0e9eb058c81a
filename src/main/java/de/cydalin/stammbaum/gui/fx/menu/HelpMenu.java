/*
 * Builds the Help menu. Each item gets a translated label, a fixed tracking id through
 * ControlBinder, and an action that opens a window, starts an update check, shows the activation
 * pane or opens a document through the host services. The security log item opens the log file
 * with the desktop's default program on a background thread. It falls back to a read-only alert on
 * the FX thread when the file is missing, opening is unsupported, or opening fails.
 */
package de.cydalin.stammbaum.gui.fx.menu;

import de.cydalin.stammbaum.controller.DocsUrl;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.SecurityLog;
import de.cydalin.stammbaum.controller.UpdateService;
import de.cydalin.stammbaum.controller.license.StammbaumApp;
import de.cydalin.stammbaum.controller.tracking.ControlBinder;
import de.cydalin.stammbaum.gui.fx.ActivationPane;
import de.cydalin.stammbaum.gui.fx.MainWindow;
import de.cydalin.stammbaum.gui.fx.pane.stage.AboutWindow;
import de.cydalin.stammbaum.gui.fx.pane.stage.CalcInfoWindow;
import de.cydalin.stammbaum.gui.fx.pane.stage.KeyInformationStage;

import java.awt.Desktop;
import java.io.File;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

public class HelpMenu extends Menu {

    /**
     * Character width used both as the text area's column count and by countLines to estimate
     * wrapped rows.
     */
    private static final int MAX_LINE_LENGTH = 90;
    /**
     * Cap on the rows the text area asks for; a longer log scrolls.
     */
    private static final int MAX_ROWS = 15;

    public HelpMenu(Stage stage) {
        super(I18n.translate("label.common.help"));
        addItems(stage);
        ControlBinder.bind(this, I18n.translate("label.common.help"),
                this.getClass());
    }

    private void addItems(Stage stage) {
        MenuItem item0 = new MenuItem(I18n.translate("action.view.about_app"));
        ControlBinder.bind(item0, "about", this.getClass());
        item0.setOnAction(actionEvent -> AboutWindow.open());

        MenuItem item0a = new MenuItem(I18n.translate("action.view.shortcuts"));
        ControlBinder.bind(item0a, "keyInfo", this.getClass());
        item0a.setOnAction(actionEvent -> KeyInformationStage.toggleDock());

        MenuItem item0b = new MenuItem(I18n.translate("help.formulas.title"));
        ControlBinder.bind(item0b, "info", this.getClass());
        item0b.setOnAction(actionEvent -> CalcInfoWindow.open());

        MenuItem item1 = new MenuItem(I18n.translate("help.manual"));
        ControlBinder.bind(item1, "docu", this.getClass());
        // Through the host services like F1: AWT's Desktop.browse is unsupported on many Linux desktops.
        item1.setOnAction(e -> StammbaumApp.hostServices.showDocument(DocsUrl.currentDocsUrl()));
        MenuItem item2a = new MenuItem(I18n.translate("label.sys.activation"));
        ControlBinder.bind(item2a, "activate", this.getClass());
        item2a.setOnAction(actionEvent ->
                new ActivationPane(stage).show(ActivationPane.Status.ACTIVATION,
                        I18n.translate("msg.prompt.enter_license"), List.of()));
        MenuItem item2b = new MenuItem(I18n.translate("action.check.updates_now"));
        ControlBinder.bind(item2b, "update", this.getClass());
        item2b.setOnAction(actionEvent -> UpdateService.checkForUpdates(false));

        MenuItem item2c = new MenuItem(I18n.translate("action.sys.create_support_ticket"));
        ControlBinder.bind(item2c, "support", this.getClass());
        item2c.setOnAction(actionEvent -> StammbaumApp.hostServices.showDocument("https://helpdesk.example"));

        MenuItem item3 = new MenuItem(I18n.translate("action.view.security_log"));
        ControlBinder.bind(item3, "securityLog", this.getClass());
        item3.setOnAction(actionEvent -> openSecurityLog());
        // Shown order differs from creation order: formulas and shortcuts; manual, support and
        // security log; activation and updates; and about, each group split by a separator.
        getItems().addAll(item0b, item0a, new SeparatorMenuItem(),
                item1, item2c, item3,
                new SeparatorMenuItem(),
                item2a, item2b, new SeparatorMenuItem(), item0);
    }

    private static void openSecurityLog() {
        File logFile = SecurityLog.getLogPath().toFile();
        // A missing file, or a desktop without the OPEN action, goes straight to the alert, which
        // shows the log read through SecurityLog.
        if (!logFile.isFile() || !Desktop.isDesktopSupported()
                || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            showSecurityLog();
            return;
        }
        // Desktop.open runs on its own thread so the FX thread does not wait for it. On failure,
        // the alert is built back on the FX thread through runLater, as JavaFX requires.
        Thread opener = new Thread(() -> {
            try {
                Desktop.getDesktop().open(logFile);
            } catch (Exception ex) {
                Platform.runLater(HelpMenu::showSecurityLog);
            }
        }, "security-log-open");
        opener.start();
    }

    private static void showSecurityLog() {
        // Stripped so that a log holding only whitespace counts as empty and gets the short
        // message instead of a text area.
        String text = SecurityLog.readLog().strip();
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.initOwner(MainWindow.mainStage);
        alert.setTitle(I18n.translate("action.view.security_log"));
        alert.setHeaderText(I18n.translate("format.security_log.header", SecurityLog.getLogPath()));
        alert.setResizable(true);
        if (text.isEmpty()) {
            alert.setContentText(I18n.translate("msg.info.security_log_empty"));
        } else {
            TextArea textArea = new TextArea(text);
            textArea.setEditable(false);
            textArea.setWrapText(true);
            textArea.setStyle("-fx-font-family: monospace;");
            textArea.setPrefColumnCount(MAX_LINE_LENGTH);
            textArea.setPrefRowCount(Math.min(MAX_ROWS, countLines(text)));
            alert.getDialogPane().setContent(textArea);
        }
        // The icon is added once the dialog is shown, when its window exists.
        alert.setOnShown(ev -> {
            Stage alertStage = (Stage) alert.getDialogPane().getScene().getWindow();
            alertStage.getIcons().add(MainWindow.logo);
        });
        alert.showAndWait();
    }

    /**
     * Each line counts as its length divided by MAX_LINE_LENGTH, rounded up, and at least 1; the
     * -1 limit keeps trailing empty lines. Example: "abc", a 200-character line and a final empty
     * line give 1 + 3 + 1 = 5.
     */
    static int countLines(String text) {
        int lines = 0;
        for (String line : text.split("\\R", -1)) {
            lines += Math.max(1, (line.length() + MAX_LINE_LENGTH - 1) / MAX_LINE_LENGTH);
        }
        return lines;
    }
}
