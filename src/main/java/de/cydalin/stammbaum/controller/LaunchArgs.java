package de.cydalin.stammbaum.controller;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Die beim Programmstart übergebenen Argumente.
 * <p>
 * Erkannt werden:
 * <ul>
 *   <li>{@code -i <Kennung>} bzw. {@code --id <Kennung>}: Kennung, unter der die übergebenen Dateien geöffnet werden;</li>
 *   <li>{@code -e <Datei>} bzw. {@code --exchange <Datei>}: Austauschdatei eines Fremdsystems (JSON mit externalId und Dateiliste);</li>
 *   <li>alle übrigen Argumente sind zu öffnende Dateien.</li>
 * </ul>
 * Eine Option ohne folgenden Wert wird mit {@link IllegalArgumentException} abgewiesen.
 */
public final class LaunchArgs {

    private final List<String> files = new ArrayList<>();
    private String identifier;
    private Path exchangeFile;

    private LaunchArgs() {
    }

    public static LaunchArgs parse(List<String> args) {
        LaunchArgs result = new LaunchArgs();
        for (int i = 0; i < args.size(); i++) {
            String arg = args.get(i);
            switch (arg) {
                // i++ hands over the option's index and then skips its value, so the value is not
                // also taken as a file. If an option is repeated, the last value wins.
                case "-i", "--id" -> result.identifier = valueAfter(args, i++);
                case "-e", "--exchange" -> result.exchangeFile = Path.of(valueAfter(args, i++));
                case "--" -> {
                    // everything after "--" is a file, even if it starts with "-"
                    result.files.addAll(args.subList(i + 1, args.size()));
                    // This ends the loop, since the remaining arguments have already been added.
                    i = args.size();
                }
                default -> {
                    // Blank arguments are dropped and never become a file.
                    if (!arg.isBlank()) {
                        result.files.add(arg);
                    }
                }
            }
        }
        return result;
    }

    private static String valueAfter(List<String> args, int optionIndex) {
        // Only a missing or blank value is rejected. A following option is taken as the value, so
        // "-i -e" sets the identifier to "-e".
        if (optionIndex + 1 >= args.size() || args.get(optionIndex + 1).isBlank()) {
            throw new IllegalArgumentException("Option " + args.get(optionIndex) + " erwartet einen Wert");
        }
        return args.get(optionIndex + 1);
    }

    /** Die zu öffnenden Dateien in der Reihenfolge der Argumente. */
    public List<String> getFiles() {
        // This returns a copy, so callers cannot change the parsed list.
        return List.copyOf(files);
    }

    /** Die mit {@code -i} übergebene Kennung oder {@code null}. */
    public String getIdentifier() {
        return identifier;
    }

    /** Die mit {@code -e} übergebene Austauschdatei oder {@code null}. */
    public Path getExchangeFile() {
        return exchangeFile;
    }
}
