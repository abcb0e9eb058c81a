/*
 * Checks I18n.translate: a known key given one argument gets it filled in with no "{0}" left over,
 * and an unknown key comes back wrapped in '!' with or without arguments.
 */
package de.cydalin.stammbaum.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class I18nTest {

    @Test
    void keyWithArgumentIsFormattedAndMissingKeyIsMarked() {
        String text = I18n.translate("msg.error.file_not_found", "family.sav");
        assertTrue(text.contains("family.sav"), text);
        assertFalse(text.contains("{0}") || text.startsWith("!"), text);

        assertEquals("!no.such.key!", I18n.translate("no.such.key"));
        assertEquals("!no.such.key!", I18n.translate("no.such.key", 42));
    }
}
