package de.cydalin.stammbaum.data.io.pligu;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

/** Liest einen leeren oder nur aus Leerzeichen bestehenden Text als {@code null}. */
public class EmptyStringAsNullDeserializer extends JsonDeserializer<String> {

    @Override
    public String deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        final String text = parser.getValueAsString();
        // Whitespace-only text counts as empty, so one null check covers both missing and blank
        // values.
        return text == null || text.isBlank() ? null : text;
    }
}
