/*
 * Names five status markers whose display text is the translated enum-constant name.
 */
package de.cydalin.stammbaum.data.model.fbrek;

import de.cydalin.stammbaum.controller.I18n;

public class Status {
    public enum StatusId {
        ER,
        PR,
        HER2,
        CK14,
        CK56;

        public String getDisplayName() {
            return I18n.translateEnumConstant(this);
        }
    }
}
