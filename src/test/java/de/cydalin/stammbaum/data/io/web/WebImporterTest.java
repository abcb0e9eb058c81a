package de.cydalin.stammbaum.data.io.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import boofcv.alg.fiducial.qrcode.QrCodeEncoder;
import boofcv.alg.fiducial.qrcode.QrCodeGeneratorImage;
import boofcv.struct.image.GrayU8;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.List;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 22: web questionnaire results from a JSON export, QR-code images and printed PDFs. */
class WebImporterTest {

    /**
     * Numbers come both as text (birthDate, ageAtDiagnosis) and as plain numbers (deathAge,
     * BirthWeeks); the import must take both without a failure. Anna names Berta as parent only by
     * id.
     */
    private static final String EXPORT = """
            {"persons": [
              {"id": "a", "name": "Anna", "sex": "F", "birthDate": "1980", "poi": true, "parentIds": ["b"],
               "diseases": [{"termKey": "C50", "ageAtDiagnosis": "41"}]},
              {"id": "b", "name": "Berta", "sex": "F", "isDeceased": true, "deathAge": 70}
            ],
             "birthData": {"BirthWeeks": 39, "BirthWeight": 3400.0}}
            """;

    @TempDir
    Path dir;

    @Test
    void jsonExportBecomesOneEntry() throws Exception {
        Path json = dir.resolve("familie.json");
        Files.writeString(json, EXPORT);
        WebImporter.ImportResult result = WebImporter.importFiles(List.of(json));
        assertEquals(List.of(), result.getFailures());
        WebImporter.ImportEntry entry = result.getEntries().getFirst();
        // The tab name is the file name without its extension.
        assertEquals("familie", entry.getTabName());
        assertEquals(List.of("Anna", "Berta"), entry.getPersons().stream().map(Person::getName).toList());
        // Parent links stay ids here; they are not resolved to persons.
        assertEquals(List.of("b"), entry.getPersons().getFirst().getParentIds());
        assertEquals(39, entry.getBirthData().getBirthWeeks().orElseThrow());
    }

    @Test
    void qrCodesSplitOverTwoImagesAreJoined() throws Exception {
        String base45 = Base45.encode(pack(EXPORT));
        // Base45 turns 2 bytes into 3 characters, so a cut inside a block breaks decoding. For
        // example, 301 characters give 301 / 6 x 3 = 150, a multiple of 3.
        int half = base45.length() / 6 * 3; // a Base45 part must end on a 3-character block
        // Both parts share the tag EXP7 and say part 1 of 2 and part 2 of 2; the payload is split
        // only at the text level.
        Path first = writeQrImage("seite1.png", "SPQ1:EXP7:1:2:" + base45.substring(0, half));
        Path second = writeQrImage("seite2.png", "SPQ1:EXP7:2:2:" + base45.substring(half));

        WebImporter.ImportResult complete = WebImporter.importFiles(List.of(first, second));
        assertEquals(List.of(), complete.getFailures());
        // The entry lists both source files in the order given.
        assertEquals(List.of(first, second), complete.getEntries().getFirst().getPaths());
        assertEquals(2, complete.getEntries().getFirst().getPersons().size());

        // With only part 1, the failure names the part numbers still missing, here 2.
        WebImporter.FailedEntry missing = WebImporter.importFiles(List.of(first)).getFailures().getFirst();
        assertEquals(WebImportException.Code.MISSING_CODES, missing.getReason().getCode());
        assertEquals(List.of(2), missing.getReason().getMissingCodes());
    }

