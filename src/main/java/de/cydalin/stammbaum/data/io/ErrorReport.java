/*
 * Bundles the app version, OS name, Java version, a stack trace with file paths masked and a
 * tracker JSON snapshot. Jackson writes this to a file and reads it back. The public constructor
 * gathers everything when it is created. The private no-argument constructor lets Jackson create
 * an instance on load and fills in only the environment fields.
 */
package de.cydalin.stammbaum.data.io;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.cydalin.stammbaum.controller.tracking.Tracker;
import de.cydalin.stammbaum.gui.fx.pane.stage.AboutWindow;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ErrorReport {

	/**
	 * A path starts at a drive letter (not preceded by a word character or dot) or a
	 * double-backslash network prefix. It can also start at a slash after a line start,
	 * whitespace, quote, bracket, '=' or ':' and followed by a non-slash, which skips "//" in
	 * URLs. It then runs to the line end, a quote, <, >, |, ?, *, or a space before "(". So
	 * "C:\data\tree.json (Zugriff verweigert)" matches only "C:\data\tree.json".
	 */
	private static final Pattern PATH_PATTERN = Pattern.compile(
			"(?:(?<![\\w.])[A-Za-z]:[\\\\/]"
					+ "|\\\\\\\\[^\\\\/\\s]+[\\\\/]"
					+ "|(?<=^|[\\s\"'(=\\[:])/(?=[^\\s/]))"
					+ "(?:(?! \\()[^\\r\\n\"'<>|?*])*",
			Pattern.MULTILINE);

	/**
	 * Anchored to the end, so only a final extension of 1 to 5 letters or digits is kept.
	 */
	private static final Pattern EXTENSION_PATTERN = Pattern.compile("\\.([A-Za-z0-9]{1,5})$");

	@JsonProperty("version")
	private final String version;
	@JsonProperty("os")
	private final String os;
	@JsonProperty("java")
	private final String java;
	@JsonProperty("stacktrace")
	private String stacktrace;
	@JsonProperty("tracker")
	private String tracker;

	@SuppressWarnings("unused")
	private ErrorReport()
	{
		this.version = AboutWindow.getAppVersion();
		this.os = System.getProperty("os.name");
		this.java = System.getProperty("java.version");
	}

	/**
	 * Tracker.toJson is the call that can throw the declared JsonProcessingException.
	 */
	public ErrorReport(final String stacktrace) throws JsonProcessingException
	{
		this.version = AboutWindow.getAppVersion();
		this.os = System.getProperty("os.name");
		this.java = System.getProperty("java.version");
		this.stacktrace = sanitizePaths(stacktrace);
		this.tracker = Tracker.toJson();
	}

	/**
	 * Ersetzt Dateipfade in Stacktraces durch Platzhalter wie "<Pfad>.json", um
	 * Nutzerdateinamen nicht in Fehlerberichten zu exportieren. Das Home-Verzeichnis
	 * wird zusätzlich durch "~" ersetzt.
	 *
	 * <p>Unterstützte Muster: Windows-Laufwerkspfade, UNC-Netzwerkpfade und POSIX-Pfade,
	 * die auf ein Leerzeichen, ein Anführungszeichen, eine Klammer, '=', ':' oder den
	 * Beginn einer Zeile folgen.</p>
	 */
	static String sanitizePaths(final String stacktrace)
	{
		if (stacktrace == null)
			return null;

		Matcher m = PATH_PATTERN.matcher(stacktrace);
		StringBuilder sb = new StringBuilder();

		while (m.find()) {
			// Nachfolgende Leerzeichen gehören nicht zum Pfad und bleiben erhalten.
			String path = m.group().stripTrailing();
			String trailingWs = m.group().substring(path.length());
			// Either separator kind is accepted. With none, -1 yields the whole path, e.g.
			// "C:\data\tree.json" gives "tree.json" and the replacement "<Pfad>.json".
			int lastSep = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
			String fileName = path.substring(lastSep + 1);
			Matcher extMatcher = EXTENSION_PATTERN.matcher(fileName);
			String replacement = "<Pfad>" +
					(extMatcher.find() ? "." + extMatcher.group(1) : "") +
					trailingWs;
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(sb);
		String result = sb.toString();
		// Runs after masking, so it also catches home paths the pattern did not match. A missing
		// or blank property is skipped.
		String homeDir = System.getProperty("user.home");
		if (homeDir != null && !homeDir.isBlank())
			result = result.replace(homeDir, "~");
		return result;
	}

	/**
	 * Writes pretty-printed JSON with a fresh ObjectMapper on each call.
	 */
	public static void save(File file, ErrorReport data) throws IOException {

		ObjectMapper mapper = new ObjectMapper();
		mapper.writerWithDefaultPrettyPrinter()
			.writeValue(file, data);
	}

	public static ErrorReport load(File file) throws IOException {

		ObjectMapper mapper = new ObjectMapper();

		return mapper.readValue(file, ErrorReport.class);
	}

	public String getVersion() {
		return this.version;
	}

	public String getOs() {
		return this.os;
	}

	public String getJava() {
		return this.java;
	}

	public String getStacktrace() {
		return this.stacktrace;
	}

	public String getTracker() {
		return this.tracker;
	}
}
