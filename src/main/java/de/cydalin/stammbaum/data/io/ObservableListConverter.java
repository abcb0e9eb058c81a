/*
 * Pairs a Jackson serializer and deserializer so that a string ObservableList round-trips as a
 * plain JSON array.
 */
package de.cydalin.stammbaum.data.io;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class ObservableListConverter {

	public static class ObservableListSerializer extends JsonSerializer<ObservableList<String>> {

		@Override
		public void serialize(ObservableList<String> value,
				JsonGenerator gen, SerializerProvider serializers)
				throws IOException {

			// Hands the list to Jackson as an ordinary object, which writes it like any other
			// List.
			gen.writeObject(value);

		}
	}

	public static class ObservableListDeserializer extends JsonDeserializer<ObservableList<String>> {

		@Override
		public ObservableList<String> deserialize(JsonParser p,
				DeserializationContext ctxt) throws IOException {
			// Reads the JSON array as a plain List and copies it into a new observable list.
			// Elements are kept as Jackson read them, without conversion.
			return FXCollections.observableArrayList(p.readValueAs(List.class));
		}

	}
}
