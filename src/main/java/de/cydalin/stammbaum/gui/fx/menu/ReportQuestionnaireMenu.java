/*
 * Builds the menu for questionnaires and reports. Two import items read a filled PDF form or web
 * survey files, chosen through the shared MainWindow.fileChooser, so they open in whatever folder
 * any earlier dialog left. The other two items open the survey link window and the template file
 * window. The import items are disabled while the app's read-only property is true, and use
 * Shortcut+D and Shortcut+W as accelerators.
 */
package de.cydalin.stammbaum.gui.fx.menu;

import de.cydalin.stammbaum.controller.AppContext;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.tracking.ControlBinder;
import de.cydalin.stammbaum.controller.pdf.importer.PdfFormImporter;
import de.cydalin.stammbaum.gui.fx.MainWindow;
import de.cydalin.stammbaum.gui.fx.pane.window.ShareWindow;
import de.cydalin.stammbaum.gui.fx.pane.window.TemplateFileWindow;

import java.io.File;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.stage.Stage;

/**
 * All functionality around report and questionnaires.
 * - Show the web survey link and create template files
 * - Import a filled PDF form
 * - Import web survey files
 */
public class ReportQuestionnaireMenu extends Menu {

    /**
     * Stage handed to each new TemplateFileWindow.
     */
    private final Stage parentStage;

    public ReportQuestionnaireMenu(Stage stage) {
        super(I18n.translate("label.report.questionnaire"));
        this.parentStage = stage;
        addItems();
        ControlBinder.bind(this, I18n.translate("label.report.questionnaire"),
                this.getClass());
    }

    private void addItems() {
        MenuItem item0a = createPdfItem();
        ControlBinder.bind(item0a, "openPdf", this.getClass());
        MenuItem item0b = createWebItem();
        ControlBinder.bind(item0b, "openWeb", this.getClass());
        MenuItem item0c = createLinkItem();
        ControlBinder.bind(item0c, "link", this.getClass());
        MenuItem item0d = createTemplateItem();
        ControlBinder.bind(item0d, "templates", this.getClass());

        // Web survey import and the link come first; after a separator come the PDF import and
        // templates.
        getItems().addAll(item0b, item0c, new SeparatorMenuItem(),
                item0a, item0d);
    }

    private static MenuItem createLinkItem() {
        MenuItem item0c = new MenuItem(I18n.translate("label.sys.web_survey_link"));
        item0c.setOnAction(actionEvent -> ShareWindow.show());
        return item0c;
    }

    private MenuItem createTemplateItem() {
        MenuItem item0d = new MenuItem(I18n.translate("action.create.template_file"));
        // Each click builds a new TemplateFileWindow; no reference to it is kept here.
        item0d.setOnAction(actionEvent -> new TemplateFileWindow(parentStage));
        return item0d;
    }

    private MenuItem createPdfItem() {
        MenuItem item0a =new MenuItem(I18n.translate("action.load.filled_pdf"));
        // A binding rather than a one-time value, so the item follows read-only changes; because
        // the property is bound, its disable state cannot be set directly elsewhere.
        item0a.disableProperty().bind(AppContext.getInstance().getReadOnlyProperty());
        // SHORTCUT_DOWN maps to Ctrl on Windows and Linux and to Cmd on macOS.
        item0a.setAccelerator(new KeyCodeCombination(KeyCode.D, KeyCombination.SHORTCUT_DOWN));
        item0a.setOnAction(e -> {
            // openFileDialog moves the shared chooser's start folder to the chosen file's folder.
            // Cancel gives null, and nothing is imported.
            File selectedFile = MainWindow.fileChooser.openFileDialog(I18n.translate("action.load.pdf"),
                    FileChooserWrapper.ExtFilter.PDF);
            if (selectedFile != null) {
                PdfFormImporter.importPdf(selectedFile);
            }
        });
        return item0a;
    }

    private MenuItem createWebItem() {
        MenuItem item0b = new MenuItem(I18n.translate("action.load.web_survey"));
        item0b.disableProperty().bind(AppContext.getInstance().getReadOnlyProperty());
        item0b.setAccelerator(new KeyCodeCombination(KeyCode.W, KeyCombination.SHORTCUT_DOWN));
        // Cancelling passes an empty list, never null, to FileMenu.importWebFiles. The WEB filter is
        // listed first, which makes it the default choice in the dialog.
        item0b.setOnAction(actionEvent ->
                FileMenu.importWebFiles(MainWindow.fileChooser.openMultipleFilesDialog(I18n.translate("action.load.web_survey"),
                        FileChooserWrapper.ExtFilter.WEB, FileChooserWrapper.ExtFilter.PDF, FileChooserWrapper.ExtFilter.JSON)));
        return item0b;
    }

}
