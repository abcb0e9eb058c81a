/*
 * A string's width, which the text wrapper uses to decide line breaks.
 */
package de.cydalin.stammbaum.data.text;

import java.io.IOException;

public interface TextMeasure {
    float measure(String text) throws IOException;
}
