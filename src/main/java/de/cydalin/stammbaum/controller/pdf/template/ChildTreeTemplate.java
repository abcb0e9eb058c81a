/*
 * Lays out the child pedigree questionnaire as drawn text, shaded labels and AcroForm fields, one
 * section at a time. fillSection runs five sections in a fixed order: base data, current
 * pregnancy, maternal line, paternal line and further relatives. Each section gets its own
 * FormPageWriter and closes it at the end. Field keys are a PersonType identifier, optionally
 * followed by an index, which is the shape that PersonType.findByIdentifier and pdfInputComparator
 * expect. All sections share the static defaultFont: headings enlarge it and then reset it before
 * body text.
 */
package de.cydalin.stammbaum.controller.pdf.template;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;

public class ChildTreeTemplate extends FormTemplate {

    @Override
    public void fillSection(final PDDocument document, final PDAcroForm form, final TemplateData data) throws IOException {
        // Each writer is constructed only when its call's argument is evaluated, which is after
        // the previous section method has returned and closed its writer. The call order therefore
        // fixes the order in which sections are drawn.
        addDataSection(new FormPageWriter(document, form, data, defaultFont));
        addPregnancySection(new FormPageWriter(document, form, data, defaultFont));
        addMaternalLine(new FormPageWriter(document, form, data, defaultFont));
        addPaternalLine(new FormPageWriter(document, form, data, defaultFont));
        addAffinityRelatives(new FormPageWriter(document, form, data, defaultFont));
    }

    private void addDataSection(final FormPageWriter writer) throws IOException {
        // defaultFont is the shared static FontSpec handed to every writer, so this size applies
        // to everything drawn until resetSize. Skipping the reset would leave later text, and any
        // other template using defaultFont, at size 20.
        defaultFont.setSize(20);
        writer.drawText("Stammbaumdaten", writer.nextRowY(), 50, 500, true);
        defaultFont.resetSize();
        writer.drawText("Bitte füllen Sie den nachfolgenden Stammbaum möglichst vollständig aus. Es sollen alle Familienmitglieder über 3 Generationen erfasst werden (sowohl die erkrankten als auch die gesunden Familienmitglieder). Wenn möglich, bringen Sie zu ihrem Termin Befunde zu den einzelnen Erkrankungen in Ihrer Familie mit.", writer.nextRowY(), 50, 500, true);
        writer.nextRowY();
        writer.nextRowY();

        // The final argument matches the number of field rows the label stands beside: 2 for this
        // header, 1 for a single person, 4 for the sibling rows further down.
        writer.drawShadedLabel("", writer.nextRowY(), 50, 100, 2);
        writer.drawDemoLabels();
        writer.nextRowY();

        // Single persons use the bare identifier without an index, giving keys such as "POI",
        // "MOTHER" and "FATHER".
        writer.drawShadedLabel("Betroffenes Kind", writer.rowY(1), 50, 100, 1);
        writer.addDemoFields(PersonType.POI.getIdentifier());
        writer.drawShadedLabel("Mutter", writer.rowY(1), 50, 100, 1);
        writer.addDemoFields(PersonType.MOTHER.getIdentifier());
        writer.drawShadedLabel("Vater", writer.rowY(1), 50, 100, 1);
        writer.addDemoFields(PersonType.FATHER.getIdentifier());

        writer.nextRowY();
        writer.drawShadedLabel("", writer.nextRowY(), 50, 100, 2);
        writer.drawDemoLabels();
        writer.nextRowY();
        writer.drawShadedLabel("weitere gemeinsame Kinder", writer.nextRowY(), 50, 500, 1);
        writer.drawShadedLabel("", writer.rowY(1), 50, 100, 4);
        // This produces keys SIBLING1 to SIBLING4. The numeric suffix is what findByIdentifier's
        // "[0-9]*" pattern and the comparator's "[0-9]+" patterns accept.
        for (int i=1; i<=4; i++) writer.addDemoFields(PersonType.SIBLING.getIdentifier() + i);

        writer.drawShadedLabel("Kinder der Frau aus vorherigen Partnerschaften", writer.nextRowY(), 50, 500, 1);
        writer.drawShadedLabel("", writer.rowY(1), 50, 100, 4);
        for (int i=1; i<=4; i++) writer.addDemoFields(PersonType.MOTHER_SIDE_SIBLING.getIdentifier() + i);

        writer.drawShadedLabel("Kinder des Mannes aus vorherigen Partnerschaften", writer.nextRowY(), 50, 500, 1);
        writer.drawShadedLabel("", writer.rowY(1), 50, 100, 4);
        for (int i=1; i<=4; i++) writer.addDemoFields(PersonType.FATHER_SIDE_SIBLING.getIdentifier() + i);
        writer.close();
    }

