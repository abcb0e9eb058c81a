/*
 * Opens a PDF with PDFBox, works out which of several import formats it holds, and hands it to the
 * matching importer. Without an AcroForm, the file is either opened as a CanRisk report or passed
 * to the web-file import. Both of those run after the document has been closed again. With an
 * AcroForm, fields holding no letter or digit are cleared first. The pedigree check and the
 * CanRisk questionnaire check then run independently, and an error dialog appears only when
 * neither matched.
 */
package de.cydalin.stammbaum.controller.pdf.importer;

import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.pdf.PedigreeLinker;
import de.cydalin.stammbaum.controller.pdf.template.PersonType;
import de.cydalin.stammbaum.data.io.CanRiskReport;
import de.cydalin.stammbaum.data.model.Demo;
import de.cydalin.stammbaum.gui.fx.controls.DialogSupport;
import de.cydalin.stammbaum.gui.fx.menu.FileMenu;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.Stream;

import javafx.scene.control.Alert;

import org.apache.commons.io.FilenameUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.RandomAccessReadBufferedFile;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;

/**
 * Main dispatcher for form import - distinguishes between different PDF formats
 * and routes to specialized mappers based on field patterns.
 */
public class PdfFormImporter {
    public static void importPdf(final File file) {

        // These flags carry the decision out of the try-with-resources block, so the FileMenu
        // follow-ups at the end run only after the PDF has been closed.
        boolean open_canrisk_form = false;
        boolean import_web_form = false;

        try (final PDDocument document = Loader.loadPDF(new RandomAccessReadBufferedFile(file))) {
            final PDDocumentCatalog catalog = document.getDocumentCatalog();
            final PDAcroForm acroForm = catalog.getAcroForm();

            // Check if this is a CanRisk form
            boolean documentHandled = false;
            // The CanRisk report test is only reached for documents without an AcroForm.
            if ((acroForm == null) && CanRiskReport.isCanRiskReport(document)) {
                open_canrisk_form = true;
            } else if (acroForm == null) {
                import_web_form = true;
            } else {
                final List<PDField> allFields = acroForm.getFields();

                // Clean up field values without letters or digits
                Stream<PDField> stream = allFields.stream()
                        .filter(f -> !f.getValueAsString().matches(".*[A-Za-z0-9].*"));
                // Removing both the value (V) and the appearance stream (AP) empties blank or
                // punctuation-only entries such as "-" in the loaded document's fields. The field
                // list used below therefore sees them cleared too.
                stream.forEach(f -> {
                    f.getCOSObject().removeItem(COSName.V);   // clear value
                    f.getCOSObject().removeItem(COSName.AP);  // clear appearance
                });

                // Check if this is a pedigree form
                final boolean isPedigreeForm = allFields.stream().anyMatch(f -> f.getPartialName().equals(PersonType.POI.getIdentifier() + "-" + Demo.NAME.name()));

                // A pedigree form is recognised by a field whose partial name is the POI
                // identifier, a dash and "NAME".
                if (isPedigreeForm) {
                    try {
                        // If no tab could be opened or selected, the method returns before any
                        // field is imported. Neither deferred flag is set on this path.
                        if (!FileMenu.openOrSelectTab(FilenameUtils.removeExtension(file.getName()))) {
                            return;
                        }

                        PersonFormImporter.importFormFields(allFields);

                        // Relations are built and the file is recorded only when the import left
                        // at least one visible person.
                        if (!DocumentController.getInstance().getVisiblePersons().isEmpty()) {
                            PedigreeLinker.buildRelations();
                            DocumentController.getInstance().getFiles().add(file);
                        }

                        DocumentController.getInstance().getTreeBuilder().refresh();
                        documentHandled = true;
                    } catch (final RuntimeException e) {
                        FileMenu.closeCurrentTab();
                        throw new RuntimeException(e);
                    }
                }

                // Check if this is a CanRisk questionnaire
                final boolean isCanRiskQuestionnaire = allFields.stream().anyMatch(f -> f.getPartialName().equals("CR_NAME"));

                // This check runs even after a pedigree import, so a form holding both marker
                // fields is processed twice.
                if (isCanRiskQuestionnaire) {
                    // Without an active document controller, the questionnaire cannot be attached
                    // to anyone, so only an error dialog is shown.
                    if (DocumentController.getInstance() == null) {
                        DialogSupport.showTextAlertOnMainWindow(I18n.translate("msg.error.no_tree_loaded"), I18n.translate("msg.error.no_tree_active"), I18n.translate("msg.error.load_tree_first"), Alert.AlertType.ERROR);
                        documentHandled = true;
                    } else {
                        RiskFormMapper.importQuestionnaire(allFields);
                        DocumentController.getInstance().getFiles().add(file);
                        documentHandled = true;
                    }
                }

                // If neither format was recognized
                if (!documentHandled) {
                    // The alert is shown with empty content text; the header and title carry the
                    // message.
                    DialogSupport.showTextAlertOnMainWindow(I18n.translate("msg.error.wrong_pdf_format"), I18n.translate("msg.error.pdf_processing"), "", Alert.AlertType.ERROR);
                }
            }
        } catch (final IOException e) {
            // Failures while loading or reading the PDF leave this method unchecked, as
            // RuntimeException.
            throw new RuntimeException(e);
        }

        if (open_canrisk_form) {
            FileMenu.openCanRiskReport(file);
        }
        if (import_web_form) {
            FileMenu.importWebFiles(List.of(file));
        }
    }
}
