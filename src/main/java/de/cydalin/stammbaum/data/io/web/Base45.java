/*
 * Converts bytes to and from Base45 text over a 45-character alphabet: each byte pair becomes
 * three characters with the least significant digit first, and a trailing single byte becomes two
 * characters. decode reverses this and rejects text whose length, characters or block values
 * encode cannot produce.
 */
package de.cydalin.stammbaum.data.io.web;

import java.io.ByteArrayOutputStream;

/**
 * Reine Java-Implementation von Base45 (QR-Alphanumeric).
 */
public final class Base45 {

    /**
     * A character's index is its digit value, so '0'..'9' are 0..9, 'A'..'Z' are 10..35, and the
     * nine symbols are 36..44.
     */
    private static final String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:";

    private Base45() {
        // Utility
    }

    /**
     * Kodiert Bytes in Base45.
     *
     * @param data Rohdaten
     * @return Base45-Text
     */
    public static String encode(final byte[] data) {
        final var sb = new StringBuilder(data.length * 3 / 2 + 2);
        for (int i = 0; i < data.length; i += 2) {
            if (i + 1 < data.length) {
                // The pair is read big-endian as a value from 0 to 65535; for bytes 0x41 0x42, x =
                // 16706, which gives digits 11, 11, 8 and so the text "BB8".
                int x = (data[i] & 0xFF) * 256 + (data[i + 1] & 0xFF);
                sb.append(ALPHABET.charAt(x % 45))
                        .append(ALPHABET.charAt((x / 45) % 45))
                        .append(ALPHABET.charAt(x / (45 * 45)));
            } else {
                // A lone last byte is at most 255, well below 45*45, so two digits are enough;
                // 0x41 (65) becomes "K1".
                int x = data[i] & 0xFF;
                sb.append(ALPHABET.charAt(x % 45))
                        .append(ALPHABET.charAt(x / 45));
            }
        }
        return sb.toString();
    }

    /**
     * Dekodiert Base45 in Bytes.
     *
     * @param text Base45-Text
     * @return Rohdaten
     */
    public static byte[] decode(final String text) {
        // A block is three characters for two bytes or two characters for one byte, so only
        // lengths 3k+1 are impossible; empty text decodes to an empty array.
        if (text.length() % 3 == 1) {
            // ein verbleibendes Zeichen ist nicht dekodierbar
            throw new IllegalArgumentException("Ungültige Base45-Länge");
        }
        final var out = new ByteArrayOutputStream(text.length() * 2 / 3 + 1);
        for (int i = 0; i < text.length(); i += 3) {
            int c0 = digitValue(text.charAt(i));
            int c1 = digitValue(text.charAt(i + 1));
            if (i + 2 < text.length()) {
                int x = c0 + c1 * 45 + digitValue(text.charAt(i + 2)) * 45 * 45;
                // Three digits can reach 44 + 44*45 + 44*2025 = 91124, so values above 16 bits are
                // refused instead of being cut down.
                if (x > 65535) {
                    throw new IllegalArgumentException("Ungültiger Base45-Block");
                }
                out.write(x >> 8);
                out.write(x & 0xFF);
            } else {
                int x = c0 + c1 * 45;
                // Two digits can reach 2024, but a two-character block may carry only one byte.
                if (x > 255) {
                    throw new IllegalArgumentException("Ungültiger Base45-Block");
                }
                out.write(x);
            }
        }
        return out.toByteArray();
    }

    private static int digitValue(final char c) {
        final int v = ALPHABET.indexOf(c);
        if (v < 0) {
            throw new IllegalArgumentException("Ungültiges Base45-Zeichen: " + c);
        }
        return v;
    }
}
