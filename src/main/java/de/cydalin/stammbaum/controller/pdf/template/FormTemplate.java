/*
 * Builds the questionnaire PDF and serves as the base for the section templates. createDocument
 * sets document metadata and attaches an AcroForm whose default resources and appearance use the
 * shared Helvetica FontSpec. It then calls each given section's fillSection, in list order, on the
 * same document and form. saveDocument writes the result and closes it.
 */
package de.cydalin.stammbaum.controller.pdf.template;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;

public abstract class FormTemplate {

    /**
     * A single static instance is shared by every template and every document, so a size change
     * made anywhere stays visible everywhere until resetSize is called.
     */
    static final FontSpec defaultFont = new FontSpec(10, new PDType1Font(Standard14Fonts.FontName.HELVETICA));

    public static PDDocument createDocument(final List<Template> sections, final TemplateData data) {
        final PDDocument document = new PDDocument();

        final PDDocumentInformation documentInformation = document.getDocumentInformation();
        documentInformation.setCreator("SMART-Pedigree");
        documentInformation.setAuthor("Beispiel Software GmbH");
        documentInformation.setSubject("PDF-V1.0");
        documentInformation.setTitle("SMART-Pedigree PDF-Fragebogen");
        documentInformation.setCreationDate(Calendar.getInstance());
        documentInformation.setModificationDate(Calendar.getInstance());

        // AcroForm einrichten
        final PDAcroForm form = new PDAcroForm(document);
        document.getDocumentCatalog().setAcroForm(form);

        // Standardressourcen für das Formular setzen
        final PDResources resources = new PDResources();
        // The resource is registered under the font's own name, so the "/Name size Tf" operator in
        // the default appearance resolves to it. With the default size of 10 the string reads
        // "/Helvetica 10 Tf 0 0 0 rg", which means black text.
        resources.put(COSName.getPDFName(defaultFont.getFont().getName()), defaultFont.getFont());
        form.setDefaultResources(resources);
        form.setDefaultAppearance("/" + defaultFont.getFont().getName() + " " + defaultFont.getSize() + " Tf 0 0 0 rg");
        try {
            for (final Template section : sections) {
                // Sections write in list order into the same document and form. The first
                // IOException stops the loop and is rethrown unchecked, so later sections are not
                // run.
                section.getTemplate().fillSection(document, form, data);
            }
        } catch (IOException e) {throw new RuntimeException(e);}
        return document;
    }

    public static void saveDocument(final PDDocument document, final String outputPath) throws IOException {
        // The document is closed right after saving, so the same PDDocument cannot be used
        // afterwards.
        document.save(outputPath);
        document.close();
    }

    public abstract void fillSection(final PDDocument document, final PDAcroForm form, final TemplateData data) throws IOException;
}
