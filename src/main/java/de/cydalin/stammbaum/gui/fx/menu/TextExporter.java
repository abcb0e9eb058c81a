/*
 * Builds the documentation of the current pedigree as one string. export picks the persons and
 * gathers a list of titled sections: an optional family-wide section first, then one section per
 * person made of the reports for the chosen parts. toText renders the sections as plain text with
 * underlined headings, and toHtml renders them as an HTML page that starts with the tree as an
 * embedded PNG. Empty reports and blank sections are dropped along the way, so an export with
 * nothing to say returns an empty string. Stored rich-text notes are turned into plain text before
 * use.
 */
package de.cydalin.stammbaum.gui.fx.menu;

import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.data.model.PedigreeExport;
import de.cydalin.stammbaum.data.model.PedigreeFactory;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.child.ChildSnapshot;
import de.cydalin.stammbaum.data.model.fbrek.risk.RiskReport;
import de.cydalin.stammbaum.data.model.hpo.HpoSummary;
import de.cydalin.stammbaum.data.model.options.DocumentationPart;
import de.cydalin.stammbaum.gui.fx.form.richtext.RichTextEditor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Schreibt die Dokumentation des aktuellen Stammbaums: je gewähltem {@link DocumentationPart} die
 * Familieninformation und je Person deren Angaben. Ohne Bilder entsteht reiner Text (.txt), mit
 * Bildern ein HTML-Dokument, das Word als .doc öffnet, mit dem Stammbaum als eingebettetem Bild.
 */
public final class TextExporter {

    /**
     * Blank line placed between the blocks of one person and between sections in the text output.
     */
    private static final String SEPARATOR = "\n\n";

    /**
     * Only static methods; no instances are made.
     */
    private TextExporter() {
    }

    /**
     * Erzeugt die Dokumentation.
     *
     * @param focus         Personen, die beschrieben werden; leer heißt alle sichtbaren Personen
     * @param includeImages {@code true} für ein .doc (HTML) mit Stammbaumbild, sonst reiner Text
     * @param parts         die gewünschten Teile der Dokumentation
     * @return der Dateiinhalt; leer, wenn es nichts zu dokumentieren gibt
     */
    public static String export(Set<Person> focus, boolean includeImages, Set<DocumentationPart> parts) {
        DocumentController controller = DocumentController.getInstance();
        // With no focus, the visible persons sorted by sortKey go into a LinkedHashSet, so the
        // sort order survives as iteration order. A given focus set is used as is, in its own
        // order.
        Set<Person> persons = focus.isEmpty()
                ? controller.getVisiblePersons().stream().sorted(Comparator.comparing(Person::sortKey))
                        .collect(Collectors.toCollection(LinkedHashSet::new))
                : focus;

        List<Section> sections = new ArrayList<>();
        // The document-wide family note comes before any person and only when FAMILY_INFO is
        // chosen. A missing or blank note adds no section.
        if (parts.contains(DocumentationPart.FAMILY_INFO)) {
            addSection(sections, I18n.translate("label.view.family_person_info"),
                    plainText(controller.getDocument().getFamilyInfo()));
        }
        // A part adds a block only if its data exists and its report has content. Risk needs a
        // risk profile, child development needs a child history, and phenotypes need at least one
        // HPO entry.
        for (Person person : persons) {
            List<String> blocks = new ArrayList<>();
            if (parts.contains(DocumentationPart.GENERAL)) {
                addReport(blocks, PedigreeFactory.createExport(person), person.toString());
            }
            // FAMILY_INFO also adds the person's own note, converted from rich text.
            if (parts.contains(DocumentationPart.FAMILY_INFO)) {
                String info = plainText(person.getInfo());
                if (!info.isBlank()) {
                    blocks.add(info);
                }
            }
            if (parts.contains(DocumentationPart.RISK_INFO) && person.getRiskProfile() != null) {
                addReport(blocks, RiskReport.build(person.getRiskProfile()), RiskReport.describePerson(person));
            }
            if (parts.contains(DocumentationPart.CHILD_DEVELOPMENT) && person.getChildHistory() != null) {
                addReport(blocks, ChildSnapshot.create(person.getChildHistory()), ChildSnapshot.titleOf(person));
            }
            if (parts.contains(DocumentationPart.PHENOTYPES) && !person.getHpo().isEmpty()) {
                addReport(blocks, HpoSummary.build(person.getHpo()),
                        I18n.translate("label.hpo.part") + " – " + person);
            }
            // Blocks are joined with a blank line. A person whose parts all came out empty yields
            // no section at all.
            addSection(sections, person.toString(), String.join(SEPARATOR, blocks));
        }
        // Nothing to write gives an empty string rather than a page with only a title or image.
        if (sections.isEmpty()) {
            return "";
        }
        return includeImages ? toHtml(sections) : toText(sections);
    }

