package de.cydalin.stammbaum.controller;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stellt die Begriffsliste bereit: jeder Schlüssel wird auf eine Liste gleichbedeutender
 * Begriffe abgebildet. Geladen wird {@code /Begriffsliste/<Sprache>.json}
 * (Rückfall: {@code en.json}).
 */
public class Glossary {

    /**
     * Insertion order is kept, so "first related key" follows the order of the file.
     */
    private static Map<String, List<String>> terms = new LinkedHashMap<>();

    /** Ermittelt die Begriffslisten-Datei für eine Sprache (Fallback: {@code en}). */
    static URL findLocaleFile(Locale locale) {
        var specific = Glossary.class.getResource(
                "/Begriffsliste/" + locale.getLanguage() + ".json");
        // Only the language part of the locale is used, so de_AT looks for de.json.
        return specific != null ? specific
                : Glossary.class.getResource("/Begriffsliste/en.json");
    }

    /** Lädt die Begriffsliste passend zur aktuellen Gebietsschema-Sprache. */
    public static void load() {
        try {
            var mapper = new ObjectMapper();
            Map<String, List<String>> imported = mapper.readValue(findLocaleFile(I18n.getCurrentLocale()),
                    new TypeReference<LinkedHashMap<String, List<String>>>() {
                    });
            setTerms(imported);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Ersetzt die geladenen Begriffe. */
    static void setTerms(Map<String, List<String>> loaded) {
        // The map is replaced as a whole; the loaded map is used as it is, not copied.
        terms = loaded;
    }

    /** Liefert den Teil des Schlüssels vor dem ersten Punkt (getrimmt), bei {@code null} einen Leerstring. */
    public static String termRoot(String key) {
        if (key == null) return "";
        var dot = key.indexOf('.');
        // Example: " Vater .mütterlich" gives "Vater"; a key without a dot is trimmed as a whole.
        return (dot < 0 ? key : key.substring(0, dot)).trim();
    }

    /** Alle definierten Schlüssel, die mit demselben Wurzel-Begriff wie {@code key} beginnen. */
    private static List<String> findRelated(String key) {
        // The dot is appended so that "Onkel" does not match keys like "Onkelsfrau.x".
        var prefix = termRoot(key) + ".";
        return terms.keySet().stream().filter(k -> k.startsWith(prefix)).toList();
    }

    /**
     * Liefert den ersten Begriff zum Schlüssel. Gibt es keinen direkten Eintrag, wird unter
     * den Schlüsseln mit derselben Wurzel derjenige gewählt, der auf dasselbe letzte Zeichen
     * endet (sofern der Schlüssel einen Punkt enthält), sonst der erste. Ohne solche
     * Schlüssel ist das Ergebnis {@code null}.
     */
    public static String translate(String key) {
        if (key == null) return null;

        // Direct entry
        var direct = terms.get(key);
        if (direct != null) return direct.getFirst();

        var roots = findRelated(key);
        if (roots.isEmpty()) return null;

        // This is the key's last character; for a key that contains a dot it picks the related key
        // ending in the same character.
        String secondary = key.substring(key.length() - 1);
        var defaultTerm = key.contains(".") ? roots.stream().filter(term -> term.endsWith(secondary)).findFirst().orElse(roots.getFirst()) : roots.getFirst();
        // This assumes every list in the file is non-empty, and so does direct.getFirst(); an
        // empty list throws.
        return terms.get(defaultTerm).getFirst();
    }

    /**
     * Liefert alle Begriffe zu einem Schlüssel —
     * sowohl den direkten Eintrag als auch die aller Schlüssel mit derselben Wurzel.
     */
    public static List<String> allTerms(String key) {
        if (key == null || key.isBlank()) return List.of();

        Set<String> result = new LinkedHashSet<>();
        var direct = terms.get(key);
        if (direct != null) result.addAll(direct);
        // The direct terms come first, followed by the related keys' terms in file order, with
        // duplicates dropped.
        findRelated(key).forEach(root -> result.addAll(terms.get(root)));

        return List.copyOf(result);
    }
}
