package de.cydalin.stammbaum.data.io.web;

import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import de.cydalin.stammbaum.data.io.CanRiskReport;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.DataFormatException;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Liest die Ergebnisse des Web-Fragebogens ein: JSON-Exporte, PDFs ohne Formularfelder und
 * Bilder (PNG, JPG, TIFF) mit den QR-Codes des Fragebogens.
 *
 * <p><b>Export (JSON):</b> ein Objekt mit der Liste {@code "persons"} ({@link Person}) und, für das
 * Kind des Fragebogens, optional {@code "birthData"} ({@link BirthData}); es gehört zur Person mit
 * {@code "poi": true}.
 *
 * <p><b>QR-Codes:</b> Ein Export wird auf einen oder mehrere Codes verteilt. Jeder Code trägt den Text
 * {@code SPQ1:<Export-Id>:<Nummer>:<Anzahl>:<Base45-Teil>} (Nummer ab 1). Die Base45-dekodierten
 * Teile ergeben aneinandergehängt das von {@link PayloadDecoder} verschlüsselte und gepackte JSON.
 * Codes werden über alle Bilder und PDFs eines Imports nach Export-Id gesammelt; eine Datei mit Codes
 * verschiedener Exporte wird abgewiesen ({@link WebImportException.Code#MIXED_EXPORTS}), ebenso ein
 * Export, dessen Codes verschiedene Anzahlen nennen.
 *
 * <p>PDFs mit Formularfeldern und CanRisk-Berichte gehen unverändert an den PDF-Formularimport
 * zurück ({@link ImportResult#getPdfFiles()}).
 */
public final class WebImporter {

    static final String QR_PREFIX = "SPQ1";
    /**
     * Pages are rendered at this resolution before the QR search. An A4 page gives about 1654 ×
     * 2339 pixels, and the pixel count grows with the square of the value.
     */
    private static final int PDF_RENDER_DPI = 200;

    /**
     * One shared mapper for all imports. Keys in an export that Person or BirthData do not know
     * are ignored instead of failing the whole file.
     */
    static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .registerModule(new Jdk8Module())
            // an explicit null keeps the default (empty list, unknown zygosity) like a missing key
            .setDefaultSetterInfo(JsonSetter.Value.forValueNulls(Nulls.SKIP))
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private WebImporter() {
    }

    /** Liest die Dateien; jede Datei, die nicht gelesen werden kann, erscheint als {@link FailedEntry}. */
    public static ImportResult importFiles(final List<Path> paths) {
        final ImportResult result = new ImportResult();
        final List<Scan> scans = new ArrayList<>();
        for (final Path path : paths) {
            final String name = path.getFileName().toString();
            try {
                // A file without an extension gets "" and lands in the default branch.
                switch (WebFileTypes.extensionOf(path)) {
                    case "json" -> result.entries.add(parseExport(Files.readAllBytes(path), List.of(path), baseName(path)));
                    case "pdf" -> {
                        final List<String> codes = scanPdf(path);
                        // null is no failure. The PDF goes unread to the form import.
                        if (codes == null) {
                            result.pdfFiles.add(path);
                        } else {
                            scans.add(new Scan(List.of(path), name, codes));
                        }
                    }
                    // Codes are only collected here, since one export may be spread over several
                    // files.
                    case "png", "jpg", "jpeg", "tif", "tiff" -> scans.add(new Scan(List.of(path), name, scanImage(path)));
                    default -> throw new WebImportException(WebImportException.Code.UNSUPPORTED_FILE);
                }
            } catch (final WebImportException e) {
                result.failures.add(new FailedEntry(name, List.of(path), e));
            } catch (final IOException e) {
                result.failures.add(new FailedEntry(name, List.of(path),
                        new WebImportException(WebImportException.Code.NO_DATA, e)));
            }
        }
        // Runs after every file is read, so codes of one export from different files end up in the
        // same group.
        assemble(scans, result);
        return result;
    }

    /** Liest die QR-Codes eines Bildes, etwa aus der Zwischenablage; {@code name} benennt Tab und Meldung. */
    public static ImportResult importImage(final BufferedImage image, final String name) {
        final ImportResult result = new ImportResult();
        // No paths. The group later uses name as the tab name.
        assemble(List.of(new Scan(List.of(), name, QrCodeReader.readQrCodes(image))), result);
        return result;
    }

    private static String baseName(final Path path) {
        return FilenameUtils.removeExtension(path.getFileName().toString());
    }

    private static List<String> scanImage(final Path path) throws IOException, WebImportException {
        // ImageIO returns null when no installed reader understands the file; this becomes
        // UNSUPPORTED_FILE rather than NO_DATA.
        final BufferedImage image = ImageIO.read(path.toFile());
        if (image == null) {
            throw new WebImportException(WebImportException.Code.UNSUPPORTED_FILE);
        }
        return QrCodeReader.readQrCodes(image);
    }

    /**
     * Die QR-Codes aller Seiten; {@code null} für ein PDF mit Formularfeldern oder einen
     * CanRisk-Bericht, die der PDF-Formularimport übernimmt.
     */
    private static List<String> scanPdf(final Path path) throws IOException {
        try (PDDocument document = Loader.loadPDF(path.toFile())) {
            final PDAcroForm form = document.getDocumentCatalog().getAcroForm();
            // A form without fields counts as no form, so such a PDF is scanned for codes.
            if ((form != null && !form.getFields().isEmpty()) || CanRiskReport.isCanRiskReport(document)) {
                return null;
            }
            final PDFRenderer renderer = new PDFRenderer(document);
            final List<String> codes = new ArrayList<>();
            // Codes of all pages are collected in page order. Their order does not matter, as each
            // code carries its own number.
            for (int page = 0; page < document.getNumberOfPages(); page++) {
                codes.addAll(QrCodeReader.readQrCodes(renderer.renderImageWithDPI(page, PDF_RENDER_DPI, ImageType.GRAY)));
            }
            return codes;
        }
    }

    /** Sammelt die Codes nach Export, prüft sie auf Vollständigkeit und entschlüsselt die Exporte. */
    private static void assemble(final List<Scan> scans, final ImportResult result) {
        final Map<String, Group> groups = new LinkedHashMap<>();
        for (final Scan scan : scans) {
            // Codes that are not SPQ1 chunks are dropped silently. A source with only such codes,
            // or none, reports NO_DATA.
            final List<Chunk> chunks = scan.codes.stream().map(Chunk::parse).filter(c -> c != null).toList();
            if (chunks.isEmpty()) {
                result.failures.add(new FailedEntry(scan.name, scan.paths, new WebImportException(WebImportException.Code.NO_DATA)));
                continue;
            }
            // A source holding codes of two exports is rejected whole, including its valid chunks.
            if (chunks.stream().map(c -> c.exportId).distinct().count() > 1) {
                result.failures.add(new FailedEntry(scan.name, scan.paths, new WebImportException(WebImportException.Code.MIXED_EXPORTS)));
                continue;
            }
            // The group is named after the first source that brought a code of this export.
            final Group group = groups.computeIfAbsent(chunks.getFirst().exportId, id -> new Group(scan.name));
            group.paths.addAll(scan.paths);
            chunks.forEach(c -> {
                // Conflicting totals are kept here and only rejected in decode, after all sources
                // are in.
                group.totals.add(c.total);
                // For a repeated number the first data seen wins. The same code scanned twice is
                // harmless; a differing duplicate is ignored.
                group.parts.putIfAbsent(c.index, c.data);
            });
        }
        for (final Group group : groups.values()) {
            // A clipboard image has no paths, so the tab falls back to the source name.
            final List<Path> paths = List.copyOf(group.paths);
            try {
                result.entries.add(parseExport(group.decode(), paths,
                        paths.isEmpty() ? group.name : baseName(paths.getFirst())));
            } catch (final WebImportException e) {
                result.failures.add(new FailedEntry(group.name, paths, e));
            }
        }
    }

    /** Liest einen Export (JSON) in einen Eintrag. */
    static ImportEntry parseExport(final byte[] json, final List<Path> paths, final String tabName) throws WebImportException {
        try {
            final JsonNode root = MAPPER.readTree(json);
            final JsonNode persons = root == null ? null : root.get("persons");
            // A missing, non-array or empty "persons" all report NO_DATA.
            if (persons == null || !persons.isArray() || persons.isEmpty()) {
                throw new WebImportException(WebImportException.Code.NO_DATA);
            }
            final List<Person> list = MAPPER.readerForListOf(Person.class).readValue(persons);
            final JsonNode birth = root.get("birthData");
            // A missing key and an explicit null both give no birth data.
            final BirthData birthData = birth == null || birth.isNull() ? null : MAPPER.treeToValue(birth, BirthData.class);
            return new ImportEntry(paths, tabName, list, birthData);
        } catch (final IOException e) {
            throw new WebImportException(WebImportException.Code.NO_DATA, e);
        }
    }

    /** Die gelesenen Codes einer Quelle (Datei oder Bild). */
    private record Scan(List<Path> paths, String name, List<String> codes) {
    }

    /** Ein Code des Fragebogens. */
    private record Chunk(String exportId, int index, int total, String data) {
        static Chunk parse(final String text) {
            if (text == null) return null;
            // The limit keeps any further colons inside the data part. The Base45 alphabet
            // contains ':', so "SPQ1:x:2:3:A:B" gives the data "A:B".
            final String[] parts = text.split(":", 5);
            // The prefix must match exactly, and an empty export id is rejected.
            if (parts.length < 5 || !QR_PREFIX.equals(parts[0]) || parts[1].isEmpty()) return null;
            try {
                final int index = Integer.parseInt(parts[2]);
                final int total = Integer.parseInt(parts[3]);
                // Numbers outside 1..total make the code unusable. A total below 1 never passes,
                // and values beyond int range fail in parseInt.
                return index >= 1 && index <= total ? new Chunk(parts[1], index, total, parts[4]) : null;
            } catch (final NumberFormatException e) {
                return null;
            }
        }
    }

    /** Die Codes eines Exports über alle Quellen. */
    private static final class Group {
        final String name;
        final Set<Path> paths = new LinkedHashSet<>();
        final Set<Integer> totals = new LinkedHashSet<>();
        /**
         * Sorted by number, so values() yields the parts in the order 1..total.
         */
        final Map<Integer, String> parts = new TreeMap<>();

        Group(final String name) {
            this.name = name;
        }

        byte[] decode() throws WebImportException {
            if (totals.size() > 1) {
                throw new WebImportException(WebImportException.Code.MIXED_EXPORTS);
            }
            // totals is never empty, because a group is only created for a source with at least
            // one chunk.
            final int total = totals.iterator().next();
            final List<Integer> missing = new ArrayList<>();
            // Example: total 3 with parts 1 and 3 gives missing [2].
            for (int i = 1; i <= total; i++) {
                if (!parts.containsKey(i)) missing.add(i);
            }
            if (!missing.isEmpty()) {
                throw new WebImportException(missing, total);
            }
            try {
                final ByteArrayOutputStream body = new ByteArrayOutputStream();
                // Every key lies in 1..total and none is missing, so exactly total parts are
                // joined, in order.
                for (final String part : parts.values()) {
                    body.writeBytes(Base45.decode(part));
                }
                // Decrypted first, then inflated: the decrypted bytes are the packed JSON.
                return PayloadDecoder.inflate(PayloadDecoder.decrypt(body.toByteArray()));
            } catch (final GeneralSecurityException | DataFormatException | IllegalArgumentException e) {
                throw new WebImportException(WebImportException.Code.DECRYPT_FAILED, e);
            }
        }
    }

    /** Ein gelesener Export: Quelldateien, Name des neuen Tabs und die Angaben des Fragebogens. */
    public static final class ImportEntry {
        private final List<Path> paths;
        private final String tabName;
        private final List<Person> persons;
        private final BirthData birthData;

        ImportEntry(final List<Path> paths, final String tabName, final List<Person> persons, final BirthData birthData) {
            this.paths = List.copyOf(paths);
            this.tabName = tabName;
            this.persons = List.copyOf(persons);
            this.birthData = birthData;
        }

        public List<Path> getPaths() {
            return paths;
        }

        public String getTabName() {
            return tabName;
        }

        public List<Person> getPersons() {
            return persons;
        }

        /** Geburtsangaben der Person mit {@code poi}; {@code null}, wenn der Export keine hat. */
        public BirthData getBirthData() {
            return birthData;
        }
    }

    /** Eine Quelle, die nicht eingelesen werden konnte, mit ihrer Ursache. */
    public static final class FailedEntry {
        private final String name;
        private final List<Path> paths;
        private final WebImportException reason;

        FailedEntry(final String name, final List<Path> paths, final WebImportException reason) {
            this.name = name;
            this.paths = List.copyOf(paths);
            this.reason = reason;
        }

        public String getName() {
            return name;
        }

        public List<Path> getPaths() {
            return paths;
        }

        public WebImportException getReason() {
            return reason;
        }
    }

    /** Ergebnis eines Imports. */
    public static final class ImportResult {
        private final List<ImportEntry> entries = new ArrayList<>();
        private final List<FailedEntry> failures = new ArrayList<>();
        private final List<Path> pdfFiles = new ArrayList<>();

        public List<ImportEntry> getEntries() {
            return entries;
        }

        public List<FailedEntry> getFailures() {
            return failures;
        }

        /** PDFs mit Formularfeldern und CanRisk-Berichte für den PDF-Formularimport. */
        public List<Path> getPdfFiles() {
            return pdfFiles;
        }
    }
}
