/*
 * Builds a family-history questionnaire as five fillable PDF sections: the person's own line with
 * children, siblings and nephews/nieces, the maternal line, the paternal line, further relatives,
 * and miscarriages and pregnancies. Each section gets its own FormPageWriter, which opens a fresh
 * page with the logo header, places labels and text fields row by row, and is closed at the end of
 * the section. Field names are built from a PersonType identifier plus a running index, and the
 * writer adds a column suffix to each. The inherited defaultFont is shared with every writer, so
 * size changes here show up in the writer's next drawText.
 */
package de.cydalin.stammbaum.controller.pdf.template;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;

public class FamilyTreeFormTemplate extends FormTemplate {

    /**
     * The writers are created one after another, and each constructor adds its page at once, so
     * the call order here is the page order of the document.
     */
    @Override
    public void fillSection(PDDocument document, PDAcroForm acroForm, TemplateData data) throws IOException {
        addPersonalSection(new FormPageWriter(document, acroForm, data, defaultFont));
        addMaternalSection(new FormPageWriter(document, acroForm, data, defaultFont));
        addPaternalSection(new FormPageWriter(document, acroForm, data, defaultFont));
        addAffinitySection(new FormPageWriter(document, acroForm, data, defaultFont));
        addPregnancySection(new FormPageWriter(document, acroForm, data, defaultFont));
    }

    private void addPersonalSection(FormPageWriter form) throws IOException {
        // defaultFont is the same FontSpec object the writer reads at draw time, so this size
        // applies to the next drawText only until resetSize; without the reset the intro text
        // would also be set at 20.
        defaultFont.setSize(20);
        form.drawText("""
                Stammbaumdaten""", form.nextRowY(), 50, 500, true);

        defaultFont.resetSize();
        form.drawText("""
                        Bitte füllen Sie den nachfolgenden Stammbaum möglichst vollständig aus. \
                        Es sollen alle Familienmitglieder über 3 Generationen erfasst werden (sowohl die erkrankten als auch die gesunden Familienmitglieder). \
                        Wenn möglich, bringen Sie zu ihrem Termin Befunde zu den einzelnen Erkrankungen in Ihrer Familie mit.""",
                form.nextRowY(), 50, 500, true);

        // drawText does not move the row counter, so these two steps leave room below the wrapped
        // intro paragraph before the table starts.
        form.nextRowY();
        form.nextRowY();

        // The header is two rows tall: a blank corner cell plus the column labels from
        // drawDemoLabels at the same row, which is why one extra nextRowY follows before the first
        // data row.
        form.drawShadedLabel("", form.nextRowY(), 50, 100, 2);
        form.drawDemoLabels();

        form.nextRowY();
        // rowY(1) is the row that addDemoFields is about to step into, so the label and the fields
        // end up on the same row.
        form.drawShadedLabel("Ich", form.rowY(1), 50, 100, 1);
        form.addDemoFields(PersonType.POI.getIdentifier());

        form.nextRowY();
        String childEntries = "Kinder";
        // The five-row label starts at rowY(1) and reaches down over exactly the five rows the
        // loop adds, since each addDemoFields call moves down one row.
        form.drawShadedLabel(childEntries, form.rowY(1), 50, 100, 5);
        for (int i = 1; i <= 5; i++) {
            form.addDemoFields(PersonType.CHILD.getIdentifier() + i);
        }

        form.drawShadedLabel("Bei Halbgeschwistern bitte in HG eintragen ob mütter- (ms) oder väterlicherseits (vs) ", form.nextRowY(), 50, 500, 1);

        form.drawShadedLabel("", form.nextRowY(), 50, 500, 1);
        // This small header at x 125 to 150 sits inside the blank 500-wide row drawn just before
        // it, above the HG fields that the loop below places in that column.
        form.drawShadedLabel("HG", form.rowY(0), 125, 25, 1);
        String siblingEntries = "Geschwister";
        form.drawShadedLabel(siblingEntries, form.rowY(1), 50, 75, 5);
        for (int i = 1; i <= 5; i++) {
            // The HG field is placed at rowY(1) before addDemoFields steps into that row, so both
            // share a row; the "HG" suffix keeps its name apart from the demo fields of the same
            // prefix, e.g. identifier + "1-HG" beside identifier + "1-NAME".
            form.addTextField(PersonType.SIBLING.getIdentifier() + i, form.rowY(1), 125, 25, "HG");
            form.addDemoFields(PersonType.SIBLING.getIdentifier() + i);
        }

        form.drawShadedLabel("Deren Kinder (Nichten und Neffen)", form.nextRowY(), 50, 500, 1);
        form.drawShadedLabel("Name Bruder / Schwester", form.nextRowY(), 50, 100, 2);
        form.drawDemoLabels();

        form.nextRowY();
        for (int i = 1; i <= 8; i++) {
            // The PARENT field fills the 50 to 150 label column, so each row records which sibling
            // the nephew or niece belongs to, next to that row's demo fields.
            form.addTextField(PersonType.SIBLING_CHILD.getIdentifier() + i, form.rowY(1), 50, 100, "PARENT");
            form.addDemoFields(PersonType.SIBLING_CHILD.getIdentifier() + i);
        }
        form.close();
    }


