/*
 * Draws one A4 form page with PDFBox and adds AcroForm fields to it at positions measured in fixed
 * 23-point rows. A shared row counter moves down one row per nextRowY call, and rowY reads
 * positions relative to the counter without moving it; together they give every label and field
 * its y coordinate. The constructor adds the page and draws the logo, title and subtitle. Drawing
 * methods then write to the single content stream until close. Text fields, checkboxes, combo
 * boxes, radio groups and hidden fields are added both to the AcroForm's field list and to the
 * page's annotations. Font and size come from a FontSpec that the caller also changes.
 */
package de.cydalin.stammbaum.controller.pdf.template;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.data.model.Demo;
import de.cydalin.stammbaum.data.text.FontWidthMeasure;
import de.cydalin.stammbaum.data.text.TextWrapper;

import java.awt.Color;
import java.awt.Dimension;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceCharacteristicsDictionary;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;

public class FormPageWriter {
    private final TextWrapper textLayout;
    /**
     * The one content stream for this page; every drawing call writes to it, so it must stay open
     * until close.
     */
    PDPageContentStream contentStream;
    PDPage page;

    PDAcroForm acroForm;
    private final PDDocument document;
    /**
     * Counts rows from the top at 0 downward; a value of -3 means y = 800 - 69 = 731.
     */
    AtomicInteger rowCounter;
    /**
     * Read at each draw, so font or size changes made by the caller or by startPage affect later
     * text.
     */
    private final FontSpec fontState;

    public FormPageWriter(PDDocument document, PDAcroForm acroForm, TemplateData data, FontSpec fontState) throws IOException {
        this.fontState = fontState;
        this.textLayout = new TextWrapper(new FontWidthMeasure(fontState.getFont(), fontState.getSize()));
        this.acroForm = acroForm;
        this.rowCounter = new AtomicInteger(0);
        this.document = document;
        startPage(data);
    }