    /**
     * Empty reports are skipped, so they take neither a block nor a title.
     */
    private static void addReport(List<String> blocks, PedigreeExport report, String title) {
        if (!report.isEmpty()) {
            blocks.add(report.render(title));
        }
    }

    /**
     * Null or blank text drops the section. Kept text is stripped of leading and trailing white
     * space.
     */
    private static void addSection(List<Section> sections, String title, String text) {
        if (text != null && !text.isBlank()) {
            sections.add(new Section(title, text.strip()));
        }
    }

    /** Der reine Text einer gespeicherten Rich-Text-Notiz; leer ohne Notiz. */
    private static String plainText(byte[] richText) {
        if (richText == null || richText.length == 0) {
            return "";
        }
        // A fresh editor is used for each note: the stored bytes are loaded into it and its plain
        // text is read back.
        RichTextEditor editor = new RichTextEditor();
        editor.load(richText);
        return editor.getText();
    }

    private static String toText(List<Section> sections) {
        StringBuilder text = new StringBuilder();
        for (Section section : sections) {
            if (!text.isEmpty()) {
                text.append(SEPARATOR);
            }
            // The heading is underlined with as many '=' as the title has chars, e.g. the title
            // Notes (5) gets =====.
            text.append(section.title()).append('\n')
                    .append("=".repeat(section.title().length())).append('\n')
                    .append(section.text());
        }
        // The output ends with one newline after the last section.
        return text.append('\n').toString();
    }

    private static String toHtml(List<Section> sections) {
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>")
                .append(escape(I18n.translate("enum.filetype.documentation")))
                .append("</title></head><body style=\"font-family: Arial, sans-serif;\">\n");
        // The tree image, if any, precedes all sections.
        String image = treeImage();
        if (image != null) {
            html.append("<p><img src=\"data:image/png;base64,").append(image)
                    .append("\" style=\"max-width: 16cm;\"></p>\n");
        }
        for (Section section : sections) {
            html.append("<h2>").append(escape(section.title())).append("</h2>\n");
            // Two or more line breaks start a new paragraph, and a single one becomes a br tag.
            // Text is escaped first so the inserted tags stay markup. For example, a, line break,
            // b, two line breaks, c gives one paragraph a<br>b and one paragraph c.
            for (String paragraph : section.text().split("\\R\\R+")) {
                html.append("<p>").append(escape(paragraph).replaceAll("\\R", "<br>\n")).append("</p>\n");
            }
        }
        return html.append("</body></html>\n").toString();
    }

    /** Der Stammbaum als PNG (Base64) wie beim Bildexport, oder {@code null} ohne Baum. */
    private static String treeImage() {
        // Without a tree builder there is no tree to draw, so the HTML goes without an image.
        if (DocumentController.getInstance().getTreeBuilder() == null) {
            return null;
        }
        try {
            // The PNG is written into a temp file by the same routine as the image export, then
            // read back and encoded as Base64.
            File png = File.createTempFile("stammbaum-documentation", ".png");
            try {
                FileMenu.exportImage(png);
                return Base64.getEncoder().encodeToString(Files.readAllBytes(png.toPath()));
            } finally {
                Files.deleteIfExists(png.toPath());
            }
        } catch (IOException e) {
            // I/O failures leave export as an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    private static String escape(String text) {
        // & is replaced first; replacing it later would turn the &lt; just produced into &amp;lt;.
        // Example: a<b becomes a&lt;b.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Title and stripped body of one heading in the output.
     */
    private record Section(String title, String text) {
    }
}
