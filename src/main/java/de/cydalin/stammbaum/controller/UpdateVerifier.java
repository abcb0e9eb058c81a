package de.cydalin.stammbaum.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Prüft ein heruntergeladenes Update-Paket (ZIP), bevor es entpackt oder gestartet wird.
 * <p>
 * Ein Paket enthält (optional unter einem gemeinsamen Wurzelordner, wie ihn {@link UpdateService}
 * beim Entpacken überspringt):
 * <ul>
 *   <li>{@value #MANIFEST_NAME}: JSON {@code {"platform": "linux", "version": "1.4.0",
 *       "files": {"runtime/bin/java": "<sha-256 hex>", ...}}} mit der Prüfsumme jeder Datei des Pakets;</li>
 *   <li>{@value #SIGNATURE_NAME}: die Ed25519-Signatur der Manifest-Bytes, Base64-kodiert.</li>
 * </ul>
 * Vertraut wird nur dem öffentlichen Schlüssel des Herstellers, der als Ressource
 * {@value #TRUSTED_KEY_RESOURCE} (X.509/SubjectPublicKeyInfo, PEM oder Base64) mit dem Programm
 * ausgeliefert wird. Fehlt er, wird jedes Paket abgewiesen. Ebenso abgewiesen werden Pakete mit
 * ungültiger Signatur, mit Dateien, die das Manifest nicht nennt oder deren Prüfsumme abweicht,
 * mit fehlenden Dateien, doppelten Einträgen oder Pfaden, die aus dem Zielordner herausführen.
 */
public final class UpdateVerifier {

    static final String MANIFEST_NAME = "update-manifest.json";
    static final String SIGNATURE_NAME = "update-manifest.sig";
    static final String TRUSTED_KEY_RESOURCE = "/security/update-signing-key.pub";

    private UpdateVerifier() {
    }

    /** Plattform und Version aus einem geprüften Manifest. */
    public record Manifest(String platform, String version) {
    }

    /** Das Paket ist nicht vertrauenswürdig. */
    public static class VerificationException extends Exception {
        public VerificationException(String message) {
            super(message);
        }
    }

    /**
     * Prüft das Paket gegen den ausgelieferten Herstellerschlüssel.
     *
     * @return Plattform und Version aus dem signierten Manifest
     */
    public static Manifest verify(Path zip) throws IOException, GeneralSecurityException, VerificationException {
        return verify(zip, trustedKey());
    }

    /** Prüft das Paket gegen den angegebenen öffentlichen Schlüssel. */
    static Manifest verify(Path zip, PublicKey trustedKey) throws IOException, GeneralSecurityException, VerificationException {
        // The keys are names after normalize, which means the path below the first folder.
        Map<String, byte[]> digests = new HashMap<>();
        byte[] manifestBytes = null;
        byte[] signatureBytes = null;

        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        // Read exactly the way UpdateService extracts (local headers through ZipInputStream), so
        // the checked bytes are the installed bytes.
        try (ZipInputStream in = new ZipInputStream(java.nio.file.Files.newInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // normalize throws for an unsafe name, and that rejects the whole package at the
                // first bad entry.
                String name = normalize(entry.getName());
                // An empty name is the root folder itself, or a name that ended at its first
                // slash.
                if (name.isEmpty() || entry.isDirectory()) {
                    continue;
                }
                // Manifest and signature are matched after stripping the first folder. They are
                // never hashed or put into digests, so the manifest does not list them.
                if (name.equals(MANIFEST_NAME) || name.equals(SIGNATURE_NAME)) {
                    byte[] content = in.readAllBytes();
                    if (name.equals(MANIFEST_NAME)) {
                        if (manifestBytes != null) throw new VerificationException(I18n.translate("msg.update.verify.manifest_twice"));
                        manifestBytes = content;
                    } else {
                        if (signatureBytes != null) throw new VerificationException(I18n.translate("msg.update.verify.signature_twice"));
                        signatureBytes = content;
                    }
                    continue;
                }
                sha.reset();
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    sha.update(buffer, 0, read);
                }
                // Duplicates are judged by the stripped name, so "a/x" and "b/x" under different
                // first folders collide and are rejected.
                if (digests.put(name, sha.digest()) != null) {
                    throw new VerificationException(I18n.translate("msg.update.verify.duplicate_entry", name));
                }
            }
        }
        if (manifestBytes == null) throw new VerificationException(I18n.translate("msg.update.verify.no_manifest"));
        if (signatureBytes == null) throw new VerificationException(I18n.translate("msg.update.verify.not_signed"));

        // The signature is checked before the JSON is parsed, so the parser only ever sees signed
        // bytes.
        Signature verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(trustedKey);
        verifier.update(manifestBytes);
        byte[] signature;
        try {
            // The MIME decoder skips line breaks and characters outside the Base64 alphabet. trim
            // removes surrounding whitespace.
            signature = Base64.getMimeDecoder().decode(new String(signatureBytes, StandardCharsets.US_ASCII).trim());
        } catch (IllegalArgumentException e) {
            throw new VerificationException(I18n.translate("msg.update.verify.signature_unreadable"));
        }
        if (!verifier.verify(signature)) {
            throw new VerificationException(I18n.translate("msg.update.verify.signature_invalid"));
        }

        JsonNode root;
        try {
            root = new ObjectMapper().readTree(manifestBytes);
        } catch (IOException e) {
            throw new VerificationException(I18n.translate("msg.update.verify.manifest_unreadable", e.getMessage()));
        }
        String platform = text(root, "platform");
        String version = text(root, "version");
        JsonNode files = root.get("files");
        if (files == null || !files.isObject()) throw new VerificationException(I18n.translate("msg.update.verify.no_file_list"));

        Set<String> listed = new HashSet<>();
        for (Map.Entry<String, JsonNode> file : files.properties()) {
            // Manifest keys go through checkSafe but not through root stripping. They are
            // therefore relative to the root folder.
            String name = checkSafe(file.getKey().replace('\\', '/'), file.getKey());
            listed.add(name);
            byte[] actual = digests.get(name);
            if (actual == null) throw new VerificationException(I18n.translate("msg.update.verify.file_missing", name));
            byte[] expected;
            try {
                // parseHex accepts upper and lower case. An odd length or a non-hex character
                // throws IllegalArgumentException.
                expected = HexFormat.of().parseHex(file.getValue().asText().trim());
            } catch (IllegalArgumentException e) {
                throw new VerificationException(I18n.translate("msg.update.verify.bad_checksum", name));
            }
            // Digests of different lengths compare as unequal rather than throwing.
            if (!MessageDigest.isEqual(expected, actual)) {
                throw new VerificationException(I18n.translate("msg.update.verify.checksum_mismatch", name));
            }
        }
        // Together with the loop above, this makes the listed names and the packed names the same
        // set in both directions.
        for (String name : digests.keySet()) {
            if (!listed.contains(name)) throw new VerificationException(I18n.translate("msg.update.verify.file_not_listed", name));
        }
        // This runs last, once the local-header contents match the signed manifest.
        checkCentralDirectory(zip, digests.keySet());
        return new Manifest(platform, version);
    }

    /**
     * The central directory must name the same files as the local headers; a package whose two
     * views differ could show the check other bytes than another unzip tool installs.
     */
    private static void checkCentralDirectory(Path zip, Set<String> checked) throws IOException, VerificationException {
        Set<String> central = new HashSet<>();
        try (ZipFile zipFile = new ZipFile(zip.toFile())) {
            for (ZipEntry entry : Collections.list(zipFile.entries())) {
                String name = normalize(entry.getName());
                // These are the same exclusions as in the reading loop, so the two sets are
                // comparable.
                if (!name.isEmpty() && !entry.isDirectory() && !name.equals(MANIFEST_NAME) && !name.equals(SIGNATURE_NAME)) {
                    central.add(name);
                }
            }
        }
        if (!central.equals(checked)) {
            throw new VerificationException(I18n.translate("msg.update.verify.directory_mismatch"));
        }
    }

    private static String text(JsonNode root, String field) throws VerificationException {
        JsonNode node = root.get(field);
        // A blank value is rejected, and the returned value is trimmed.
        if (node == null || !node.isTextual() || node.asText().isBlank()) {
            throw new VerificationException(I18n.translate("msg.update.verify.field_missing", field));
        }
        return node.asText().trim();
    }

    /**
     * Strips the root folder the same way UpdateService does and rejects names that would leave
     * the target folder.
     */
    private static String normalize(String entryName) throws VerificationException {
        String name = entryName.replace('\\', '/');
        // Only the part up to the first slash is removed: "pkg/runtime/bin/java" becomes
        // "runtime/bin/java", while "file.txt" stays as it is.
        if (name.contains("/")) name = name.substring(name.indexOf('/') + 1);
        return checkSafe(name, entryName);
    }

    /** Rejects a relative name that would leave the target folder. */
    private static String checkSafe(String name, String entryName) throws VerificationException {
        // A ".." segment anywhere is rejected. A "." segment is let through.
        for (String part : name.split("/")) {
            if (part.equals("..")) throw new VerificationException(I18n.translate("msg.update.verify.unsafe_path", entryName));
        }
        // A leading slash or a drive prefix such as "C:" is rejected. For entries, the leading
        // slash has already been cut by normalize, but manifest keys still reach this check.
        if (name.startsWith("/") || name.matches("^[A-Za-z]:.*")) {
            throw new VerificationException(I18n.translate("msg.update.verify.unsafe_path", entryName));
        }
        return name;
    }

    /** Der mit dem Programm ausgelieferte öffentliche Schlüssel des Herstellers. */
    static PublicKey trustedKey() throws IOException, GeneralSecurityException, VerificationException {
        try (InputStream in = UpdateVerifier.class.getResourceAsStream(TRUSTED_KEY_RESOURCE)) {
            if (in == null) {
                throw new VerificationException(I18n.translate("msg.update.verify.no_trusted_key"));
            }
            return readPublicKey(new String(in.readAllBytes(), StandardCharsets.US_ASCII));
        }
    }

    /** Liest einen Ed25519-Schlüssel aus PEM oder reinem Base64 (X.509). */
    static PublicKey readPublicKey(String text) throws GeneralSecurityException {
        // This removes PEM lines such as "-----BEGIN PUBLIC KEY-----" and all whitespace. Pure
        // Base64 input passes through unchanged apart from the whitespace.
        String base64 = text.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        // Malformed Base64 surfaces here as IllegalArgumentException from the decoder.
        byte[] der = Base64.getDecoder().decode(base64);
        return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(der));
    }

    /** Die Plattform dieses Programms, so wie sie im Manifest steht: windows, mac oder linux. */
    public static String currentPlatform() {
        // Same rule as UpdateService.fetchLatestInfo: Windows is the fallback.
        String os = System.getProperty("os.name").toLowerCase();
        // "mac" is checked first. Any name not matched by either test is reported as windows.
        if (os.contains("mac")) return "mac";
        if (os.contains("nix") || os.contains("nux") || os.contains("aix")) return "linux";
        return "windows";
    }
}
