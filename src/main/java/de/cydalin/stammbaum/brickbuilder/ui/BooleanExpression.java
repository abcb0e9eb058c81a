/*
 * Lists the two operators that join expressions; each one shows its translated name as its text.
 */
package de.cydalin.stammbaum.brickbuilder.ui;

import de.cydalin.stammbaum.controller.I18n;

/**
 * Boolean operators for combining expressions
 */
public enum BooleanExpression {
    AND,
    OR;

    @Override
    public String toString() {
        return I18n.translateEnumConstant(this);
    }
}
