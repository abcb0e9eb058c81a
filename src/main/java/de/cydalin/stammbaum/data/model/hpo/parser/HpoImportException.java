package de.cydalin.stammbaum.data.model.hpo.parser;

import java.io.Serial;

/**
 * A catalogue file could not be imported. Carries an i18n key and its arguments so the user sees
 * a translated reason ({@code I18n.translate(getKey(), getArgs())}).
 */
public class HpoImportException extends Exception {

    @Serial
    private static final long serialVersionUID = 1L;

    private final String key;
    private final transient Object[] args;

    public HpoImportException(String key, Object... args) {
        super(key);
        this.key = key;
        // The array is copied, so later changes by the caller do not alter the message; a null
        // array becomes empty.
        this.args = args == null ? new Object[0] : args.clone();
    }

    public HpoImportException(String key, Throwable cause, Object... args) {
        super(key, cause);
        this.key = key;
        this.args = args == null ? new Object[0] : args.clone();
    }

    public String getKey() {
        return key;
    }

    public Object[] getArgs() {
        return args.clone();
    }

    @Override
    public String getMessage() {
        // Example: key "x" with arguments 3 and "a" gives "x [3, a]"; without arguments it is just
        // the key.
        return key + (args.length == 0 ? "" : " " + java.util.Arrays.toString(args));
    }
}
