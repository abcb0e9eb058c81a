package de.cydalin.stammbaum.data.io.pligu;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

/**
 * Liest Kommazahlen in deutscher Schreibweise ("12,5") wie in englischer ("12.5"). Ein leerer
 * Wert gilt wie ein fehlendes Attribut als 0.
 */
public class CommaDoubleDeserializer extends JsonDeserializer<Double> {

    @Override
    public Double deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        // Numeric tokens are read as they are; only text goes through the comma handling.
        if (parser.currentToken().isNumeric()) {
            return parser.getDoubleValue();
        }
        final String text = parser.getValueAsString();
        if (text == null || text.isBlank()) {
            return 0.0;
        }
        // Example: " 12,5 " is trimmed, becomes "12.5" and parses to 12.5.
        final String normalized = text.trim().replace(',', '.');
        try {
            return Double.parseDouble(normalized);
        } catch (NumberFormatException e) {
            // Unparsable text goes to the context, where a configured problem handler may supply a
            // value; otherwise it throws.
            return (Double) context.handleWeirdStringValue(Double.class, text, "keine Zahl");
        }
    }
}