    private void addMaternalSection(FormPageWriter form) throws IOException {
        form.drawShadedLabel("Mütterliche Linie", form.nextRowY(), 50, 500, 1);

        form.drawShadedLabel("", form.nextRowY(), 50, 100, 2);
        form.drawDemoLabels();

        form.nextRowY();
        form.drawShadedLabel("Meine Mutter", form.rowY(1), 50, 100, 1);
        form.addDemoFields(PersonType.MOTHER.getIdentifier());

        form.nextRowY();
        String siblingEntries = "Geschwister meiner Mutter";
        form.drawShadedLabel(siblingEntries, form.rowY(1), 50, 100, 6);
        for (int i = 1; i <= 6; i++) {
            form.addDemoFields(PersonType.MOTHER_SIBLING.getIdentifier() + i);
        }

        form.drawShadedLabel("Deren Kinder (meine Cousinen / Cousins mütterlicherseits)", form.nextRowY(), 50, 500, 1);
        form.drawShadedLabel("Name Tante / Onkel", form.nextRowY(), 50, 100, 2);
        form.drawDemoLabels();

        form.nextRowY();
        // The same pattern as the siblings' children, with 13 rows for cousins and a PARENT field
        // naming the aunt or uncle.
        for (int i = 1; i <= 13; i++) {
            form.addTextField(PersonType.MOTHER_SIBLING_CHILD.getIdentifier() + i, form.rowY(1), 50, 100, "PARENT");
            form.addDemoFields(PersonType.MOTHER_SIBLING_CHILD.getIdentifier() + i);
        }

        form.drawShadedLabel("Großeltern mütterlicherseits", form.nextRowY(), 50, 500, 1);
        // The header row was taken by nextRowY, so rowY(1) is again the row addDemoFields steps
        // into next; the grandfather row below repeats this one row lower.
        form.drawShadedLabel("Meine Großmutter", form.rowY(1), 50, 100, 1);
        form.addDemoFields(PersonType.MOTHER_GRANDMOTHER.getIdentifier());

        form.drawShadedLabel("Meine Großvater", form.rowY(1), 50, 100, 1);
        form.addDemoFields(PersonType.MOTHER_GRANDFATHER.getIdentifier());
        form.close();
    }

    private void addPaternalSection(FormPageWriter form) throws IOException {
        form.drawShadedLabel("Väterliche Linie", form.nextRowY(), 50, 500, 1);

        form.drawShadedLabel("", form.nextRowY(), 50, 100, 2);
        form.drawDemoLabels();

        form.nextRowY();
        form.drawShadedLabel("Mein Vater", form.rowY(1), 50, 100, 1);
        form.addDemoFields(PersonType.FATHER.getIdentifier());

        form.nextRowY();
        String siblingEntries = "Geschwister meines Vaters";
        form.drawShadedLabel(siblingEntries, form.rowY(1), 50, 100, 6);
        for (int i = 1; i <= 6; i++) {
            form.addDemoFields(PersonType.FATHER_SIBLING.getIdentifier() + i);
        }

        form.drawShadedLabel("Deren Kinder (meine Cousinen / Cousins väterlicherseits)", form.nextRowY(), 50, 500, 1);
        form.drawShadedLabel("Name Tante / Onkel", form.nextRowY(), 50, 100, 2);
        form.drawDemoLabels();

        form.nextRowY();
        for (int i = 1; i <= 13; i++) {
            form.addTextField(PersonType.FATHER_SIBLING_CHILD.getIdentifier() + i, form.rowY(1), 50, 100, "PARENT");
            form.addDemoFields(PersonType.FATHER_SIBLING_CHILD.getIdentifier() + i);
        }

        form.drawShadedLabel("Großeltern väterlicherseits", form.nextRowY(), 50, 500, 1);
        form.drawShadedLabel("Meine Großmutter", form.rowY(1), 50, 100, 1);
        form.addDemoFields(PersonType.FATHER_GRANDMOTHER.getIdentifier());

        form.drawShadedLabel("Meine Großvater", form.rowY(1), 50, 100, 1);
        form.addDemoFields(PersonType.FATHER_GRANDFATHER.getIdentifier());

        form.close();
    }