    private void addMaternalLine(final FormPageWriter writer) throws IOException {
        writer.drawShadedLabel("Mütterliche Linie", writer.nextRowY(), 50, 500, 1);
        writer.drawShadedLabel("", writer.nextRowY(), 50, 100, 2);
        writer.drawDemoLabels();
        writer.nextRowY();
        writer.drawShadedLabel("Geschwister der Mutter", writer.rowY(1), 50, 100, 6);
        for (int i=1; i<=6; i++) writer.addDemoFields(PersonType.MOTHER_SIBLING.getIdentifier() + i);

        writer.drawShadedLabel("Deren Kinder (Nichten / Neffen mütterlicherseits)", writer.nextRowY(), 50, 500, 1);
        writer.drawShadedLabel("Name Tante / Onkel", writer.nextRowY(), 50, 100, 2);
        writer.drawDemoLabels();
        writer.nextRowY();
        // Each of the 13 rows carries an extra "PARENT" text field for the aunt's or uncle's name
        // ahead of the demographic fields. Both use the same key, MOTHERSIBLINGCHILD1 through
        // MOTHERSIBLINGCHILD13.
        for (int i=1; i<=13; i++) {
            writer.addTextField(PersonType.MOTHER_SIBLING_CHILD.getIdentifier() + i, writer.rowY(1), 50, 100, "PARENT");
            writer.addDemoFields(PersonType.MOTHER_SIBLING_CHILD.getIdentifier() + i);
        }

        writer.drawShadedLabel("Eltern mütterlicherseits", writer.nextRowY(), 50, 500, 1);
        writer.drawShadedLabel("Mutter der Frau", writer.rowY(1), 50, 100, 1);
        writer.addDemoFields(PersonType.MOTHER_GRANDMOTHER.getIdentifier());
        writer.drawShadedLabel("Vater der Frau", writer.rowY(1), 50, 100, 1);
        writer.addDemoFields(PersonType.MOTHER_GRANDFATHER.getIdentifier());
        writer.close();
    }

    private void addPaternalLine(final FormPageWriter writer) throws IOException {
        writer.drawShadedLabel("Väterliche Linie", writer.nextRowY(), 50, 500, 1);
        writer.drawShadedLabel("", writer.nextRowY(), 50, 100, 2);
        writer.drawDemoLabels();

        writer.nextRowY();
        writer.drawShadedLabel("Geschwister des Vaters", writer.rowY(1), 50, 100, 6);
        for (int i=1; i<=6; i++) writer.addDemoFields(PersonType.FATHER_SIBLING.getIdentifier() + i);

        writer.drawShadedLabel("Deren Kinder (Nichten / Neffen väterlicherseits)", writer.nextRowY(), 50, 500, 1);
        writer.drawShadedLabel("Name Tante / Onkel", writer.nextRowY(), 50, 100, 2);
        writer.drawDemoLabels();
        writer.nextRowY();
        // This mirrors the maternal loop with FATHERSIBLINGCHILD1 through 13, so both lines offer
        // the same 13 rows.
        for (int i=1; i<=13; i++) {
            writer.addTextField(PersonType.FATHER_SIBLING_CHILD.getIdentifier() + i, writer.rowY(1), 50, 100, "PARENT");
            writer.addDemoFields(PersonType.FATHER_SIBLING_CHILD.getIdentifier() + i);
        }

        writer.drawShadedLabel("Eltern väterlicherseits", writer.nextRowY(), 50, 500, 1);
        writer.drawShadedLabel("Mutter des Mannes", writer.rowY(1), 50, 100, 1);
        writer.addDemoFields(PersonType.FATHER_GRANDMOTHER.getIdentifier());
        writer.drawShadedLabel("Vater des Mannes", writer.rowY(1), 50, 100, 1);
        writer.addDemoFields(PersonType.FATHER_GRANDFATHER.getIdentifier());
        writer.close();
    }

