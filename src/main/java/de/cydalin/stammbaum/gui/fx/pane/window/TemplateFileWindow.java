/*
 * Builds a blank fillable PDF questionnaire from the sections the user ticks, plus a title, a
 * subtitle and an optional logo, and lets the user preview it or save it. Each Template constant
 * gets one check box, kept in an EnumMap, while the text fields and logoFile hold the header data.
 * createDocument gathers this state into a TemplateData and passes it, together with the selected
 * sections, to FormTemplate. Both showPreview and buildContent go through it: the first shows the
 * result in a modal window, the second writes it to a chosen file and closes the dialog. With no
 * section ticked, both stop with a toast and produce nothing.
 */
package de.cydalin.stammbaum.gui.fx.pane.window;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.pdf.template.FormTemplate;
import de.cydalin.stammbaum.controller.pdf.template.Template;
import de.cydalin.stammbaum.controller.pdf.template.TemplateData;
import de.cydalin.stammbaum.controller.tracking.ControlBinder;
import de.cydalin.stammbaum.gui.fx.MainWindow;
import de.cydalin.stammbaum.gui.fx.controls.BaseDialog;
import de.cydalin.stammbaum.gui.fx.controls.Toast;
import de.cydalin.stammbaum.gui.fx.menu.FileChooserWrapper;
import de.cydalin.stammbaum.gui.fx.menu.FileType;
import de.cydalin.stammbaum.gui.fx.pane.PdfPagePane;

import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Erstellt einen leeren, ausfüllbaren PDF-Fragebogen: Abschnitte ({@link Template}) wählen,
 * Titel, Untertitel und Logo der Praxis angeben, ansehen und speichern. Ausgefüllt kommt er über
 * "Ausgefülltes PDF laden" zurück.
 */
public class TemplateFileWindow extends BaseDialog {

    /**
     * EnumMap iterates in the declaration order of Template, so the selected sections always come
     * out in that order, whatever order they were ticked in.
     */
    private final Map<Template, CheckBox> sectionChecks = new EnumMap<>(Template.class);
    private final TextField titleField = new TextField();
    private final TextField subtitleField = new TextField();
    private final Label logoLabel = new Label();
    /**
     * Null means no logo; setLogo is the only writer and keeps logoLabel in step with this field.
     */
    private File logoFile;

    public TemplateFileWindow(Stage stage) {
        super(stage, I18n.translate("action.create.template_file"));
        buildLayout();
    }

    private void buildLayout() {
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(25, 25, 25, 25));

        addHeading(I18n.translate("label.template.sections"), grid, 2);
        // Each check box is stored under its Template constant, so selectedSections can map the
        // ticked boxes back to sections.
        for (Template template : Template.values()) {
            CheckBox check = new CheckBox(template.getLabel());
            ControlBinder.bind(check, "template" + template.name(), getClass());
            sectionChecks.put(template, check);
            grid.add(check, 0, allocateRow(), 2, 1);
        }
        // Ohne Wahl ist der Erwachsenen-Stammbaumbogen vorgewählt.
        sectionChecks.get(Template.TREE).setSelected(true);

        addHeading(I18n.translate("label.template.header"), grid, 2);
        int row = allocateRow();
        grid.add(new Label(I18n.translate("label.template.title")), 0, row);
        grid.add(titleField, 1, row);
        row = allocateRow();
        grid.add(new Label(I18n.translate("label.template.subtitle")), 0, row);
        grid.add(subtitleField, 1, row);

        Button logoButton = new Button(I18n.translate("label.template.logo"));
        logoButton.setOnAction(e -> chooseLogo());
        Button clearLogo = new Button("✕");
        // The ✕ button drops the logo by setting it to null, which also resets the label text.
        clearLogo.setOnAction(e -> setLogo(null));
        row = allocateRow();
        grid.add(logoButton, 0, row);
        grid.add(new HBox(5, logoLabel, clearLogo), 1, row);
        // Called once here so that the label shows the no-logo text from the start instead of
        // staying empty.
        setLogo(null);

