/*
 * Reads and writes JSON files through one shared ObjectMapper. writeJson creates missing parent
 * directories and pretty-prints the object, wrapping any IOException unchecked. readJsonOrDefault
 * falls back to the supplier's value when the file is absent or cannot be read or parsed.
 */
package de.cydalin.stammbaum.data.io;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

/** Schlanker Helfer zum Lesen und Schreiben von JSON-Dateien mit Standardwert als Rueckfall. */
public class JsonFile {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    static {
        // Objects without serializable properties are written as {} instead of causing an
        // exception.
        MAPPER.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
    }

    public static <T> void writeJson(Path path, T obj) {
        try {
            Files.createDirectories(path.getParent());
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(path.toFile(), obj);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static <T> T readJsonOrDefault(Path path, Class<T> clazz, Supplier<T> defaultSupplier) {
        try {
            // Any exception, including a parse error, is swallowed, so a corrupt file yields the
            // default just like a missing one.
            if (Files.exists(path)) {
                return MAPPER.readValue(path.toFile(), clazz);
            }
        } catch (Exception ignored) {
            // im Fehlerfall Standardwert verwenden
        }
        return defaultSupplier.get();
    }
}
