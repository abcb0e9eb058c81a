/*
 * Lays out the CanRisk questionnaire on the shared PDF form as printed question text plus named
 * form controls: text fields, yes/no radio groups and combo boxes whose first argument is the
 * field name. fillSection runs the two section methods in order. Each gets its own FormPageWriter
 * over the same document, form and input, and closes that writer when done. A question's text
 * takes a new row from nextRowY(), and rowY(0) puts a second element on that same row. Option
 * lists for pill years, hormone therapy type and breast density come from enums with their NA
 * constant left out.
 */
package de.cydalin.stammbaum.controller.pdf.template;

import de.cydalin.stammbaum.data.model.Alcohol;
import de.cydalin.stammbaum.data.model.fbrek.risk.BIRADS;
import de.cydalin.stammbaum.data.model.fbrek.risk.HET;
import de.cydalin.stammbaum.data.model.fbrek.risk.OCYears;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;

public class CanRiskTemplate extends FormTemplate {

    @Override
    public void fillSection(PDDocument document, PDAcroForm form, TemplateData input) throws IOException {
        addCanRiskFirstPage(new FormPageWriter(document, form, input, defaultFont));
        addCanRiskSecondPage(new FormPageWriter(document, form, input, defaultFont));
    }

    private void addCanRiskFirstPage(FormPageWriter writer) throws IOException {
        // defaultFont is shared by the writer and the whole template, so the size goes to 20 only
        // for the title and back to 10 before the first question; leaving it at 20 would enlarge
        // every later label.
        defaultFont.setSize(20);
        writer.drawText("Fragebogen CanRisk®-Angaben", writer.nextRowY(), 50, 500, true);
        defaultFont.setSize(10);

        writer.drawText("1. Name, Vorname: ", writer.nextRowY(), 75, 425, false);
        writer.addTextField("CR_NAME", writer.nextRowY(), 100, 400, "");
        writer.drawText("2. Gewicht in kg: ", writer.nextRowY(), 75, 425, false);
        // Height shares the weight row: the weight label takes nextRowY() and this label takes
        // rowY(0), and the two fields below repeat that pattern at x 100 and x 300.
        writer.drawText("Größe in cm: ", writer.rowY(0), 300, 200, false);
        writer.addTextField("Weight", writer.nextRowY(), 100, 190, "");
        writer.addTextField("Height", writer.rowY(0), 300, 200, "");
        writer.drawText("3. Trinken Sie Alkohol?", writer.nextRowY(), 75, 425, false);
        writer.addRadioGroup("Alcohol", List.of("Ja", "Nein"), 100, writer.nextRowY());

        writer.drawText("a. Falls ja, wieviel und wie häufig?", writer.nextRowY(), 100, 400, false);
        // The drink label is built from the Alcohol constants for strength and serving size, so
        // the printed text follows any change there.
        writer.drawText("* Bier (" + Alcohol.BEER_STRENGTH + "%) " + Alcohol.BEER_SERVING + "ml", writer.nextRowY(),  125, 400, false);
        // Frequency choices come from Alcohol.AlcoholFrequency in declaration order, so adding or
        // reordering a constant changes the beer, wine and spirits boxes alike.
        writer.addComboBox("Beer_Frequency", 300, writer.rowY(0), Arrays.stream(Alcohol.AlcoholFrequency.values()).map(Alcohol.AlcoholFrequency::getLabel).toList());
        // Ten fixed count choices, 0 to 8 plus 9+, placed at x 400 on the same row as the drink
        // label and its frequency box.
        writer.addComboBox("Beer_Count", 400, writer.rowY(0), Arrays.asList("0","1","2","3","4","5","6","7","8","9+"));
        writer.drawText("* Wein (" + Alcohol.WINE_STRENGTH + "%) " + Alcohol.WINE_SERVING + "ml", writer.nextRowY(),  125, 400, false);
        writer.addComboBox("Wine_Frequency", 300, writer.rowY(0), Arrays.stream(Alcohol.AlcoholFrequency.values()).map(Alcohol.AlcoholFrequency::getLabel).toList());
        writer.addComboBox("Wine_Count", 400, writer.rowY(0), Arrays.asList("0","1","2","3","4","5","6","7","8","9+"));
        writer.drawText("*Schnaps (" + Alcohol.SPIRITS_STRENGTH + "%) " + Alcohol.SHOT_SERVING + "ml", writer.nextRowY(),  125, 400, false);
        writer.addComboBox("Shot_Frequency", 300, writer.rowY(0), Arrays.stream(Alcohol.AlcoholFrequency.values()).map(Alcohol.AlcoholFrequency::getLabel).toList());
        writer.addComboBox("Shot_Count", 400, writer.rowY(0), Arrays.asList("0","1","2","3","4","5","6","7","8","9+"));

        writer.drawText("4. Wie alt waren Sie bei der ersten Periode? ", writer.nextRowY(), 75, 425, false);
        // Builds the 15 ages 7 through 21 as text. addFirst below changes this list, so it has to
        // accept changes; a Stream.toList() result is unmodifiable and would throw there.
        var list = IntStream.rangeClosed(7, 21).boxed().map(Object::toString).collect(Collectors.toList());
        // Puts Unbekannt ahead of the ages, giving 16 choices with it first.
        list.addFirst("Unbekannt");
        writer.addComboBox("Menarche", 300, writer.rowY(0), list);

        writer.drawText("5. Haben Sie jemals orale Kontrazeptiva ('die Pille') eingenommen?", writer.nextRowY(), 75, 425, false);
        writer.addRadioGroup("OC_use_ever", List.of("Ja", "Nein"), 100, writer.nextRowY());
        writer.drawText("a. Falls ja, über wie viele Jahre?", writer.nextRowY(), 100, 200, false);
        // Offers every OCYears label except the NA constant, in declaration order; the same filter
        // builds the HET and BIRADS groups in the second section.
        writer.addRadioGroup("OC_years_kat", Arrays.stream(OCYears.values()).filter(years -> !years.equals(OCYears.NA)).map(OCYears::getLabel).toList(), 100, writer.nextRowY());
        writer.drawText("b. Falls ja, haben Sie in den vergangenen 2 Jahren die Pille eingenommen?", writer.nextRowY(), 100, 400, false);
        writer.addRadioGroup("OC_use_curr2y", List.of("Ja", "Nein"), 125, writer.nextRowY());

        writer.drawText("6. Sind Sie bereits in den Wechseljahren? (mind. 6 Monate keine Regelblutung ohne, dass", writer.nextRowY(), 75, 425, false);
        writer.drawText("eine Schwangerschaft besteht oder hormonelle Verhütungsmethoden verwendet wurden)", writer.nextRowY(), 85, 425, false);
        writer.addRadioGroup("Meno_YN", List.of("Ja", "Nein"), 100, writer.nextRowY());
        writer.drawText("a. Falls ja, wie alt waren Sie?", writer.nextRowY(), 100, 400, false);
        // The menopause age is free text on the same row as its question, while the menarche age
        // is a fixed combo box.
        writer.addTextField("Menopause", writer.rowY(0), 300, 200, "");

        writer.drawText("7. Haben Sie jemals eine Hormonersatztherapie (HET) für die Wechseljahre eingenommen?", writer.nextRowY(), 75, 425, false);
        writer.addRadioGroup("MHT_ever", List.of("Ja", "Nein"), 100, writer.nextRowY());
        writer.drawText("a. Falls ja, über wie viele Jahre?", writer.nextRowY(), 100, 400, false);
        writer.addTextField("MHT_years", writer.rowY(0), 300, 200, "");
        writer.drawText("b. Falls ja, haben Sie in den vergangenen 5 Jahren eine HET eingenommen?", writer.nextRowY(), 100, 400, false);
        writer.addRadioGroup("MHT_curr5y", List.of("Ja", "Nein"), 125, writer.nextRowY());


        // Closes this section's writer before fillSection creates a new one for the second
        // section.
        writer.close();
    }

