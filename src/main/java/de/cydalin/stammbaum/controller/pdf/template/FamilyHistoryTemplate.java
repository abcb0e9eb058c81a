/*
 * Builds the pedigree section of the form, once for the woman and once for the man. It adds rows
 * of person fields for the current pregnancy, miscarriages, children, siblings, nieces and
 * nephews, both parents' lines, cousins and grandparents. Each row's field names come from
 * PersonType identifiers joined with an index, so the same kind of relative gets distinct names
 * per root and per row. fillSection calls the section methods in a fixed order, each with a new
 * FormPageWriter that is closed at the method's end. The shared defaultFont is enlarged for
 * headings and reset right after, and relationSuffixes turns the root into heading text.
 */
package de.cydalin.stammbaum.controller.pdf.template;

import java.io.IOException;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;

public class FamilyHistoryTemplate extends FormTemplate {

    /**
     * Heading suffixes for the two roots the sections are built for. Map.of is immutable and holds
     * only POI and PARTNER, so any other root would put the text null into the headings.
     */
    Map<PersonType, String> relationSuffixes = Map.of(PersonType.POI, " des Mannes", PersonType.PARTNER, " der Frau");

    /**
     * The call order sets the printed order: intro, then children, then the woman's (PARTNER)
     * siblings, maternal and paternal lines, then the same three for the man (POI). Each call gets
     * its own writer, which the section method closes.
     */
    @Override
    public void fillSection(PDDocument document, PDAcroForm form, TemplateData input) throws IOException {
        addIntroSection(new FormPageWriter(document, form, input, defaultFont));
        addChildrenSection(new FormPageWriter(document, form, input, defaultFont));
        addSiblingSection(new FormPageWriter(document, form, input, defaultFont), PersonType.PARTNER);
        addMaternalLine(new FormPageWriter(document, form, input, defaultFont), PersonType.PARTNER);
        addPaternalLine(new FormPageWriter(document, form, input, defaultFont), PersonType.PARTNER);
        addSiblingSection(new FormPageWriter(document, form, input, defaultFont), PersonType.POI);
        addMaternalLine(new FormPageWriter(document, form, input, defaultFont), PersonType.POI);
        addPaternalLine(new FormPageWriter(document, form, input, defaultFont), PersonType.POI);
    }

