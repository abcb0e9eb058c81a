package de.cydalin.stammbaum.controller.pdf.template;

/**
 * What every page of a questionnaire shows in its header: title, subtitle and the logo of the
 * practice or clinic that hands out the form.
 */
public class TemplateData {

    private final String title;
    private final String subtitle;
    private final String logo;

    /**
     * @param title    first header line (e.g. the name of the practice)
     * @param subtitle second header line (e.g. address or department)
     * @param logo     path of an image file (PNG, JPEG, ...) drawn at the top right, or null for none
     */
    public TemplateData(String title, String subtitle, String logo) {
        // A null title or subtitle becomes "", so pages can draw the header without null checks.
        this.title = title == null ? "" : title;
        this.subtitle = subtitle == null ? "" : subtitle;
        // The logo stays null, which means no logo is drawn.
        this.logo = logo;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    /** Path of the logo image file, or null. */
    public String getLogo() {
        return logo;
    }
}