    private void addCanRiskSecondPage(FormPageWriter writer) throws IOException {
        writer.drawText("- Falls ja, was für eine Art der Therapie haben Sie eingenommen?", writer.nextRowY(), 125, 375, false);
        // HET labels without NA, in enum order; the group name MHT_PREP5y differs from the
        // HET_PREP text field below, so both answers are stored apart.
        writer.addRadioGroup("MHT_PREP5y", Arrays.stream(HET.values()).filter(het -> !HET.NA.equals(het)).map(HET::getLabel).toList(), 125, writer.nextRowY());
        writer.drawText("- Wie hieß das Präparat, das Sie eingenommen haben?", writer.nextRowY(), 125, 375, false);
        writer.addTextField("HET_PREP", writer.nextRowY(), 150, 350, "");

        writer.drawText("8. Wurde bei Ihnen jemals eine Mammographie gemacht?", writer.nextRowY(), 75, 425, false);
        writer.addRadioGroup("MAMMO", List.of("Ja", "Nein"), 100, writer.nextRowY());
        writer.drawText("a. Falls ja, erhielten Sie Auskunft über Ihre Brustdüsendichte?", writer.nextRowY(), 100, 400, false);
        writer.addRadioGroup("MAMMO_DICHTE", List.of("Ja", "Nein"), 125, writer.nextRowY());
        writer.drawText("b. Falls ja, wurde Ihre Brustdüsendichte nach ACR oder BI-RADS bestimmt?", writer.nextRowY(), 100, 400, false);
        writer.addRadioGroup("BIRADS_YES_NO", List.of("Ja", "Nein"), 125, writer.nextRowY());
        writer.drawText("c. Falls ja, welche ACR/BI-RADS Kategorie wurde angegeben?", writer.nextRowY(), 100, 400, false);
        // BIRADS categories without the NA constant become the radio choices, indented to x 125
        // like the other follow-up answers.
        writer.addRadioGroup("BIRADS", Arrays.stream(BIRADS.values()).filter(birads -> !BIRADS.NA.equals(birads)).map(BIRADS::getLabel).toList(), 125, writer.nextRowY());

        writer.drawText("9. Wurde bei Ihnen eine Endometriose festgestellt?", writer.nextRowY(), 75, 425, false);
        writer.addRadioGroup("Endo", List.of("Ja", "Nein"), 100, writer.nextRowY());

        writer.drawText("10. Wurde bei Ihnen eine Sterilisation (Tubenligation) durchgeführt?", writer.nextRowY(), 75, 425, false);
        writer.addRadioGroup("TL", List.of("Ja", "Nein"), 100, writer.nextRowY());

        writer.drawText("11. Wurden Ihnen beide Eierstöcke entfernt?", writer.nextRowY(), 75, 425, false);
        writer.addRadioGroup("OVARX", List.of("Ja", "Nein"), 100, writer.nextRowY());

        writer.drawText("12. Wurde Ihnen das Drüsengewebe beider Brüste entfernt (Mastektomie)?", writer.nextRowY(), 75, 425, false);
        writer.addRadioGroup("MAMMAX", List.of("Ja", "Nein"), 100, writer.nextRowY());

        writer.drawText("13. Wurde bei Ihnen je ein SNP Array / Polygenic Risk Score (PRS) durchgeführt?", writer.nextRowY(), 75, 425, false);
        writer.addRadioGroup("PRS", List.of("Ja", "Nein"), 100, writer.nextRowY());

        // Closes the writer after question 13, the last one in this template.
        writer.close();
    }

}