    private void addIntroSection(FormPageWriter writer) throws IOException {
        // The shared defaultFont is enlarged for the title and reset right after, before the intro
        // paragraph; every heading in this class brackets its setSize with resetSize the same way.
        defaultFont.setSize(20);
        writer.drawText("Stammbaumdaten", writer.nextRowY(), 50, 500, true);
        defaultFont.resetSize();

        writer.drawText("Bitte füllen Sie den nachfolgenden Stammbaum möglichst vollständig aus. Es sollen alle Familienmitglieder über 3 Generationen" +
                " erfasst werden (sowohl die erkrankten als auch die gesunden Familienmitglieder). Wenn möglich, bringen Sie zu ihrem Termin Befunde" +
                " zu den einzelnen Erkrankungen in Ihrer Familie mit.", writer.nextRowY(), 50, 500, true);
        // Two empty rows of spacing between the intro text and the table.
        writer.nextRowY();
        writer.nextRowY();
        // An empty shaded cell spanning two rows fills the corner above the label column, and
        // drawDemoLabels prints beside it.
        writer.drawShadedLabel("", writer.nextRowY(), 50, 100, 2);
        writer.drawDemoLabels();
        writer.nextRowY();
        // Each label is placed at rowY(1), and the addDemoFields call after it fills that row with
        // the person's fields; the woman's fields use the PARTNER identifier and the man's use the
        // POI identifier.
        writer.drawShadedLabel("Frau", writer.rowY(1), 50, 100, 1);
        writer.addDemoFields(PersonType.PARTNER.getIdentifier());
        writer.drawShadedLabel("Mann", writer.rowY(1), 50, 100, 1);
        writer.addDemoFields(PersonType.POI.getIdentifier());
        writer.nextRowY();
        defaultFont.setSize(16);
        writer.drawText("Aktuelle Schwangerschaft", writer.nextRowY(), 50, 500, true);
        defaultFont.resetSize();
        writer.nextRowY();
        writer.addDemoHeaders(true);
        // The offset 10 keeps the current pregnancy's key apart from the miscarriage rows of the
        // current partnership, which use offsets 1 to 3 on the same identifier.
        writer.addDemoLabels(PersonType.POI_PARTNER_SSW.getIdentifier() + 10);
        writer.drawShadedLabel("Mehrlinge (Anzahl):", writer.nextRowY(), 50, 140, 1);
        // Both extra fields use the same key as the pregnancy row and are told apart by their last
        // argument, MULTIPLE or IDENTICAL.
        writer.addTextField(PersonType.POI_PARTNER_SSW.getIdentifier() + 10, writer.rowY(0), 190, 110, "MULTIPLE");
        writer.drawShadedLabel("Eineiig (Ja/Nein/?):", writer.rowY(0), 300, 110, 1);
        writer.addTextField(PersonType.POI_PARTNER_SSW.getIdentifier() + 10, writer.rowY(0), 410, 140, "IDENTICAL");
        writer.nextRowY();
        defaultFont.setSize(16);
        writer.drawText("Fehlgeburten", writer.nextRowY(), 50, 500, true);
        defaultFont.resetSize();
        writer.drawShadedLabel("Aktuelle Partnerschaft", writer.nextRowY(), 50, 500, 1);
        writer.nextRowY();
        writer.addDemoHeaders(false);
        // Three miscarriage rows per partnership group; the three groups build their keys from
        // POI_PARTNER_SSW, PARTNER_SSW and POI_SSW respectively.
        for (int i = 1; i <= 3; i++)
            writer.addDemoLabels(PersonType.POI_PARTNER_SSW.getIdentifier() + i);
        writer.drawShadedLabel("vorherige Partnerschaften der Frau", writer.nextRowY(), 50, 500, 1);
        writer.nextRowY();
        writer.addDemoHeaders(false);
        for (int i = 1; i <= 3; i++)
            writer.addDemoLabels(PersonType.PARTNER_SSW.getIdentifier() + i);
        writer.drawShadedLabel("vorherige Partnerschaften des Mannes", writer.nextRowY(), 50, 500, 1);
        writer.nextRowY();
        writer.addDemoHeaders(false);
        for (int i = 1; i <= 3; i++)
            writer.addDemoLabels(PersonType.POI_SSW.getIdentifier() + i);
        writer.close();
    }

    private void addChildrenSection(FormPageWriter writer) throws IOException {
        defaultFont.setSize(16);
        writer.drawText("Kinder", writer.nextRowY(), 50, 500, true);
        defaultFont.resetSize();

        writer.drawShadedLabel("", writer.nextRowY(), 50, 100, 2);
        writer.drawDemoLabels();
        writer.nextRowY();
        writer.drawShadedLabel("gemeinsame Kinder", writer.nextRowY(), 50, 500, 1);
        // The empty shaded block spans five rows, matching the five addDemoFields rows of the loop
        // below; changing one count without the other misaligns the shading.
        writer.drawShadedLabel("", writer.rowY(1), 50, 100, 5);
        for (int i = 1; i <= 5; i++)
            writer.addDemoFields(PersonType.CHILD.getIdentifier() + i);
        writer.drawShadedLabel("Kinder der Frau aus vorherigen Partnerschaften", writer.nextRowY(), 50, 500, 1);
        writer.drawShadedLabel("", writer.rowY(1), 50, 100, 5);
        for (int i = 1; i <= 5; i++)
            writer.addDemoFields(PersonType.PARTNER.getIdentifier() + PersonType.CHILD.getIdentifier() + i);
        writer.drawShadedLabel("Kinder des Mannes aus vorherigen Partnerschaften", writer.nextRowY(), 50, 500, 1);
        writer.drawShadedLabel("", writer.rowY(1), 50, 100, 5);
        for (int i = 1; i <= 5; i++)
            writer.addDemoFields(PersonType.POI.getIdentifier() + PersonType.CHILD.getIdentifier() + i);
        writer.close();
    }

