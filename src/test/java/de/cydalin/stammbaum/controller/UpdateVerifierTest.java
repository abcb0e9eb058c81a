/*
 * Checks UpdateVerifier.verify against zip packages built by pack. A package signed with the
 * vendor key yields its manifest's platform and version. A foreign signature, a changed file, an
 * unlisted file or a missing signature each end in VerificationException. pack hashes the files it
 * is given as listed, but writes the files it is given as content. This lets a test make the
 * signed list and the actual entries disagree.
 */
package de.cydalin.stammbaum.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateVerifierTest {

    /**
     * The two key pairs are made once per class. verify is always given the vendor's public key,
     * and the stranger's private key signs the foreign package.
     */
    static KeyPair vendor;
    static KeyPair stranger;
    @TempDir
    Path dir;

    @BeforeAll
    static void keys() throws Exception {
        vendor = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        stranger = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
    }

    private static final Map<String, byte[]> FILES = Map.of(
            "runtime/bin/java", "jvm".getBytes(StandardCharsets.UTF_8),
            "updater/updater.jar", "jar".getBytes(StandardCharsets.UTF_8));

    /** Builds a package under a root folder; extra entries are added unlisted. */
    private Path pack(String name, PrivateKey signer, Map<String, byte[]> listed, Map<String, byte[]> content) throws Exception {
        // The files object is built from the listed map only: each path maps to the hex SHA-256 of
        // its bytes, joined by commas.
        StringBuilder files = new StringBuilder();
        for (var e : listed.entrySet()) {
            if (!files.isEmpty()) files.append(',');
            files.append('"').append(e.getKey()).append("\":\"")
                    .append(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(e.getValue()))).append('"');
        }
        // Platform and version are fixed, which is why the first test expects "linux" and "9.1.0".
        byte[] manifest = ("{\"platform\":\"linux\",\"version\":\"9.1.0\",\"files\":{" + files + "}}").getBytes(StandardCharsets.UTF_8);
        Signature s = Signature.getInstance("Ed25519");
        s.initSign(signer);
        s.update(manifest);
        // The content entries come first, in their map's order, followed by the manifest and the
        // signature. A content key with the manifest's or the signature's name would be
        // overwritten here.
        Map<String, byte[]> entries = new LinkedHashMap<>(content);
        entries.put("update-manifest.json", manifest);
        entries.put("update-manifest.sig", Base64.getEncoder().encode(s.sign()));
        // The package is written into the JUnit temporary folder of the current test.
        Path zip = dir.resolve(name);
        try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream z = new ZipOutputStream(out)) {
            for (var e : entries.entrySet()) {
                z.putNextEntry(new ZipEntry("SMART-Pedigree/" + e.getKey()));
                z.write(e.getValue());
                // Each entry is closed before the next one begins.
                z.closeEntry();
            }
        }
        return zip;
    }

    @Test
    void signedPackageGivesManifest() throws Exception {
        UpdateVerifier.Manifest m = UpdateVerifier.verify(pack("ok.zip", vendor.getPrivate(), FILES, FILES), vendor.getPublic());
        assertEquals("linux", m.platform());
        assertEquals("9.1.0", m.version());
    }

    @Test
    void packagesThatCannotBeVerifiedAreRefused() throws Exception {
        // signed by someone else
        Path foreign = pack("foreign.zip", stranger.getPrivate(), FILES, FILES);
        assertThrows(UpdateVerifier.VerificationException.class, () -> UpdateVerifier.verify(foreign, vendor.getPublic()));
        // a file changed after signing
        Map<String, byte[]> tampered = new LinkedHashMap<>(FILES);
        // The listing still holds the original hash, and only the bytes written for one file
        // differ. So the signed manifest is valid but no longer matches that entry.
        tampered.put("runtime/bin/java", "evil".getBytes(StandardCharsets.UTF_8));
        Path changed = pack("changed.zip", vendor.getPrivate(), FILES, tampered);
        assertThrows(UpdateVerifier.VerificationException.class, () -> UpdateVerifier.verify(changed, vendor.getPublic()));
        // a file the manifest does not list
        Map<String, byte[]> extra = new LinkedHashMap<>(FILES);
        // This entry is written into the zip, but the manifest does not name it.
        extra.put("runtime/lib/extra.so", new byte[]{1});
        Path unlisted = pack("extra.zip", vendor.getPrivate(), FILES, extra);
        assertThrows(UpdateVerifier.VerificationException.class, () -> UpdateVerifier.verify(unlisted, vendor.getPublic()));
        // no signature at all
        Path unsigned = dir.resolve("unsigned.zip");
        // This package holds a single one-byte file and no manifest or signature entry.
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(unsigned))) {
            z.putNextEntry(new ZipEntry("SMART-Pedigree/runtime/bin/java"));
            z.write(1);
            z.closeEntry();
        }
        assertThrows(UpdateVerifier.VerificationException.class, () -> UpdateVerifier.verify(unsigned, vendor.getPublic()));
    }
}
