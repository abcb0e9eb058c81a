package de.cydalin.stammbaum.controller;

import com.sun.jna.platform.win32.Crypt32Util;

import de.cydalin.stammbaum.data.io.AppStorage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Verschlüsselt Geheimnisse für die lokale Speicherung.
 * <p>
 * Format des gespeicherten Werts: Prefix + Base64. Unter Windows wird das Windows Data Protection API (DPAPI/CryptoAPI)
 * mit Gültigkeit für den aktuellen Windows-Benutzer verwendet (JNA {@code Crypt32Util}). Ist DPAPI nicht verfügbar oder
 * läuft die Anwendung auf einem anderen System, wird eine lokale Schlüsseldatei ({@code secret.key} im
 * App-Datenverzeichnis) mit AES/GCM benutzt. Werte ohne Prefix (altes Format mit festem Passwort) können weiterhin
 * gelesen werden.
 */
public class SecretCipher {

    /** Prefix für DPAPI-gebundene Werte. */
    static final String dpapiPrefix = "dpapi:";
    /** Prefix für AES/GCM-Werte mit lokaler Schlüsseldatei. */
    static final String aesgcmPrefix = "aesgcm:";

    /**
     * The key file lives in the app data directory from AppStorage.getDataDirectory(), so every AES/GCM value
     * depends on that one file; deleting or replacing it leaves earlier "aesgcm:" values
     * unreadable.
     */
    private static final String keyFileName = "secret.key";
    /**
     * 12 bytes is the IV length written in front of every ciphertext; aesGcmDecrypt reads exactly
     * this many bytes back, so both sides must keep the same value.
     */
    private static final int gcmIvLength = 12;
    /**
     * A 128-bit tag makes each stored ciphertext 16 bytes longer than the plaintext, not counting
     * the IV.
     */
    private static final int gcmTagBits = 128;
    /** Altes festes Passwort für Werte im alten Format. */
    private static final String legacyPassword = "CHANGE_ME_16BYTE";

    private SecretCipher() {
    }

    /**
     * Verschlüsselt einen Klartext zum Speichern.
     *
     * @return den verschlüsselten Wert mit Prefix, oder einen leeren String, wenn die Verschlüsselung fehlschlug —
     * es wird dann nie Klartext gespeichert.
     */
    public static String encrypt(String plaintext) {
        // An empty input gives "" here, and "" is also what a failed encryption returns, so
        // callers cannot tell the two cases apart.
        if (plaintext == null || plaintext.isEmpty()) {
            return "";
        }
        final byte[] data = plaintext.getBytes(StandardCharsets.UTF_8);
        if (isWindows()) {
            try {
                // DPAPI output can only be decrypted by the same Windows user; the prefix lets
                // decrypt choose the matching path without attempting any other.
                return dpapiPrefix + Base64.getEncoder().encodeToString(Crypt32Util.cryptProtectData(data));
            } catch (@SuppressWarnings("java:S1181") RuntimeException | LinkageError dpapiFailure) {
                // DPAPI nicht verfügbar -> Fallback auf lokale Schlüsseldatei
                System.err.println("DPAPI nicht verfügbar, Schlüsseldatei wird verwendet: "
                        + dpapiFailure.getMessage());
            }
        }
        try {
            // This line is reached on non-Windows systems and after a DPAPI failure, so one
            // installation may hold values in both formats.
            return aesgcmPrefix + aesGcmEncrypt(data, loadOrCreateKey(true));
        } catch (GeneralSecurityException | IOException failure) {
            System.err.println("Fehler beim Verschlüsseln: " + failure.getMessage());
            return "";
        }
    }

    /**
     * Entschlüsselt einen gespeicherten Wert.
     *
     * @return den Klartext. Leerer String, wenn der Wert nicht (mehr) lesbar ist (z. B. defekter Wert).
     */
    public static String decrypt(String stored) {
        if (stored == null || stored.isEmpty()) {
            return "";
        }
        try {
            // The prefixes are checked first; any value without a known prefix is treated as the
            // legacy format.
            if (stored.startsWith(dpapiPrefix)) {
                return new String(Crypt32Util.cryptUnprotectData(
                        Base64.getDecoder().decode(stored.substring(dpapiPrefix.length()))), StandardCharsets.UTF_8);
            }
            if (stored.startsWith(aesgcmPrefix)) {
                // Decrypting never creates a key, so a missing or damaged key file cannot
                // overwrite a key that other stored values still need.
                final byte[] key = loadOrCreateKey(false);
                return key == null ? "" : aesGcmDecrypt(stored.substring(aesgcmPrefix.length()), key);
            }
            // kein Prefix -> alter Wert mit dem festen Passwort
            return legacyDecrypt(stored);
        } catch (@SuppressWarnings("java:S1181") Exception | LinkageError ignored) {
            return "";
        }
    }

    /** {@code true}, wenn der gespeicherte Wert kein Prefix trägt (altes Format) und neu verschlüsselt werden sollte. */
    public static boolean isPlainText(String value) {
        // This matches exactly the values that decrypt sends to legacyDecrypt; an empty value
        // counts as nothing to re-encrypt.
        return value != null && !value.isEmpty() && !value.startsWith(dpapiPrefix) && !value.startsWith(aesgcmPrefix);
    }

