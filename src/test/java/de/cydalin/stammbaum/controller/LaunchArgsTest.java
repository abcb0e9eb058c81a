/*
 * Checks how LaunchArgs.parse splits a command line. Plain names become files, the value after
 * "-i" becomes the identifier, the value after "--exchange" becomes a Path, and "--" ends option
 * parsing. An option at the end with no value must be refused with IllegalArgumentException.
 */
package de.cydalin.stammbaum.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class LaunchArgsTest {

    @Test
    void filesIdentifierAndExchangeFileAreSeparated() {
        // "P-17" is taken as the value of "-i", so only "a.sav" and "b.xml" remain as files, in
        // their given order.
        LaunchArgs plain = LaunchArgs.parse(List.of("a.sav", "-i", "P-17", "b.xml"));
        assertEquals(List.of("a.sav", "b.xml"), plain.getFiles());
        assertEquals("P-17", plain.getIdentifier());
        assertNull(plain.getExchangeFile());

        LaunchArgs exchange = LaunchArgs.parse(List.of("--exchange", "/tmp/hand-over.json"));
        assertEquals(Path.of("/tmp/hand-over.json"), exchange.getExchangeFile());
        assertEquals(List.of(), exchange.getFiles());

        // after "--" everything is a file, even names that look like options
        assertEquals(List.of("-i"), LaunchArgs.parse(List.of("--", "-i")).getFiles());
    }

    @Test
    void optionWithoutValueIsRefused() {
        // "-e" is refused the same way as "-i" when nothing follows it.
        assertThrows(IllegalArgumentException.class, () -> LaunchArgs.parse(List.of("a.sav", "-i")));
        assertThrows(IllegalArgumentException.class, () -> LaunchArgs.parse(List.of("-e")));
    }
}
