/*
 * Keeps a capped text log of security-related events in a file resolved once by getLogPath. Each
 * append reads the whole file, adds one line, keeps the newest MAX_LINES lines and writes them to
 * a temporary sibling file that is then moved over the log. The append and read methods lock on
 * the class, so read-modify-write cycles do not interleave. The enabled flag gates log, while
 * updateEnabled records its own changes.
 */
package de.cydalin.stammbaum.controller;

import de.cydalin.stammbaum.data.io.AppStorage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Protokoll sicherheitsrelevanter Ereignisse (Konfiguration, Lizenz, Update,
 * Import): Zeitstempel plus Freitext, beim Schreiben auf die letzten Zeilen
 * gekappt.
 */
public final class SecurityLog {

	/**
	 * The area name is written into each line between the timestamp and the message.
	 */
	public enum Area {
		CONFIG, LICENSE, UPDATE, IMPORT, LOG
	}

	public static final String FILE_NAME = "security.log";
	static final int MAX_LINES = 1000;
	private static final int MAX_MESSAGE_LENGTH = 300;
	private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/**
	 * Volatile because log reads it without the class lock.
	 */
	private static volatile boolean enabled = true;
	/**
	 * Resolved lazily, so the system property is read only on the first call.
	 */
	private static Path logPath;

	private SecurityLog() {
	}

	/**
	 * Schreibt einen Eintrag, sofern das Protokoll eingeschaltet ist. Schreibfehler
	 * werden nur auf stderr gemeldet.
	 */
	public static void log(Area area, String message) {
		if (enabled) {
			append(area, message);
		}
	}

	private static synchronized void append(Area area, String message) {
		try {
			Path path = getLogPath();
			// A missing file starts an empty log.
			List<String> lines = Files.exists(path)
					? new ArrayList<>(Files.readAllLines(path, StandardCharsets.UTF_8)) : new ArrayList<>();
			// Each line holds the timestamp, two spaces, the area, two spaces and the sanitized
			// message.
			lines.add(TIMESTAMP_FORMAT.format(LocalDateTime.now()) + "  " + area + "  " + sanitize(message));
			if (lines.size() > MAX_LINES) {
				lines = new ArrayList<>(lines.subList(lines.size() - MAX_LINES, lines.size()));
			}
			// The new content is written completely to the sibling file before it replaces the
			// log.
			Path tmpPath = path.resolveSibling(FILE_NAME + ".tmp");
			Files.write(tmpPath, lines, StandardCharsets.UTF_8);
			Files.move(tmpPath, path, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException | RuntimeException ex) {
			System.err.println("Sicherheitsprotokoll nicht geschrieben: " + ex.getMessage());
		}
	}

	/**
	 * Eine Zeile, Home-Verzeichnis durch "~" ersetzt, auf die Höchstlänge gekürzt.
	 */
	static String sanitize(String message) {
		// Null becomes empty, and each run of CR, LF or tab becomes one space.
		String cleaned = message == null ? "" : message.replaceAll("[\\r\\n\\t]+", " ").strip();
		String home = System.getProperty("user.home");
		if (home != null && !home.isBlank()) {
			cleaned = cleaned.replace(home, "~");
		}
		// Messages longer than 300 characters are cut to 300 plus "...", so at most 303 characters
		// remain.
		return cleaned.length() > MAX_MESSAGE_LENGTH ? cleaned.substring(0, MAX_MESSAGE_LENGTH) + "..." : cleaned;
	}

	/**
	 * Unlike updateEnabled, this writes no entry.
	 */
	public static void setEnabled(boolean enabled) {
		SecurityLog.enabled = enabled;
	}

	/**
	 * Setzt den Schalter; ein Wechsel wird selbst protokolliert.
	 */
	public static void updateEnabled(boolean newEnabled) {
		// append is called directly because log would skip the entry when switching on; setting
		// the same value writes nothing.
		if (enabled && !newEnabled) {
			append(Area.LOG, "Protokoll in den Einstellungen ausgeschaltet");
		} else if (!enabled && newEnabled) {
			append(Area.LOG, "Protokoll in den Einstellungen eingeschaltet");
		}
		enabled = newEnabled;
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static synchronized Path getLogPath() {
		if (logPath == null) {
			String override = System.getProperty("smartpedigree.securityLog");
			logPath = (override != null && !override.isBlank())
					? Path.of(override) : AppStorage.getDataDirectory().resolve(FILE_NAME);
		}
		return logPath;
	}

	/**
	 * Inhalt zum Anzeigen, leer bei fehlender Datei, bei Lesefehler dessen Meldung.
	 */
	public static synchronized String readLog() {
		try {
			Path path = getLogPath();
			// A missing file gives an empty string.
			return Files.exists(path) ? Files.readString(path, StandardCharsets.UTF_8) : "";
		} catch (IOException ex) {
			return ex.getMessage();
		}
	}

	/**
	 * Replaces the cached path, so later calls skip the property and data directory lookup.
	 */
	static synchronized void setLogPath(Path testPath) {
		logPath = testPath;
	}
}