    /**
     * searchedRoot must be POI or PARTNER, the only keys in relationSuffixes.
     */
    private void addSiblingSection(FormPageWriter writer, PersonType searchedRoot) throws IOException {
        defaultFont.setSize(16);
        writer.drawShadedLabel("Familie" + relationSuffixes.get(searchedRoot), writer.nextRowY(), 50, 500, 1);
        defaultFont.resetSize();

        writer.drawShadedLabel("", writer.nextRowY(), 50, 100, 2);
        writer.drawDemoLabels();
        writer.nextRowY();
        writer.drawShadedLabel("Bei Halbgeschwistern bitte in HG eintragen ob mütter- (ms) oder väterlicherseits (vs) ", writer.nextRowY(), 50, 500, 1);
        writer.drawShadedLabel("", writer.nextRowY(), 50, 500, 1);
        // The HG header cell at x 125 and width 25 lines up with the per-sibling HG text fields
        // added in the loop.
        writer.drawShadedLabel("HG", writer.rowY(0), 125, 25, 1);
        // Spans five rows, one for each sibling row the loop adds.
        writer.drawShadedLabel("Geschwister" + relationSuffixes.get(searchedRoot), writer.rowY(1), 50, 75, 5);
        // Each sibling row gets a narrow HG text field at x 125, on the row that addDemoFields
        // then fills, so half-siblings can be marked ms or vs.
        for (int i = 1; i <= 5; i++) {
            writer.addTextField(searchedRoot + PersonType.SIBLING.getIdentifier() + i, writer.rowY(1), 125, 25, "HG");
            writer.addDemoFields(searchedRoot + PersonType.SIBLING.getIdentifier() + i);
        }
        writer.drawShadedLabel("Deren Kinder (Nichten und Neffen)", writer.nextRowY(), 50, 500, 1);
        writer.drawShadedLabel("Name Bruder / Schwester", writer.nextRowY(), 50, 100, 2);
        writer.drawDemoLabels();
        writer.nextRowY();
        // Eight rows for nieces and nephews. The PARENT text field in the name column records
        // which sibling is the parent, since the rows are not grouped per sibling.
        for (int i = 1; i <= 8; i++) {
            writer.addTextField(searchedRoot + PersonType.SIBLING_CHILD.getIdentifier() + i, writer.rowY(1), 50, 100, "PARENT");
            writer.addDemoFields(searchedRoot + PersonType.SIBLING_CHILD.getIdentifier() + i);
        }
        writer.close();
    }

