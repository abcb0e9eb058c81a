/*
 * Lists the selectable questionnaires, each pairing a display label with a FormTemplate whose
 * fillSection createDocument calls.
 */
package de.cydalin.stammbaum.controller.pdf.template;

public enum Template {

    GEN("Fragebogen Genetische Sprechstunde", new GeneticCounselingTemplate()),
    RISK("Fragebogen CanRisk-Angaben", new CanRiskTemplate()),
    TREE("Stammbaumbogen-Erwachsener", new FamilyTreeFormTemplate()),
    TREE_KIWU("Stammbaumbogen-Kinderwunsch_Schwangere", new FamilyHistoryTemplate()),
    TREE_CHILD("Stammbaumbogen-Kind", new ChildTreeTemplate());

    private final String label;
    /**
     * Each constant builds its template once and reuses it for every document, so any state held
     * in a template's fields would carry over between documents.
     */
    private final FormTemplate template;

    Template(String label, FormTemplate template) {
        this.label = label;
        this.template = template;
    }

    public String getLabel() {
        return label;
    }

    public FormTemplate getTemplate() {
        return template;
    }
}
