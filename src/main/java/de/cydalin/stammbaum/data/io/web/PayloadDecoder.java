/*
 * Recovers QR payload bytes in two steps, meant to run in order. decrypt splits the body into a
 * 16-byte salt, a 12-byte nonce and the AES-GCM ciphertext with its tag. It derives a 256-bit key
 * from the fixed password and that salt with PBKDF2-HMAC-SHA256, then decrypts. inflate then
 * expands the raw Deflate result and stops at MAX_INFLATED_SIZE.
 */
package de.cydalin.stammbaum.data.io.web;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Entschlüsselt und entpackt das QR-Payload (AES-256-GCM mit PBKDF2-SHA256, danach raw-Deflate).
 */
public final class PayloadDecoder {

    private static final int SALT_LENGTH = 16;
    private static final int NONCE_LENGTH = 12;
    /**
     * Given in bits; divided by 8 it is the 16-byte tag that closes the ciphertext.
     */
    private static final int GCM_TAG_BITS = 128;
    private static final int PBKDF2_ITERATIONS = 100_000;
    private static final int KEY_BITS = 256;

    /**
     * Passwort für die Schlüsselableitung.
     */
    private static final String PASSWORD = "CHANGE_ME";

    /**
     * Obergrenze für entpackte Daten – schützt vor Decompress-Bombs.
     */
    static final int MAX_INFLATED_SIZE = 10 * 1024 * 1024;

    private PayloadDecoder() {
        // Utility
    }

    /**
     * Entschlüsselt ein QR-Payload (Salt, Nonce, Ciphertext).
     *
     * @throws GeneralSecurityException bei falschem Passwort/manipulierten Daten
     */
    public static byte[] decrypt(final byte[] body) throws GeneralSecurityException {
        // The smallest valid body is 16 + 12 + 16 = 44 bytes, which holds an empty plaintext;
        // anything shorter is refused before the costly key derivation.
        if (body.length < SALT_LENGTH + NONCE_LENGTH + GCM_TAG_BITS / 8) {
            throw new GeneralSecurityException("Daten zu kurz");
        }
        // The buffer reads in sequence, so the order salt, nonce, rest must match the writer's
        // layout.
        final var buffer = ByteBuffer.wrap(body);
        final byte[] salt = new byte[SALT_LENGTH];
        buffer.get(salt);
        final byte[] nonce = new byte[NONCE_LENGTH];
        buffer.get(nonce);
        final byte[] ciphertext = new byte[buffer.remaining()];
        buffer.get(ciphertext);

        // The key is derived again on every call from the payload's own salt, running 100,000
        // iterations each time.
        final var keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        final var keySpec = new PBEKeySpec(PASSWORD.toCharArray(), salt, PBKDF2_ITERATIONS, KEY_BITS);
        final var key = new SecretKeySpec(keyFactory.generateSecret(keySpec).getEncoded(), "AES");

        final var cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, nonce));
        // doFinal checks the GCM tag; a wrong password or any changed byte makes it throw a
        // GeneralSecurityException rather than return bytes.
        return cipher.doFinal(ciphertext);
    }

    /**
     * Entpackt die entschlüsselte Deflate-Nutzlast.
     *
     * @throws DataFormatException bei Stream- oder Größenverstößen
     */
    public static byte[] inflate(final byte[] deflated) throws DataFormatException {
        // true selects raw Deflate with no zlib header or checksum, matching how the payload was
        // packed.
        final var inflater = new Inflater(true);
        try {
            inflater.setInput(deflated);
            final var out = new ByteArrayOutputStream(deflated.length * 4);
            final byte[] buffer = new byte[8192];
            while (!inflater.finished()) {
                final int produced = inflater.inflate(buffer);
                // No output while the inflater wants input or a dictionary means the stream ended
                // before its final block; without this check the loop would never end.
                if (produced == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new DataFormatException("Daten unvollständig");
                }
                out.write(buffer, 0, produced);
                // The size is checked after each chunk, so at most one 8192-byte buffer past the
                // limit is held before it throws.
                if (out.size() > MAX_INFLATED_SIZE) {
                    throw new DataFormatException("Entpackte Daten zu groß");
                }
            }
            return out.toByteArray();
        } finally {
            // Frees the inflater's native memory, including when an exception leaves the loop.
            inflater.end();
        }
    }
}