    private void addMaternalLine(FormPageWriter writer, PersonType searchedRoot) throws IOException {
        defaultFont.setSize(16);
        writer.drawShadedLabel("Mütterliche Linie" + relationSuffixes.get(searchedRoot), writer.nextRowY(), 50, 500, 1);
        defaultFont.resetSize();

        writer.drawShadedLabel("", writer.nextRowY(), 50, 100, 2);
        writer.drawDemoLabels();
        writer.nextRowY();
        writer.drawShadedLabel("Mutter", writer.rowY(1), 50, 100, 1);
        // Relative keys chain the root's identifier with the relation's, so the woman's and the
        // man's mother get different field names.
        writer.addDemoFields(searchedRoot.getIdentifier() + PersonType.MOTHER.getIdentifier());
        writer.nextRowY();
        writer.drawShadedLabel("Geschwister der Mutter", writer.rowY(1), 50, 100, 6);
        for (int i = 1; i <= 6; i++)
            writer.addDemoFields(searchedRoot.getIdentifier() + PersonType.MOTHER_SIBLING.getIdentifier() + i);
        writer.drawShadedLabel("Deren Kinder (meine Cousinen / Cousins mütterlicherseits)", writer.nextRowY(), 50, 500, 1);
        writer.drawShadedLabel("Name Tante / Onkel", writer.nextRowY(), 50, 100, 2);
        writer.drawDemoLabels();
        writer.nextRowY();
        // Thirteen cousin rows, each with a PARENT field naming the aunt or uncle the cousin
        // belongs to.
        for (int i = 1; i <= 13; i++) {
            writer.addTextField(searchedRoot.getIdentifier() + PersonType.MOTHER_SIBLING_CHILD.getIdentifier() + i,
                    writer.rowY(1), 50, 100, "PARENT");
            writer.addDemoFields(searchedRoot.getIdentifier() + PersonType.MOTHER_SIBLING_CHILD.getIdentifier() + i);
        }
        writer.drawShadedLabel("Großeltern mütterlicherseits", writer.nextRowY(), 50, 500, 1);
        writer.drawShadedLabel("Großmutter", writer.rowY(1), 50, 100, 1);
        writer.addDemoFields(searchedRoot.getIdentifier() + PersonType.MOTHER_GRANDMOTHER.getIdentifier());
        writer.drawShadedLabel("Großvater", writer.rowY(1), 50, 100, 1);
        writer.addDemoFields(searchedRoot.getIdentifier() + PersonType.MOTHER_GRANDFATHER.getIdentifier());
        writer.close();
    }

    /**
     * Mirrors addMaternalLine with the FATHER identifiers and the same row counts: one parent, six
     * siblings, thirteen cousins and two grandparents.
     */
    private void addPaternalLine(FormPageWriter writer, PersonType searchedRoot) throws IOException {
        defaultFont.setSize(16);
        writer.drawShadedLabel("Väterliche Linie" + relationSuffixes.get(searchedRoot), writer.nextRowY(), 50, 500, 1);
        defaultFont.resetSize();

        writer.drawShadedLabel("", writer.nextRowY(), 50, 100, 2);
        writer.drawDemoLabels();
        writer.nextRowY();
        writer.drawShadedLabel("Vater", writer.rowY(1), 50, 100, 1);
        writer.addDemoFields(searchedRoot.getIdentifier() + PersonType.FATHER.getIdentifier());
        writer.nextRowY();
        writer.drawShadedLabel("Geschwister des Vaters", writer.rowY(1), 50, 100, 6);
        for (int i = 1; i <= 6; i++)
            writer.addDemoFields(searchedRoot.getIdentifier() + PersonType.FATHER_SIBLING.getIdentifier() + i);
        writer.drawShadedLabel("Deren Kinder (meine Cousinen / Cousins väterlicherseits)", writer.nextRowY(), 50, 500, 1);
        writer.drawShadedLabel("Name Tante / Onkel", writer.nextRowY(), 50, 100, 2);
        writer.drawDemoLabels();
        writer.nextRowY();
        for (int i = 1; i <= 13; i++) {
            writer.addTextField(searchedRoot.getIdentifier() + PersonType.FATHER_SIBLING_CHILD.getIdentifier() + i,
                    writer.rowY(1), 50, 100, "PARENT");
            writer.addDemoFields(searchedRoot.getIdentifier() + PersonType.FATHER_SIBLING_CHILD.getIdentifier() + i);
        }
        writer.drawShadedLabel("Großeltern väterlicherseits", writer.nextRowY(), 50, 500, 1);
        writer.drawShadedLabel("Großmutter", writer.rowY(1), 50, 100, 1);
        writer.addDemoFields(searchedRoot.getIdentifier() + PersonType.FATHER_GRANDMOTHER.getIdentifier());
        writer.drawShadedLabel("Großvater", writer.rowY(1), 50, 100, 1);
        writer.addDemoFields(searchedRoot.getIdentifier() + PersonType.FATHER_GRANDFATHER.getIdentifier());
        writer.close();
    }

}