    private void addAffinityRelatives(final FormPageWriter writer) throws IOException {
        writer.drawShadedLabel("weitere Verwandte", writer.nextRowY(), 50, 500, 1);
        writer.drawShadedLabel("Verwandtschaftsverhältnis (ms/vs)", writer.nextRowY(), 50, 100, 2);
        writer.drawDemoLabels();
        writer.nextRowY();
        // Twenty-six rows each get an "HG" text field for the relationship, followed by
        // demographic fields, keyed AFFINITY1 to AFFINITY26.
        for (int i=1; i<=26; i++) {
            writer.addTextField(PersonType.AFFINITY.getIdentifier() + i, writer.rowY(1), 50, 100, "HG");
            writer.addDemoFields(PersonType.AFFINITY.getIdentifier() + i);
        }
        writer.close();
    }

    private void addPregnancySection(final FormPageWriter writer) throws IOException {
        // Same shared-font rule as in the data section: enlarge to 16 for the heading only, then
        // reset.
        defaultFont.setSize(16);
        writer.drawText("aktuelle Schwangerschaft", writer.nextRowY(), 50, 500, true);
        defaultFont.resetSize();
        writer.nextRowY();
        writer.addDemoHeaders(true);
        // Index 10 is reserved for the current pregnancy, so it cannot collide with the
        // terminations numbered 1 to 4 under the same MOTHERFATHERSSW prefix.
        writer.addDemoLabels(PersonType.MOTHER_FATHER_SSW.getIdentifier() + "10");
        writer.drawShadedLabel("Mehrlinge (Anzahl):", writer.nextRowY(), 50, 140, 1);
        // rowY(0) keeps these cells on the row just opened at the line before. The x and width
        // pairs tile across it: the label covers 50 to 190, this field 190 to 300, the next label
        // 300 to 410 and the last field 410 to 550.
        writer.addTextField(PersonType.MOTHER_FATHER_SSW.getIdentifier() + "10", writer.rowY(0), 190, 110, "MULTIPLE");
        writer.drawShadedLabel("Eineiig (Ja/Nein/?):", writer.rowY(0), 300, 110, 1);
        writer.addTextField(PersonType.MOTHER_FATHER_SSW.getIdentifier() + "10", writer.rowY(0), 410, 140, "IDENTICAL");

        writer.nextRowY();
        defaultFont.setSize(16);
        writer.drawText("Schwangerschaftsabbrüche", writer.nextRowY(), 50, 500, true);
        defaultFont.resetSize();
        writer.nextRowY();
        writer.drawShadedLabel("gemeinsame", writer.nextRowY(), 50, 500, 1);
        writer.nextRowY();

        writer.addDemoHeaders(false);
        // This yields keys MOTHERFATHERSSW1 to 4. The loops below use MOTHERSIDESSW1 to 4 and
        // FATHERSIDESSW1 to 4.
        for (int i=1; i<=4; i++) writer.addDemoLabels(PersonType.MOTHER_FATHER_SSW.getIdentifier() + i);

        writer.nextRowY();
        writer.drawShadedLabel("aus vorherige Partnerschaften der Frau", writer.nextRowY(), 50, 500, 1);
        writer.nextRowY();

        writer.addDemoHeaders(false);
        for (int i=1; i<=4; i++) writer.addDemoLabels(PersonType.MOTHER_SSW.getIdentifier() + i);

        writer.nextRowY();
        writer.drawShadedLabel("aus vorherige Partnerschaften des Mannes", writer.nextRowY(), 50, 500, 1);
        writer.nextRowY();

        writer.addDemoHeaders(false);
        for (int i=1; i<=4; i++) writer.addDemoLabels(PersonType.FATHER_SSW.getIdentifier() + i);
        writer.close();
    }
}
