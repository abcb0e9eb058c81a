/*
 * Serves translated strings from the "languages.lang" resource bundle, which is held in one static
 * field and first loaded for the JVM default locale. setLocale swaps that bundle for one found
 * through a custom lookup that tries only the exact locale, its bare language and the base file,
 * then makes the locale the JVM default and reloads Glossary. The translate methods all read that
 * same bundle; the enum helpers build lower-case keys of the form "enum.<simple class
 * name>[.<constant>]". getAvailableLocales lists the locales that have a lang_*.properties file in
 * the languages folder.
 */
package de.cydalin.stammbaum.controller;

import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class I18n {
    private static final String BUNDLE_NAME = "languages.lang";
    /**
     * Replaced on each setLocale; every lookup reads whichever bundle is current at call time.
     */
    private static ResourceBundle bundle;

    static {
        bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault());
    }

    public static void setLocale(Locale l) {
        // Drops bundles cached for the context class loader so the properties files are read again
        // instead of reusing a cached bundle.
        ResourceBundle.clearCache(Thread.currentThread().getContextClassLoader());
        bundle = loadBundle(l);
        Locale.setDefault(l);
        // Runs last, after both the bundle and the default locale have been switched.
        Glossary.load();
    }

    // Ein Dummy-Control, das Java zwingt, nur exakt diese Datei zu suchen
    private static final ResourceBundle.Control bundleControl = new ResourceBundle.Control() {
        @Override
        public List<Locale> getCandidateLocales(String baseName, Locale locale) {
            List<Locale> candidates = new ArrayList<>();
            // Candidates are tried in list order, so for de_CH the list is de_CH, de, ROOT; for
            // plain "de" it is de, ROOT.
            candidates.add(locale); // z.B. "de"

            // Bei gesetzter Region zusätzlich die reine Sprache (z.B. "de") als Kandidat hinzufügen
            if (!locale.getCountry().isEmpty()) {
                candidates.add(new Locale(locale.getLanguage()));
            }

            // ROOT stands for the base file lang.properties without a language suffix.
            candidates.add(Locale.ROOT);
            return candidates;
        }

        @Override
        public Locale getFallbackLocale(String baseName, Locale locale) {
            // Returning null stops ResourceBundle from retrying with Locale.getDefault(), so a
            // locale without its own file resolves to the base file rather than to the previous
            // default language.
            return null;
        } // WICHTIG: Kein automatischer Fallback!
    };

    public static ResourceBundle loadBundle(Locale targetLocale) {
        return ResourceBundle.getBundle(BUNDLE_NAME, targetLocale, bundleControl);
    }

    public static Locale getCurrentLocale() {
        Locale loc = bundle.getLocale();
        // A bundle loaded from the base file reports Locale.ROOT, whose display language is blank,
        // so that case is reported as English.
        return loc.getDisplayLanguage().isBlank() ? Locale.ENGLISH : loc;
    }

    public static String translateClassName(Class<?> clazz) {
        // For example, a class named Gender yields the key "enum.gender".
        String key = "enum." + clazz.getSimpleName().toLowerCase();
        return I18n.translate(key);
    }

    public static String translateEnumConstant(Enum<?> constant) {
        String className = constant.getClass().getSimpleName().toLowerCase();
        String constantName = constant.name().toLowerCase();
        String key = "enum." + className + "." + constantName;
        return I18n.translate(key);
    }

    public static String translateValue(Object o) {
        if (o instanceof Enum<?> constant) {
            String className = constant.getClass().getSimpleName().toLowerCase();
            String constantName = constant.name().toLowerCase();
            String key = "enum." + className + "." + constantName;
            // Unlike translateEnumConstant, a missing key falls back to the constant's toString()
            // and logs nothing; non-enum values, null included, go through String.valueOf.
            if (bundle.containsKey(key))
                return bundle.getString(key);
            return constant.toString();
        } else {
            return String.valueOf(o);
        }

    }

    /**
     * Never throws. A missing key or a bad format pattern returns "!key!" and prints the first
     * caller outside I18n and ResourceBundle to stderr.
     */
    public static String translate(String key, Object... arguments) {
        try {
            String translatedValue = bundle.getString(key);
            // MessageFormat runs only when arguments are passed, so a text fetched without
            // arguments is returned raw, with its apostrophes and braces untouched.
            if (arguments.length > 0) {
                return MessageFormat.format(translatedValue, arguments);
            }
            return translatedValue;
        } catch (Exception e) {
            // Collect stack trace elements and print sensible info.
            StackTraceElement[] trace = e.getStackTrace();
            String source = "Unbekannt";
            // Takes the first stack frame that belongs neither to I18n nor to the two bundle
            // classes; if every frame is skipped, the source stays "Unbekannt".
            for (StackTraceElement element : trace) {
                String className = element.getClassName();
                if (!className.equals(I18n.class.getName()) &&
                        !className.startsWith("java.util.ResourceBundle") &&
                        !className.startsWith("java.util.PropertyResourceBundle")) {

                    source = className + "." + element.getMethodName() + ":" + element.getLineNumber();
                    break;
                }
            }

            System.err.println("Missing Key I18n (" + bundle.getLocale().getDisplayLanguage() + "): " + key +
                    " [Quelle: " + source + "]");

            // The returned marker keeps the key readable in the UI, e.g. "!menu.file!".
            return "!" + key + "!";
        }
    }

    public static List<Locale> getAvailableLocales() {
        // A set removes duplicates; English is always offered, even without a lang_en file.
        Set<Locale> locales = new HashSet<>();
        locales.add(Locale.ENGLISH);
        try {
            URI uri = I18n.class.getResource("/languages").toURI();
            Path myPath;
            FileSystem fileSystem = null;
            // Inside a jar the resource URI cannot be turned into a Path directly, so a zip file
            // system is opened for it and closed in the finally block.
            if (uri.getScheme().equals("jar")) {
                fileSystem = FileSystems.newFileSystem(uri, Collections.<String, Object>emptyMap());
                myPath = fileSystem.getPath("/languages");
            } else {
                myPath = Paths.get(uri);
            }
            // Depth 1 visits the folder itself and its direct entries; the folder name never
            // matches the filter below.
            try (Stream<Path> walk = Files.walk(myPath, 1)) {
                walk.forEach(file -> {
                    String fileName = file.getFileName().toString();
                    if (fileName.startsWith("lang_") && fileName.endsWith(".properties")) {
                        // For example, "lang_de.properties" gives the tag "de".
                        String tag = fileName.substring(5, fileName.indexOf(".properties"));
                        locales.add(new Locale(tag));
                    }
                });
            } finally {
                if (fileSystem != null) {
                    fileSystem.close();
                }
            }
        } catch (Exception ex) {
            // Any failure, such as a missing folder or an I/O error, yields this fixed and
            // unsorted list instead.
            return List.of(Locale.GERMAN, Locale.ENGLISH);
        }

        // Sorted by language name as displayed in the current default locale.
        return locales.stream().sorted(Comparator.comparing(Locale::getDisplayLanguage)).collect(Collectors.toList());
    }

}