    /** Verschlüsselt mit AES/GCM (zufälliger 12-Byte-IV, angehängt vor dem Ciphertext, Base64-kodiert). */
    static String aesGcmEncrypt(byte[] data, byte[] key) throws GeneralSecurityException {
        final byte[] iv = new byte[gcmIvLength];
        // A fresh random IV on every call is required by GCM; encrypting the same text twice with
        // one key therefore gives different output.
        new SecureRandom().nextBytes(iv);
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(gcmTagBits, iv));
        final byte[] cipherText = cipher.doFinal(data);
        // Layout is IV followed by ciphertext and tag. Example: 5 plaintext bytes give 12 + 5 + 16
        // = 33 bytes, which is 44 Base64 characters.
        final byte[] result = ByteBuffer.allocate(iv.length + cipherText.length)
                .put(iv).put(cipherText).array();
        return Base64.getEncoder().encodeToString(result);
    }

    /** Gegenstück zu {@link #aesGcmEncrypt(byte[], byte[])}. Wirft bei falschem Schlüssel/manipuliertem Wert. */
    static String aesGcmDecrypt(String base64, byte[] key) throws GeneralSecurityException {
        final byte[] combined = Base64.getDecoder().decode(base64);
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(gcmTagBits, combined, 0, gcmIvLength));
        // The doFinal call checks the tag; if the key is wrong or the bytes were changed, it
        // throws AEADBadTagException and returns no text.
        return new String(cipher.doFinal(combined, gcmIvLength, combined.length - gcmIvLength), StandardCharsets.UTF_8);
    }

    /** Liest Werte, die noch mit dem alten festen Passwort verschlüsselt wurden. */
    static String legacyDecrypt(String base64) throws GeneralSecurityException {
        // The plain name "AES" uses the provider's default mode and padding; the same name is
        // needed here so that values written by legacyEncrypt can be read back.
        final Cipher legacyCipher = Cipher.getInstance("AES");
        legacyCipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(legacyPassword.getBytes(StandardCharsets.UTF_8), "AES"));
        return new String(legacyCipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    /** Verschlüsselt mit dem alten festen Passwort. */
    static String legacyEncrypt(String plaintext) throws GeneralSecurityException {
        final Cipher legacyCipher = Cipher.getInstance("AES");
        legacyCipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(legacyPassword.getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.getEncoder().encodeToString(
                legacyCipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Liest den lokalen 256-Bit-Schlüssel aus dem App-Datenverzeichnis oder erzeugt ihn bei Bedarf.
     *
     * @param createIfMissing {@code true} beim Verschlüsseln (Schlüssel bei Bedarf anlegen), {@code false} beim Entschlüsseln
     * @return den Schlüssel oder {@code null}, wenn beim Entschlüsseln kein gültiger Schlüssel vorhanden ist
     */
    private static byte[] loadOrCreateKey(boolean createIfMissing) throws IOException {
        final Path keyFile = AppStorage.getDataDirectory().resolve(keyFileName);
        if (Files.exists(keyFile)) {
            // strip() removes a trailing newline in case the file was edited by hand; text that is
            // not valid Base64 throws IllegalArgumentException, and decrypt catches that.
            final byte[] key = Base64.getDecoder().decode(Files.readString(keyFile, StandardCharsets.US_ASCII).strip());
            // 32 bytes is an AES-256 key; any other length counts as damaged.
            if (key.length == 32) {
                return key;
            }
            if (!createIfMissing) {
                // Returning null here means decrypt yields "" for every "aesgcm:" value.
                return null; // defekter Schlüssel beim Entschlüsseln -> keine Neuerzeugung
            }
            // defekter Schlüssel beim Verschlüsseln -> neu erzeugen
        } else if (!createIfMissing) {
            return null;
        }
        final byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        // Encrypting replaces a damaged key, so values written with the old key can no longer be
        // decrypted.
        Files.createDirectories(keyFile.getParent());
        final Path temp = keyFile.resolveSibling(keyFileName + ".tmp");
        // The key is written to a temporary file first so that a crash partway through never
        // leaves a truncated secret.key.
        Files.writeString(temp, Base64.getEncoder().encodeToString(key), StandardCharsets.US_ASCII);
        try {
            // Permissions are restricted before the move, so the final file never exists with
            // wider access rights.
            Files.setPosixFilePermissions(temp, PosixFilePermissions.fromString("rw-------"));
        } catch (UnsupportedOperationException ignored) {
            // Dateisystem ohne POSIX-Rechte (z. B. Windows)
        }
        // The file is replaced atomically, so readers see either the old key or the new key and
        // never a mixture.
        Files.move(temp, keyFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return key;
    }

    private static boolean isWindows() {
        // This is a substring check on the lowercase OS name; "Windows 11" contains "win".
        return System.getProperty("os.name").toLowerCase().contains("win");
    }
}
