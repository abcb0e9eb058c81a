package de.cydalin.stammbaum.controller;

/**
 * Reduziert Datumsangaben auf Monat und Jahr.
 */
public class DateParser {

    /**
     * Wandelt eine Datumsangabe in das Format {@code MM/JJJJ} um; eine einzelne Angabe bleibt unverändert.
     *
     * @return das umgewandelte Datum oder einen leeren String, wenn die Angabe leer oder nicht lesbar ist
     */
    public static String parse(String midDate) {
        // Null input and input that is only whitespace give "" instead of throwing.
        if (null == midDate || midDate.trim().isEmpty()) {
            return "";
        }
        // "/", "-" and whitespace all become ".", so "3-5-1890" and "3/5/1890" are split the same
        // way into ["3", "5", "1890"].
        String[] dateParts = midDate.trim().replaceAll("[/\\-\\s]+", ".").split("\\.");
        try {
            if (dateParts.length < 3) {
                if (dateParts.length == 2) {
                    return formatMonthYear(dateParts[0], dateParts[1]);
                }
                // A single part is returned unchanged. For example, "1890" returns "1890", and
                // ".." splits into zero parts, so the original input is returned.
                return dateParts.length == 1 ? dateParts[0] : midDate;
            }
            // With three or more parts, the first one (the day) is ignored and extra parts are
            // dropped; "1.2.1890.x" gives "02/1890".
            return formatMonthYear(dateParts[1], dateParts[2]);
        } catch (Exception ex) {
            return "";
        }

    }

    private static String formatMonthYear(final String s1, final String s2) {
        int n1 = Integer.parseInt(s1);
        int n2 = Integer.parseInt(s2);
        // Whichever part is at most 12 and is not four characters long counts as the month.
        // "1890.5" gives "05/1890", and "5.1890" gives "05/1890" as well.
        if (n2 <= 12 && s2.length() != 4) {
            if (n1 <= 12 && s1.length() != 4) {
                return String.format("%02d/%s", n1, s2);
            }
            return String.format("%02d/%s", n2, s1);
        }
        // If neither part looks like a month, the first part is used as the month and the second
        // is kept as text; "13.1890" gives "13/1890".
        return String.format("%02d/%s", n1, s2);
    }
}
