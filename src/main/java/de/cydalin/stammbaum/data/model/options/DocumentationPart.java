/*
 * Enumerates the selectable documentation sections; each constant holds a translation key that
 * getLocalizedLabel passes to I18n.translate on every call, so no label is cached.
 */
package de.cydalin.stammbaum.data.model.options;

import de.cydalin.stammbaum.controller.I18n;

public enum DocumentationPart {

    FAMILY_INFO("label.view.family_person_info"),
    GENERAL("label.summary.general"),
    RISK_INFO("label.info.canrisk"),
    CHILD_DEVELOPMENT("label.dev.title"),
    PHENOTYPES("label.hpo.part");

    private final String key;

    DocumentationPart(String key) {
        this.key = key;
    }

    public String getLocalizedLabel() {
        return I18n.translate(key);
    }

}
