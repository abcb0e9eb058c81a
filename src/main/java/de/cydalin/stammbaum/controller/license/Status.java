package de.cydalin.stammbaum.controller.license;

/**
 * All possible states of a license on the server or on the client side.
 * Each value carries a human-readable German message that is shown to the user.
 */
public enum Status {

    /**
     * The constant names must equal the status strings received, since fromName compares with
     * name(). Renaming a constant makes that status arrive as UNKNOWN.
     */
    ERROR("Bitte an die Herausgeber des Programms wenden"),
    INVALID_SIGNATURE("Signatur fehlerhaft"),
    ALREADY_ACTIVATED("Lizenzschlüssel wurde schon aktiviert"),
    INVALID("unbekannter/ungültiger Lizenzschlüssel"),
    VALID("Lizenzschlüssel ist gültig"),
    BLOCKED("Hardware-Id stimmt nicht mit hinterlegter Hardware-Id überein. " +
            "Kann über den Support zurückgesetzt werden wenn sich Ihre Hardware verändert haben sollte"),
    EXPIRED("Lizenzschlüssel abgelaufen"),
    REPLAY_DETECTED("Betrug erkannt"),
    MAX_SEATS("Maximale Anzahl an freien Plätzen erreicht. Aktuell kein freier Platz verfügbar"),
    SERVER_OFFLINE("Server nicht erreichbar"),
    INTERNET_LOSS("Ihr System hat keinen Zugriff ins Internet. Bitte prüfen Sie ihre Internetverbidnung"),
    UNSUPPORTED("Diese Programmversion wird nicht mehr unterstützt. Bitte installieren Sie die aktuelle Version."),
    /**
     * UNKNOWN is the fallback for fromName and must stay.
     */
    UNKNOWN("Unbekannte Antwort des Lizenzservers. Bitte aktualisieren Sie das Programm oder wenden Sie sich an den Support.");

    private final String message;

    Status(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns the enum value whose name matches {@code name} (case-sensitive).
     * Returns {@link #UNKNOWN} if no constant matches or {@code name} is {@code null}.
     *
     * @param name the enum constant name as sent by the server
     * @return the matching {@code Status}, or {@link #UNKNOWN} as fallback
     */
    public static Status fromName(String name) {
        for (Status s : Status.values()) {
            // name().equals(null) is false, so a null name falls through to UNKNOWN.
            if (s.name().equals(name)) return s;
        }
        return UNKNOWN;
    }
}