    /**
     * Holds 26 free rows for other relatives, each with an "HG"-suffixed field in the label column
     * for the relationship and maternal/paternal side, next to the usual demo fields.
     */
    private void addAffinitySection(FormPageWriter form) throws IOException {
        String affineEntries = "weitere Verwandte";
        form.drawShadedLabel(affineEntries, form.nextRowY(), 50, 500, 1);

        form.drawShadedLabel("Verwandtschaftsverhältnis (ms/vs)", form.nextRowY(), 50, 100, 2);
        form.drawDemoLabels();

        form.nextRowY();
        for (int i = 1; i <= 26; i++) {
            form.addTextField(PersonType.AFFINITY.getIdentifier() + i, form.rowY(1), 50, 100, "HG");
            form.addDemoFields(PersonType.AFFINITY.getIdentifier() + i);
        }
        form.close();
    }

    private void addPregnancySection(FormPageWriter form) throws IOException {
        defaultFont.setSize(16);
        form.drawText("""
                Fehlgeburten und Schwangerschaft""", form.nextRowY(), 50, 500, true);
        defaultFont.resetSize();
        form.nextRowY();

        // addDemoHeaders draws at the current row without moving, then addDemoLabels steps one row
        // down for its fields, so the headers sit directly above the field row; true makes the
        // date column a delivery date.
        form.addDemoHeaders(true);
        // Index 10 keeps this row's field names apart from indexes 1 to 4 used below with the same
        // prefix.
        form.addDemoLabels(PersonType.POI_PARTNER_SSW.getIdentifier() + 10);
        form.drawShadedLabel("Mehrlinge (Anzahl):", form.nextRowY(), 50, 140, 1);
        // The row divides 50 to 550 into label 50–190, field 190–300, label 300–410 and field
        // 410–550; both fields use the same prefix and differ only by the MULTIPLE and IDENTICAL
        // suffixes.
        form.addTextField(PersonType.POI_PARTNER_SSW.getIdentifier() + 10, form.rowY(0), 190, 110, "MULTIPLE");
        form.drawShadedLabel("Eineiig (Ja/Nein/?):", form.rowY(0), 300, 110, 1);
        form.addTextField(PersonType.POI_PARTNER_SSW.getIdentifier() + 10, form.rowY(0), 410, 140, "IDENTICAL");

        form.nextRowY();
        form.drawShadedLabel("Aktuelle Partnerschaft", form.nextRowY(), 50, 500, 1);
        form.nextRowY();
        // Each of the three partnership blocks repeats the same steps: a blank row, a section
        // label, a blank row, a header row with a pregnancy-year column, and four field rows under
        // a different PersonType prefix.
        form.addDemoHeaders(false);
        for (int i = 1; i <= 4; i++) {
            form.addDemoLabels(PersonType.POI_PARTNER_SSW.getIdentifier() + i);
        }
        form.nextRowY();
        form.drawShadedLabel("vorherige Partnerschaften", form.nextRowY(), 50, 500, 1);
        form.nextRowY();
        form.addDemoHeaders(false);
        for (int i = 1; i <= 4; i++) {
            form.addDemoLabels(PersonType.POI_SSW.getIdentifier() + i);
        }

        form.nextRowY();
        form.drawShadedLabel("vorherige Partnerschaften des Partners/der Partnerin", form.nextRowY(), 50, 500, 1);
        form.nextRowY();
        form.addDemoHeaders(false);
        for (int i = 1; i <= 4; i++) {
            form.addDemoLabels(PersonType.PARTNER_SSW.getIdentifier() + i);
        }
        form.close();
    }
}