    /**
     * With the counter at 0, rowY(1) is 777. The logo is placed there, flush right against x 550,
     * and the title at 777 + 8 + 3 = 788, above the subtitle line at 777. The two nextRowY calls
     * leave the counter at -2, the first content row.
     */
    private void startPage(TemplateData data) throws IOException {
        page = new PDPage(PDRectangle.A4);
        document.addPage(page);
        contentStream = new PDPageContentStream(document, page);
        rowCounter = new AtomicInteger();
        PDImageXObject imageObject = PdfUtil.loadImage(document, data.getLogo());
        if (imageObject != null) {
            // Shrinks the logo to fit a 250 by 46 box while keeping its proportions; an image that
            // is already smaller stays at its own size.
            Dimension d = fitDimension(new Dimension(imageObject.getWidth(), imageObject.getHeight()), new Dimension(250, 46));
            contentStream.drawImage(imageObject, 550 - d.width, rowY(1), d.width, d.height);
        }
        int size = 8;
        // The title is set in bold; Helvetica is set back afterwards and stays on the shared
        // FontSpec for later text.
        fontState.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD));
        drawText(data.getTitle(), rowY(1) + size + 3, 50, 250, false);
        fontState.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA));
        fontState.setSize(size);
        drawText(data.getSubtitle(), rowY(1), 50, 250, false);
        fontState.resetSize();
        nextRowY();
        nextRowY();

    }

    /**
     * Like drawShadedLabel with a white fill and no text. The box covers y+23 down to
     * y-(rows-1)*23, so rows 3 at y 500 spans 454 to 523.
     */
    void drawEmptyBox(int y, int x, int width, int rows) throws IOException {
        contentStream.setNonStrokingColor(Color.WHITE);
        contentStream.addRect(x, y - (rows - 1) * 23, width, 23 * rows);
        contentStream.setStrokingColor(0, 0, 0);
        contentStream.fillAndStroke();
    }

    /**
     * The filled box spans from the top of row y down over rows rows. The text is centred on the
     * top row only, because drawText starts its baseline at y+10.
     */
    void drawShadedLabel(String text, int y, int x, int width, int rows) throws IOException {
        contentStream.setNonStrokingColor(Color.LIGHT_GRAY);
        contentStream.addRect(x, y - (rows - 1) * 23, width, 23 * rows);
        contentStream.setStrokingColor(0, 0, 0);
        contentStream.fillAndStroke();
        drawText(text, y, x, width, true);
    }

    /**
     * Wraps the text to width-10 and writes one line per leading step (1.5 times the font size)
     * from a baseline at y+10. The row counter is not moved, so wrapped lines can run into the
     * rows below.
     */
    public void drawText(String text, int y, int x, int width, boolean centerText) throws IOException {
        contentStream.beginText();
        contentStream.setNonStrokingColor(Color.BLACK);
        contentStream.setFont(fontState.getFont(), fontState.getSize());
        contentStream.setLeading((float) (fontState.getSize() * 1.5));
        List<String> lines = textLayout.wrap(text, width - 10);
        contentStream.newLineAtOffset(x, y + 10);
        double c = 0;
        for (String line : lines) {
            if (centerText) {
                float textlength = fontState.getFont().getStringWidth(line) / 1000 * fontState.getSize();
                float textlength2 = (float) ((width - textlength) / 2 - c);
                c = (width - textlength) / 2;
                contentStream.newLineAtOffset(textlength2, 0);
            }
            contentStream.showText(line);
            contentStream.newLine();
        }
        contentStream.endText();
    }

    /**
     * Draws a visible 23-point-high border on the page and places a yellow, black-bordered widget
     * over the same rectangle. Unlike the labels, the rectangle starts at y itself, so it lines up
     * with the row that y names.
     */
    public PDTextField addTextField(String name, int y, int x, int width, String type) throws IOException {
        contentStream.addRect(x, y, width, 23);
        contentStream.setStrokingColor(0, 0, 0);
        contentStream.stroke();

        PDTextField textBox = new PDTextField(acroForm);
        PDAnnotationWidget widget = textBox.getWidgets().getFirst();
        widget.setRectangle(new PDRectangle(x, y, width, 23));
        widget.setPage(page);

        try {
            // A blank type gives the bare name; otherwise the name gets "-" plus the type, e.g.
            // "x1" and "NAME" give "x1-NAME".
            textBox.setPartialName(name + (type.isBlank() ? "" : "-" + type));
            acroForm.getFields().add(textBox);
            PDAppearanceCharacteristicsDictionary fieldAppearance
                    = new PDAppearanceCharacteristicsDictionary(new COSDictionary());
            fieldAppearance.setBorderColour(new PDColor(new float[]{0, 0, 0}, PDDeviceRGB.INSTANCE));
            fieldAppearance.setBackground(new PDColor(new float[]{1, 1, 0}, PDDeviceRGB.INSTANCE));
            widget.setAppearanceCharacteristics(fieldAppearance);
            widget.setPrinted(true);
            page.getAnnotations().add(widget);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return textBox;
    }

    /**
     * Steps down one row and places one field for each entry of Demo.pdfList on it, all sharing
     * formPrefix with the demo name as suffix.
     */
    public void addDemoFields(String formPrefix) {
        int y = nextRowY();
        // The forEach lambda cannot throw IOException, which is why addDemoField turns it into a
        // RuntimeException.
        Demo.pdfList.forEach(d -> addDemoField(formPrefix, y, d));
    }

    /**
     * Steps down one row and places four fields in the layout that addDemoHeaders uses. NAME,
     * BIRTHDAY and SEX move left by 100, 50 and 0 and grow 50 points wider. ILLNESS moves right by
     * 50 and keeps its own width.
     */
    public void addDemoLabels(String formPrefix) throws IOException {
        nextRowY();
        int offset = 0;
        for (Demo demo : List.of(Demo.NAME, Demo.BIRTHDAY, Demo.SEX, Demo.ILLNESS)) {
            addTextField(formPrefix, rowY(0), demo.getX() + offset - 100, demo.getWidth() + (demo.equals(Demo.ILLNESS) ? 0 : 50), demo.name());
            offset += 50;
        }

    }

    public void addDemoHeaders(boolean deliveryColumn) throws IOException {
        int offset = 0;
        // Replaces the header text of NAME, BIRTHDAY and ILLNESS with translated pregnancy labels;
        // SEX keeps demo.getLabel().
        Map<Demo, String> headerOverride = Map.of(Demo.NAME, I18n.translate("label.repro.gestational_week"), Demo.BIRTHDAY, deliveryColumn ? I18n.translate("label.repro.delivery_date") : I18n.translate("label.repro.pregnancy_year"), Demo.ILLNESS, I18n.translate("label.med.abnormalities"));
        for (Demo demo : List.of(Demo.NAME, Demo.BIRTHDAY, Demo.SEX, Demo.ILLNESS)) {
            // Uses the same x and width formula as addDemoLabels but draws at rowY(0) without
            // moving, so the fields placed one row below line up under these headers.
            drawShadedLabel(headerOverride.getOrDefault(demo, demo.getLabel()), rowY(0), demo.getX() + offset - 100, demo.getWidth() + (demo.equals(Demo.ILLNESS) ? 0 : 50), 1);
            offset += 50;
        }

    }

    /**
     * Decrements first, so from a counter of -2 it returns 800 + 23 * -3 = 731 and leaves the
     * counter at -3.
     */
    public int nextRowY() {
        return 800 + 23 * rowCounter.decrementAndGet();
    }

    /**
     * Reads without moving: i = 0 is the current row, and i = 1 is the row the next nextRowY will
     * return.
     */
    public int rowY(int i) {
        return 800 + 23 * (rowCounter.get() - i);
    }

    private void addDemoField(String formPrefix, int y, Demo demo) {
        try {
            addTextField(formPrefix, y, demo.getX(), demo.getWidth(), demo.name()).setAlternateFieldName(demo.getDescription());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Draws two-row-tall header cells at the current row for every entry of Demo.pdfList, using
     * each entry's own x and width so they line up with addDemoFields.
     */
    public void drawDemoLabels() throws IOException {
        for (Demo d : Demo.pdfList) {
            drawShadedLabel(d.getLabel(), rowY(0), d.getX(), d.getWidth(), 2);
        }
    }

    /**
     * Scales down only, first to the width limit and then to the height limit, with integer
     * division. For example, 500x100 into 250x46 becomes 250x50 and then 230x46.
     */
    public static Dimension fitDimension(Dimension in, Dimension target) {
        int width = in.width;
        int height = in.height;
        int maxWidth = target.width;
        int maxHeight = target.height;

        int newWidth = width;
        int newHeight = height;

        if (width > maxWidth) {
            newWidth = maxWidth;
            newHeight = maxWidth * height / width;
        }
        if (newHeight > maxHeight) {
            newHeight = maxHeight;
            newWidth = maxHeight * width / height;
        }

        return new Dimension(newWidth, newHeight);
    }

    /**
     * Must be called once the page's drawing is done; any draw call after it writes to a closed
     * stream.
     */
    public void close() throws IOException {
        contentStream.close();
    }

    /**
     * The 14-point box sits 7 points above y. Its "on" appearance is named "YES", and the box
     * starts unchecked.
     */
    public void addCheckBox(String name1, float x, float y) throws IOException {
        PDRectangle rect = new PDRectangle(x, y + 7, 14, 14);
        PDCheckBox checkbox = new PDCheckBox(acroForm);
        checkbox.setPartialName(name1);
        PDAnnotationWidget widget = checkbox.getWidgets().getFirst();
        widget.setPage(page);
        widget.setRectangle(rect);
        widget.setPrinted(true);
        PdfUtil.addOnAppearance(document, widget, "YES");
        page.getAnnotations().add(checkbox.getWidgets().getFirst());
        acroForm.getFields().add(checkbox);
        checkbox.unCheck();
    }

    /**
     * The widget is built by hand, linked to the field and page, and given annotation flag 4, the
     * PDF Print flag. An empty options list makes options.getFirst() throw.
     */
    public void addComboBox(String name1, int x, int y, List<String> options) throws IOException {
        PDComboBox combobox = new PDComboBox(acroForm);
        combobox.setPartialName(name1);
        acroForm.getFields().add(combobox);
        combobox.setOptions(options);
        combobox.setDefaultAppearance("/" + fontState.getFont().getName() + " " + fontState.getSize() + " Tf 0 0 0 rg");
        PDAnnotationWidget widget = new PDAnnotationWidget();
        widget.setRectangle(new PDRectangle(x, y + 2, 90, 20));
        widget.setAnnotationFlags(4);
        widget.setPage(page);
        widget.setParent(combobox);
        List<PDAnnotationWidget> widgetsList = new ArrayList<>();
        widgetsList.add(widget);
        page.getAnnotations().add(widget);
        combobox.setWidgets(widgetsList);
        // Set once the widget is in place, so its appearance (the shown value) is built for it.
        combobox.setValue(options.getFirst());
    }

    public void addRadioGroup(String fieldName, List<String> values, int x, int y) throws IOException {
        PDRadioButton radioButton = new PDRadioButton(acroForm);
        radioButton.setPartialName(fieldName);
        acroForm.getFields().add(radioButton);

        float buttonSize = 14;
        List<PDAnnotationWidget> widgets = new ArrayList<>();

        int currentX = x;
        for (String value : values) {
            // Each option takes its label's measured width plus 20 for the button, and another 20
            // of spacing is added after it. For x 50 and a 60-point label, the next option starts
            // at 50 + 80 + 20 = 150.
            float width = textLayout.getMeasure().measure(value) + 20;
            // wrap to a new row when the option would exceed the right edge
            if (currentX + width > 500) {
                currentX = x;
                // Wrapping moves the shared row counter, so later content placed with nextRowY
                // follows the last row of options.
                y = nextRowY();
            }
            PDAnnotationWidget widget = new PDAnnotationWidget();
            widget.setRectangle(new PDRectangle(currentX, y + 7, buttonSize, buttonSize));
            widget.setPage(page);
            widget.setPrinted(true);
            widget.setParent(radioButton);
            page.getAnnotations().add(widget);

            drawText(value, y, currentX + 20, (int) width, false);
            // Each button's "on" appearance is named after its own value, matching the export
            // values set below, and every button starts in the Off state.
            PdfUtil.addOnAppearance(document, widget, value);
            widget.setAppearanceState(COSName.Off.getName());
            currentX += width + 20;
            widgets.add(widget);
        }

        radioButton.setWidgets(widgets);
        radioButton.setExportValues(values);
        // Setting the group to Off leaves no option selected at first.
        radioButton.setValue(COSName.Off.getName());
    }

    /**
     * Stores a fixed, read-only value in the form. Its widget has no rectangle and is hidden, not
     * viewable and not printed, so it is only there to carry data.
     */
    public void addHiddenField(String field, String suffix, String value) {
        PDTextField hiddenField = new PDTextField(acroForm);
        hiddenField.setPartialName(field + (suffix.isBlank() ? "" : "-" + suffix));
        acroForm.getFields().add(hiddenField);
        try {
            hiddenField.setValue(value);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        hiddenField.setReadOnly(true);

        PDAnnotationWidget widget = hiddenField.getWidgets().getFirst();
        widget.setPage(page);
        widget.setHidden(true);
        widget.setNoView(true);
        widget.setPrinted(false);
        try {
            page.getAnnotations().add(widget);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
