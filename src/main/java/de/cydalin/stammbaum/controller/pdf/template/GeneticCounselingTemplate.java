/*
 * Adds the genetic counselling intake: four questions answered with radio groups and text fields,
 * then a contact table for the patient and a second person, three consent checkboxes and a date
 * and signature area. fillSection builds the questionnaire before the consent section. Each gets
 * its own FormPageWriter on the same form, closed when the section ends. addContactFields gives
 * the contact table one row per label, with a field in each person column.
 */
package de.cydalin.stammbaum.controller.pdf.template;

import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;

public class GeneticCounselingTemplate extends FormTemplate {

    @Override
    public void fillSection(PDDocument document, PDAcroForm form, TemplateData data) throws IOException {
        addQuestionnairePage(new FormPageWriter(document, form, data, defaultFont));
        addConsentPage(new FormPageWriter(document, form, data, defaultFont));
    }

    private void addQuestionnairePage(FormPageWriter writer) throws IOException {
        // introduction
        defaultFont.setSize(20);
        // The shared defaultFont goes to 20 for the title only and back to 10 before the
        // questions, since every later drawText uses the same font object.
        writer.drawText("Fragebogen Genetische Sprechstunde", writer.nextRowY(), 50, 500, true);
        defaultFont.setSize(10);

        // question 1
        writer.drawText("1. Wer hat Ihnen eine genetische Beratung empfohlen:", writer.nextRowY(), 75, 425, false);
        // The two options become the radio choices in this order; the Arzt field below belongs to
        // the second one, though nothing here links the two.
        writer.addRadioGroup("Empfehlung", List.of("Eigener Wunsch", "folgender Facharzt (z.B. Hausarzt, Frauenarzt)"), 125, writer.nextRowY());
        writer.drawText("Arzt:", writer.nextRowY(), 125, 425, false);
        // The name facharzt differs from facharzt Z2 in the consent section; both sections add
        // fields to the same AcroForm, so the two answers stay in separate fields.
        writer.addTextField("facharzt", writer.nextRowY(), 125, 400, "");

        // question 2
        writer.nextRowY();
        writer.drawText("2. Um welche Erkrankung geht es:", writer.nextRowY(), 75, 375, false);
        writer.addTextField("erkrankung", writer.nextRowY(), 125, 400, "");

        // question 3
        writer.nextRowY();
        writer.drawText("3. Wer ist erkrankt:", writer.nextRowY(), 75, 425, false);
        writer.addRadioGroup("Erkrankt", List.of("Ich bin selbst erkrankt", "Ein Verwandter ist erkrankt"), 125, writer.nextRowY());
        writer.drawText("In welchem Verwandtschaftsverhältnis steht der Erkrankte zu Ihnen:", writer.nextRowY(), 125, 400, false);
        writer.addTextField("Verwandtschaftsverhältnis", writer.nextRowY(), 125, 400, "");

        // question 4
        writer.nextRowY();
        writer.drawText("4. Wurde die erkrankte Person bereits genetisch untersucht?", writer.nextRowY(), 75, 425, false);
        writer.addRadioGroup("Genetisch_Untersucht", List.of("Ja (bitte legen Sie den genetischen Befund bei)", "Nein"), 125, writer.nextRowY());

        writer.nextRowY();
        writer.drawText("Bitte legen Sie diesem Schreiben das ausgefüllte Stammbaumformular sowie alle wesentlichen medizinischen Vorbefunde bei" +
                " (Arztbriefe, Laborbefunde, genetische Vorbefunde).", writer.nextRowY(), 50, 500, false);

        writer.close();
    }

