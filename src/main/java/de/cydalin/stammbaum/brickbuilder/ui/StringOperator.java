package de.cydalin.stammbaum.brickbuilder.ui;

import de.cydalin.stammbaum.controller.I18n;

/**
 * String comparison operators with their symbols.
 */
public enum StringOperator {

    /**
     * Several symbols repeat (CONTAINS and EMPTY share MATCHES's, NOT_EMPTY shares NOT_MATCHES's),
     * so symbol-to-label lookup cannot tell them apart.
     */
    MATCHES("=~"),
    NOT_MATCHES("!~"),
    CONTAINS("=~"),
    STARTS_WITH("=^"),
    ENDS_WITH("=$"),
    EQUALS("=="),
    EMPTY("=~"),
    NOT_EMPTY("!~");

    private final String op;

    StringOperator(final String op) {
        this.op = op;
    }

    /**
     * Get the operator symbol for the translated name of a StringOperator.
     * Unknown names are returned unchanged.
     */
    public static String toSymbol(final String condition) {
        for (StringOperator operator: StringOperator.values()) {
            // Compares against the translated name, so the input must be in the current locale's
            // wording.
            if (condition.equals(operator.toString())) {
                return operator.op;
            }
        }
        return condition;
    }

    /**
     * Get the translated name of the first StringOperator with the given symbol.
     * Unknown symbols are returned unchanged.
     */
    public static String toLabel(final String op) {
        for (StringOperator candidate: StringOperator.values()) {
            // The first constant in declaration order wins for shared symbols, e.g. "=~" always
            // maps back to MATCHES.
            if (op.equals(candidate.op)) {
                return candidate.toString();
            }
        }
        return op;
    }

    @Override
    public String toString() {
        return I18n.translateEnumConstant(this);
    }
}