        Button preview = new Button(I18n.translate("label.template.preview"));
        Button save = new Button(I18n.translate("action.save"));
        Button abort = new Button(I18n.translate("action.cancel"));
        save.setPrefWidth(150);
        abort.setPrefWidth(150);
        ControlBinder.bind(save, "save", getClass());
        ControlBinder.bind(abort, "cancel", getClass());
        preview.setOnAction(e -> showPreview());
        // Saving runs buildContent, which first asks for a target file and only then builds and
        // writes the PDF.
        save.setOnAction(e -> buildContent());
        abort.setOnAction(e -> close());

        addButtonRow(grid, abort, save, new HBox(10, preview, abort, save));
    }

    private void chooseLogo() {
        FileChooserWrapper chooser = new FileChooserWrapper(getStage());
        File file = chooser.openFileDialog(I18n.translate("label.template.logo"),
                FileChooserWrapper.ExtFilter.PNG, FileChooserWrapper.ExtFilter.JPG);
        // Only PNG and JPG files are offered; a cancelled dialog returns null, and any earlier
        // logo stays in place.
        if (file != null) {
            setLogo(file);
        }
    }

    private void setLogo(File file) {
        logoFile = file;
        logoLabel.setText(file == null ? I18n.translate("label.template.no_logo") : file.getName());
    }

    /**
     * The selection is recomputed from the check boxes on every call, so callers always see the
     * current ticks; the list is empty when nothing is ticked.
     */
    private List<Template> selectedSections() {
        return sectionChecks.entrySet().stream()
                .filter(e -> e.getValue().isSelected())
                .map(Map.Entry::getKey)
                .toList();
    }

    /** Baut das Dokument aus der aktuellen Auswahl; ohne Abschnitt gibt es keins. */
    PDDocument createDocument() {
        List<Template> sections = selectedSections();
        // The toast is shown here so that preview and save report an empty selection the same way;
        // callers must handle the null return.
        if (sections.isEmpty()) {
            Toast.showToast(getStage(), I18n.translate("msg.error.template_no_section"));
            return null;
        }
        // Title and subtitle are stripped of surrounding whitespace, so a field holding only
        // spaces becomes an empty string; the logo goes in as an absolute path or null.
        TemplateData data = new TemplateData(titleField.getText().strip(), subtitleField.getText().strip(),
                logoFile == null ? null : logoFile.getAbsolutePath());
        return FormTemplate.createDocument(sections, data);
    }

    private void showPreview() {
        PDDocument document = createDocument();
        if (document == null) {
            return;
        }
        try {
            PdfPagePane pane = new PdfPagePane(document);
            Stage previewStage = new Stage();
            previewStage.initOwner(getStage());
            previewStage.initModality(Modality.WINDOW_MODAL);
            previewStage.getIcons().add(MainWindow.logo);
            previewStage.setTitle(I18n.translate("label.template.preview"));
            previewStage.setScene(new Scene(pane, 700, 850));
            // Closing the pane is tied to the window being hidden, so it runs however the preview
            // window is closed.
            previewStage.setOnHidden(e -> {
                try {
                    pane.close();
                } catch (IOException ex) {
                    // The event handler cannot throw a checked IOException, so it is rethrown
                    // unchecked.
                    throw new RuntimeException(ex);
                }
            });
            // WINDOW_MODAL blocks input to this dialog while the preview is open, and showAndWait
            // returns only after the preview closes.
            previewStage.showAndWait();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /** Speichert den Fragebogen in eine gewählte PDF-Datei und schließt das Fenster. */
    @Override
    protected void buildContent() {
        // This is checked before the file dialog, so the user is never asked for a path when there
        // is nothing to save.
        if (selectedSections().isEmpty()) {
            Toast.showToast(getStage(), I18n.translate("msg.error.template_no_section"));
            return;
        }
        // The default file name is the section's label when exactly one section is ticked,
        // otherwise the generic name; for example, two ticked sections give Fragebogen.pdf.
        String name = selectedSections().size() == 1 ? selectedSections().getFirst().getLabel() : "Fragebogen";
        File target = new FileChooserWrapper(getStage()).saveFileDialog(FileType.PDF, name + ".pdf");
        // Cancelling the file dialog leaves this window open and writes nothing.
        if (target == null) {
            return;
        }
        PDDocument document = createDocument();
        try {
            FormTemplate.saveDocument(document, target.getAbsolutePath());
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        // The toast goes to the main stage because close() ends this dialog on the next line.
        Toast.showToast(MainWindow.mainStage, I18n.translate("msg.info.file_saved"));
        close();
    }
}
