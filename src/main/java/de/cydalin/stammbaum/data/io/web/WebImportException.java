package de.cydalin.stammbaum.data.io.web;

import de.cydalin.stammbaum.controller.I18n;

import java.util.List;

/**
 * Ein fehlgeschlagener Web-Import. Beschreibt mit {@link #getCode()} die Ursache, damit die Meldung
 * übersetzt angezeigt werden kann.
 */
public class WebImportException extends Exception {

    /**
     * Ursache des fehlgeschlagenen Imports.
     */
    public enum Code {
        /** Keine Daten gefunden. */
        NO_DATA,
        /** Nicht alle Codes sind vorhanden. */
        MISSING_CODES,
        /** Exporte gehören zu verschiedenen Exporten. */
        MIXED_EXPORTS,
        /** Entschlüsselung fehlgeschlagen. */
        DECRYPT_FAILED,
        /** Ein Dateityp wird nicht unterstützt. */
        UNSUPPORTED_FILE
    }

    /**
     * The cause of the failure; it selects the translated text in describe().
     */
    private final Code code;
    /** Codes, die nicht gefunden wurden (nur bei {@link Code#MISSING_CODES}). */
    private final List<Integer> missingCodes;
    /** Gesamtzahl der Codes (nur bei {@link Code#MISSING_CODES}). */
    private final int total;

    /**
     * For causes without a code list: empty list and total 0, so the message is only the code
     * name.
     */
    public WebImportException(final Code code) {
        this(code, List.of(), 0, null);
    }

    /**
     * Like the single-argument form, but keeps the underlying exception, for example a crypto or
     * format error.
     */
    public WebImportException(final Code code, final Throwable cause) {
        this(code, List.of(), 0, cause);
    }

    /**
     * The list is copied, so later changes to the caller's list do not alter the message or
     * getMissingCodes().
     */
    public WebImportException(final List<Integer> missingCodes, final int total) {
        this(Code.MISSING_CODES, List.copyOf(missingCodes), total, null);
    }

    private WebImportException(final Code code, final List<Integer> missingCodes, final int total, final Throwable cause) {
        // The message names the code and, only when codes are missing, appends the list and the
        // total, e.g. "MISSING_CODES [2, 4] von 5".
        super(code + (missingCodes.isEmpty() ? "" : " " + missingCodes + " von " + total), cause);
        this.code = code;
        this.missingCodes = missingCodes;
        this.total = total;
    }

    public Code getCode() {
        return code;
    }

    public List<Integer> getMissingCodes() {
        return missingCodes;
    }

    public int getTotal() {
        return total;
    }

    /**
     * Übersetzte Meldung für den Anwender (passend zur Ursache).
     */
    public String describe() {
        // The switch has no default branch, so adding a Code constant fails to compile until it
        // gets a text here.
        return switch (code) {
            case NO_DATA -> I18n.translate("msg.error.web_import.no_data");
            // The missing codes are joined as "2, 4" and passed together with the total as format
            // arguments.
            case MISSING_CODES -> I18n.translate("format.web_import.missing_codes",
                    String.join(", ", missingCodes.stream().map(String::valueOf).toList()), total);
            case MIXED_EXPORTS -> I18n.translate("msg.error.web_import.mixed_exports");
            case DECRYPT_FAILED -> I18n.translate("msg.error.web_import.decrypt_failed");
            case UNSUPPORTED_FILE -> I18n.translate("msg.error.web_import.unsupported_file");
        };
    }
}