    @Test
    void failuresCarryTheirCodes() throws Exception {
        // An image with no code at all gives NO_DATA; the second argument is the source name used
        // instead of a path.
        BufferedImage blank = new BufferedImage(200, 200, BufferedImage.TYPE_BYTE_GRAY);
        assertEquals(WebImportException.Code.NO_DATA,
                WebImporter.importImage(blank, "Zwischenablage").getFailures().getFirst().getReason().getCode());

        Path mixed = dir.resolve("gemischt.png");
        // Two codes with different tags side by side in one image, each in its own 450-pixel half.
        // Both are part 1 of 2, yet MIXED_EXPORTS is reported, not missing parts.
        BufferedImage two = new BufferedImage(900, 450, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = two.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 900, 450);
        g.drawImage(qrImage("SPQ1:EXP1:1:2:ABC"), 0, 0, null);
        g.drawImage(qrImage("SPQ1:EXP2:1:2:ABC"), 450, 0, null);
        g.dispose();
        ImageIO.write(two, "png", mixed.toFile());
        assertEquals(WebImportException.Code.MIXED_EXPORTS,
                WebImporter.importFiles(List.of(mixed)).getFailures().getFirst().getReason().getCode());

        // A complete single code whose 64 bytes were not made by pack decodes from Base45 but
        // fails decryption.
        Path broken = writeQrImage("kaputt.png", "SPQ1:EXP3:1:1:" + Base45.encode(new byte[64]));
        assertEquals(WebImportException.Code.DECRYPT_FAILED,
                WebImporter.importFiles(List.of(broken)).getFailures().getFirst().getReason().getCode());

        // A file that is neither image, PDF nor JSON gives UNSUPPORTED_FILE.
        Path text = Files.writeString(dir.resolve("notiz.txt"), "x");
        assertEquals(WebImportException.Code.UNSUPPORTED_FILE,
                WebImporter.importFiles(List.of(text)).getFailures().getFirst().getReason().getCode());
    }

    @Test
    void printedPdfIsScannedAndFilledFormIsHandedOn() throws Exception {
        Path printed = dir.resolve("ausdruck.pdf");
        Path form = dir.resolve("formular.pdf");
        // One PDF only shows a code as a picture and is scanned; the other only has a form field.
        try (PDDocument document = new PDDocument(); PDDocument filled = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                BufferedImage code = qrImage("SPQ1:EXP5:1:1:" + Base45.encode(pack(EXPORT)));
                content.drawImage(LosslessFactory.createFromImage(document, code), 100, 300, 300, 300);
            }
            document.save(printed.toFile());
            filled.addPage(new PDPage());
            PDAcroForm acroForm = new PDAcroForm(filled);
            filled.getDocumentCatalog().setAcroForm(acroForm);
            PDTextField field = new PDTextField(acroForm);
            field.setPartialName("POI-NAME");
            acroForm.getFields().add(field);
            filled.save(form.toFile());
        }
        WebImporter.ImportResult result = WebImporter.importFiles(List.of(printed, form));
        assertEquals(List.of(), result.getFailures());
        assertEquals(List.of("Anna", "Berta"), result.getEntries().getFirst().getPersons().stream().map(Person::getName).toList());
        // Only the form is handed on; the printed PDF was used up by the scan.
        assertEquals(List.of(form), result.getPdfFiles());
    }

    /** Packs the way {@link PayloadDecoder} unpacks: raw deflate, then AES-256-GCM with a PBKDF2 key. */
    private static byte[] pack(String json) throws Exception {
        // nowrap true writes raw deflate with no zlib header, as the decoder expects.
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
        deflater.setInput(json.getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // deflate fills at most 4096 bytes per call, so it loops until the stream is finished.
        while (!deflater.finished()) {
            deflated.write(buffer, 0, deflater.deflate(buffer));
        }
        // Layout: 16-byte salt, 12-byte nonce, then the ciphertext with the 128-bit GCM tag that
        // doFinal appends. Both are fresh random values on every call.
        byte[] salt = new byte[16];
        byte[] nonce = new byte[12];
        new SecureRandom().nextBytes(salt);
        new SecureRandom().nextBytes(nonce);
        // Iterations, key length and passphrase must match the decoder, or every import fails with
        // DECRYPT_FAILED.
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec("CHANGE_ME".toCharArray(), salt, 100_000, 256)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(salt);
        body.write(nonce);
        body.write(cipher.doFinal(deflated.toByteArray()));
        return body.toByteArray();
    }

    private Path writeQrImage(String name, String text) throws Exception {
        Path file = dir.resolve(name);
        ImageIO.write(qrImage(text), "png", file.toFile());
        return file;
    }

    private static BufferedImage qrImage(String text) {
        // Each QR module is 4 pixels wide, so a code grows with the length of its text.
        GrayU8 gray = new QrCodeGeneratorImage(4).render(new QrCodeEncoder().addAutomatic(text).fixate()).getGray();
        BufferedImage image = new BufferedImage(gray.width, gray.height, BufferedImage.TYPE_BYTE_GRAY);
        // Both images are 8-bit gray, so the bytes copy one to one.
        image.getRaster().setDataElements(0, 0, gray.width, gray.height, gray.data);
        return image;
    }
}
