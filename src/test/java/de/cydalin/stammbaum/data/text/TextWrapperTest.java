package de.cydalin.stammbaum.data.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

class TextWrapperTest {

    /**
     * Every character is one unit wide, so a width of 5 means 5 characters.
     */
    private final TextWrapper wrapper = new TextWrapper(new FixedWidthMeasure(1f));

    @Test
    void fillsLinesWordByWordUpToTheWidth() throws IOException {
        // "ab cd" is exactly 5 wide: a line may fill the width completely.
        assertEquals(List.of("ab cd", "ef gh"), wrapper.wrap("ab cd ef gh", 5f));
        // Line breaks in the text are kept; blank lines give no line.
        assertEquals(List.of("ab", "cd"), wrapper.wrap("ab\n\ncd", 5f));
    }

    @Test
    void hyphenatesAGermanWordLongerThanTheLine() throws IOException {
        // The 34-letter word cannot fit a 12-wide line and must be hyphenated; each line, dash
        // included, must still fit.
        List<String> lines = wrapper.wrap("Die Donaudampfschifffahrtsgesellschaft fährt", 12f);

        assertEquals("Die", lines.getFirst());
        assertEquals("fährt", lines.getLast());
        assertTrue(lines.stream().allMatch(line -> line.length() <= 12), lines::toString);
        List<String> pieces = lines.subList(1, lines.size() - 1);
        // At best 11 + 11 + 12 letters, two pieces carrying a dash, so any valid split has at
        // least three pieces.
        assertTrue(pieces.size() > 2, lines::toString);
        // Every piece but the last ends with a dash, and the pieces give the word back.
        assertTrue(pieces.subList(0, pieces.size() - 1).stream().allMatch(p -> p.endsWith("-")), lines::toString);
        assertEquals("Donaudampfschifffahrtsgesellschaft", String.join("", pieces).replace("-", ""));
    }
}