    private void addConsentPage(FormPageWriter writer) throws IOException {
        // Three header cells at x 50, 210 and 370, each 160 wide and two rows tall, set the
        // columns that addContactFields fills.
        writer.drawShadedLabel("Angaben", writer.nextRowY(), 50, 160, 2);
        writer.drawShadedLabel("der Patientin/des Patienten der/des Ratsuchenden", writer.rowY(0), 210, 160, 2);
        writer.drawShadedLabel("ggf. des Partners / der/des Erziehungsberechtigten", writer.rowY(0), 370, 160, 2);
        writer.nextRowY();
        // Each call adds one row, so the call order sets the row order, from Nachname down to the
        // referring doctor.
        this.addContactFields(writer, "Nachname");
        this.addContactFields(writer, "Vorname");
        this.addContactFields(writer, "Geburtsname");
        this.addContactFields(writer, "Geburtsdatum");
        this.addContactFields(writer, "Straße, Haus-Nr");
        this.addContactFields(writer, "PLZ/Wohnort");
        this.addContactFields(writer, "Telefon-Nummer");
        this.addContactFields(writer, "E-Mail-Adresse");
        this.addContactFields(writer, "Krankenkasse");
        this.addContactFields(writer, "Beruf");
        this.addContactFields(writer, "Überweisende/r Ärztin/Arzt");

        writer.nextRowY();
        writer.drawText("Sie erhalten von uns eine Zusammenfassung des Beratungsgesprächs sowie eine Mitteilung über die Untersuchungsergebnisse.Wir sind von den Krankenkassen gehalten, auch Ihrer/Ihrem überweisenden Ärztin/Arzt überdie genetische Untersuchung/genetische Beratung zu berichten, falls Sie diesem Vorgehen nicht ausdrücklichwiedersprechen.", writer.nextRowY(), 50, 500, false);

        writer.nextRowY();
        writer.nextRowY();
        writer.drawText("Bitte kreuzen Sie die von Ihnen gewünschte Alternative an:", writer.nextRowY(), 50, 500, false);

        writer.drawText("Ich bin damit einverstanden, dass das Institut für Humangenetik meiner/meinem o.a. Ärztin/Arzt denBericht über die genetische Beratung sowie alle Untersuchungsergebnisse übermittelt. Diese Einwilligunggilt auch für alle zukünftigen genetischen Untersuchungen/Beratungen (letzten Satz ggf. streichen).", writer.nextRowY(), 75, 425, false);
        // The checkbox sits at x 50 on the paragraph's own row, left of the text that starts at x
        // 75; the other two options use the same layout.
        writer.addCheckBox("Zustimmung", 50, writer.rowY(0));

        writer.nextRowY();
        writer.nextRowY();
        writer.nextRowY();
        writer.drawText("Ich möchte, dass folgender Ärztin/folgendem Arzt der Bericht über die genetische Beratung sowie alleUntersuchungsergebnisse übermittelt werden. Diese Einwilligung gilt auch für alle zukünftigen genetischenUntersuchungen/Beratungen (letzten Satz ggf. streichen).", writer.nextRowY(), 75, 425, false);
        writer.addCheckBox("Zustimmung 2", 50, writer.rowY(0));
        writer.nextRowY();
        writer.nextRowY();
        // Text field for the doctor named in the second option, indented to x 75 like the option
        // text.
        writer.addTextField("facharzt Z2", writer.nextRowY(), 75, 425, "");

        writer.nextRowY();
        writer.drawText("Ich wünsche keine Weitergabe von Befunden an die/den überweisende/n Ärztin/Arzt oder andere Ärzteohne meine Zustimmung im Einzelfall.", writer.nextRowY(), 75, 425, false);
        writer.addCheckBox("keine Zustimmung", 50, writer.rowY(0));

        writer.nextRowY();
        // The empty box at x 300, 225 wide and two rows tall, is the signature area; the
        // Unterschrift caption below uses the same x and width.
        writer.drawEmptyBox(writer.nextRowY(), 300, 225, 2);

        writer.addTextField("DATUM_ORT", writer.nextRowY(), 50, 200, "");
        writer.drawText("Datum, Ort", writer.nextRowY(), 50, 200, false);
        writer.drawText("Unterschrift", writer.rowY(0), 300, 225, false);

        writer.close();
    }

    /**
     * Draws the label in the first column and two text fields at x 210 and 370, suffixed _1 and
     * _2. Hyphens become underscores, so Telefon-Nummer gives Telefon_Nummer_1 and
     * Telefon_Nummer_2, while spaces, commas and slashes stay in the name.
     */
    private void addContactFields(FormPageWriter writer, String s) throws IOException {
        writer.drawShadedLabel(s, writer.nextRowY(), 50, 160, 1);
        writer.addTextField(s.replaceAll("-", "_") + "_1", writer.rowY(0), 210, 160, "");
        writer.addTextField(s.replaceAll("-", "_") + "_2", writer.rowY(0), 370, 160, "");
    }

}
