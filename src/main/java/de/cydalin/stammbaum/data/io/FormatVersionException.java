package de.cydalin.stammbaum.data.io;

import java.io.IOException;

/** Eine Datei nutzt ein Dateiformat, das neuer ist als das von dieser Programmversion lesbare. */
public class FormatVersionException extends IOException {
    private final int formatVersion;
    private final String writerVersion;

    public FormatVersionException(int formatVersion, String writerVersion) {
        // The message names 2, the newest format this code reads, as a literal.
        super("Dateiformat " + formatVersion + " (gespeichert mit " + writerVersion + ") ist neuer als 2");
        this.formatVersion = formatVersion;
        this.writerVersion = writerVersion;
    }

    public int getFormatVersion() { return formatVersion; }

    /**
     * A missing writer version is reported as an empty string, never null.
     */
    public String getWriterVersion() { return writerVersion == null ? "" : writerVersion; }
}
