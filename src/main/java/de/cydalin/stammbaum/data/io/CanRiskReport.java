/*
 * Turns the extracted text of a CanRisk PDF report into the lines of a ##CanRisk 4.0 pedigree
 * file, plus a note listing the model risk factors and the report version. parse first filters the
 * text into stripped lines. It then reads the diagnoses table by taking values from the right end
 * of each row, so names can contain spaces, and validates those rows as a whole. Genetic test rows
 * are attached to persons by name, and both model sections are read as factor maps. Finally it
 * emits the header lines, the column header and one tab-separated row per person. Every structural
 * deviation throws CanRiskException with a translated message; parseFile loads and closes the PDF
 * around this.
 */
package de.cydalin.stammbaum.data.io;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.cydalin.stammbaum.controller.I18n;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * Liest einen CanRisk-PDF-Bericht und baut daraus die Zeilen einer
 * ##CanRisk-4.0-Datei. Die Strukturdaten kommen aus den tabellenartigen
 * Abschnitten des Berichts und werden strikt validiert — weicht der Bericht
 * davon ab, wird mit einem Fehler abgebrochen.
 */
public final class CanRiskReport {

    /**
     * Titles are found with indexOf, so a stripped report line must equal a title exactly, not
     * just contain it.
     */
    static final String SUMMARY_DIAGNOSES_HEADER = "Summary of cancer diagnoses in your family";
    static final String GENETIC_TESTS_HEADER = "Summary of Genetic Tests and Pathology";
    static final String BREAST_MODEL_HEADER = "Breast Cancer Model";
    static final String OVARIAN_MODEL_HEADER = "Ovarian Cancer Model";

    /** Pflichtspalten der Stammbaumtabelle. */
    private static final List<String> COLUMN_NAMES = List.of(
            "Target", "IndivID", "FathID", "MothID", "Sex", "MZtwin", "Dead", "Age",
            "Yob", "BC1", "BC2", "OC", "PRO", "PAN", "Ashkn");
    /**
     * DCIS columns are optional extras that may hold any digit value; other columns outside
     * COLUMN_NAMES must be "0".
     */
    private static final List<String> DCIS_COLUMNS = List.of("DCIS1", "DCIS2");

    /**
     * Fixed output order of gene columns; a gene column in the report that is not listed here may
     * only hold "0:0" and is dropped from the output.
     */
    private static final List<String> GENE_NAMES = List.of(
            "BRCA1", "BRCA2", "PALB2", "ATM", "CHEK2", "BARD1",
            "RAD51D", "RAD51C", "BRIP1", "HOXB13");
    private static final String TUMOUR_MARKER_KEY = "ER:PR:HER2:CK14:CK56";

    /**
     * Used with matches(), so the whole value must be digits: "12" passes, "1.5" and "" fail.
     */
    private static final Pattern DIGITS_PATTERN = Pattern.compile("\\d+");
    private static final Pattern DECIMAL_PATTERN = Pattern.compile("\\d+(\\.\\d+)?");
    /**
     * A test value is one of 0, S or T, a colon, then one of the listed results, e.g. "T:HET" or
     * "0:0".
     */
    private static final Pattern GENETIC_RESULT_PATTERN = Pattern.compile("[0ST]:(0|P|N|HOM|HET)");
    /**
     * Five 0/N/P values joined by colons, one per part of TUMOUR_MARKER_KEY, e.g. "0:N:P:0:0".
     */
    private static final Pattern MARKER_VALUE_PATTERN = Pattern.compile("[0NP](:[0NP]){4}");
    /**
     * Group 1 is the "v…" version and group 2 the yyyy-mm-dd date; parse joins them with a space.
     */
    private static final Pattern CANRISK_VERSION_PATTERN =
            Pattern.compile("CanRisk Version: (v[0-9.]+) (\\d{4}-\\d{2}-\\d{2})");
    /**
     * Lines matching this pattern are dropped before any section is searched.
     */
    private static final Pattern REPORT_LINE_PATTERN =
            Pattern.compile("^CanRisk Report:.*");
    /** Seitenkopfzeile mit Seitenzahl und CanRisk-Version. */
    private static final Pattern PAGE_HEADER_PATTERN =
            Pattern.compile("^\\d+/\\d+\\s+CanRisk Version:.*");

    /**
     * Namen der Risikofaktoren in den Modellabschnitten; der Wert folgt in
     * derselben Zeile nach dem Namen.
     */
    private static final List<String> RISK_FACTOR_NAMES = List.of(
            "Age at First Occurrence of Menstruation",
            "Number of Children",
            "Age of First Live Birth",
            "Oral Contraception Usage",
            "Duration of Oral Contraception Use",
            "Hormone Replacement Therapy",
            "Body Mass Index",
            "Alcohol Intake (grams/day)",
            "Age of Menopause",
            "Mammographic Density",
            "Height (cm)",
            "Tubal Ligation",
            "Endometriosis");

    /** Zeilen der erzeugten ##CanRisk-Datei. */
    private final List<String> lines;
    /**
     * Empty when neither model section was found; see buildNote.
     */
    private final String note;
    /**
     * Version and date of the first "CanRisk Version:" match, or "" when there is none.
     */
    private final String version;

    /**
     * Only parse creates instances.
     */
    private CanRiskReport(List<String> lines, String note, String version) {
        this.lines = lines;
        this.note = note;
        this.version = version;
    }

    /**
     * First line is "##CanRisk 4.0", then one "##key=value" line per summarized factor, the
     * tab-separated column header and one row per person.
     */
    public List<String> getLines() {
        return lines;
    }

    /** Hinweistext mit den Risikofaktoren des Berichts. */
    public String getNote() {
        return note;
    }

    /** CanRisk-Version und -Datum des Berichts, leer wenn nicht gefunden. */
    public String getVersion() {
        return version;
    }

    /** Der Bericht weicht von den erwarteten Strukturdaten ab. */
    public static class CanRiskException extends Exception {
        /**
         * Callers receive messages already translated by I18n at the throw site.
         */
        public CanRiskException(String message) {
            super(message);
        }
    }

    /** Extrahiert den Text aller Seiten per PDFBox. */
    public static String extractText(PDDocument document) throws IOException {
        // Position sorting makes the text follow the page layout rather than the content-stream
        // order, which the line-based table parsing depends on.
        PDFTextStripper stripper = new PDFTextStripper();
        stripper.setSortByPosition(true);
        return stripper.getText(document);
    }

    /** Erkennt einen CanRisk-Bericht am Titel auf Seite 1 und am Abschnitt der Krebsdiagnosen. */
    public static boolean isCanRiskReport(PDDocument document) throws IOException {
        // The title is checked on page 1 only; the whole document is extracted only when the title
        // is found, because && short-circuits.
        PDFTextStripper stripper = new PDFTextStripper();
        stripper.setSortByPosition(true);
        stripper.setEndPage(1);
        return stripper.getText(document).contains("CanRisk Report")
                && extractText(document).contains(SUMMARY_DIAGNOSES_HEADER);
    }

    /** Parst die angegebene PDF-Datei. */
    public static CanRiskReport parseFile(File file) throws IOException, CanRiskException {
        // The document is closed when parse returns or throws; parse works on the string alone.
        try (PDDocument document = Loader.loadPDF(file)) {
            return parse(extractText(document));
        }
    }

    /**
     * Parst den extrahierten Berichtstext. Findet ein Strukturabschnitt nicht
     * in der erwarteten Form, wird mit CanRiskException abgebrochen.
     */
    public static CanRiskReport parse(String text) throws CanRiskException {
        // Report title lines and page headers such as "2/5 CanRisk Version: …" are removed, so a
        // table split across pages reads as one run of rows.
        List<String> reportLines = text.lines()
                .map(String::strip)
                .filter(line -> !line.isEmpty())
                .filter(line -> !REPORT_LINE_PATTERN.matcher(line).matches())
                .filter(line -> !PAGE_HEADER_PATTERN.matcher(line).matches())
                .toList();

        // The version is searched in the raw text because the page header lines that carry it were
        // filtered out of reportLines.
        Matcher versionMatcher = CANRISK_VERSION_PATTERN.matcher(text);
        String version = versionMatcher.find() ? versionMatcher.group(1) + " " + versionMatcher.group(2) : "";

        // Stammbaum-Tabelle lesen
        int diagnosesRow = findSectionRow(reportLines, SUMMARY_DIAGNOSES_HEADER, "Name Target IndivID");
        // Dropping the first token "Name" leaves the value columns in report order, e.g. [Target,
        // IndivID, FathID, …]; normalize strips footnote daggers first.
        List<String> columns = List.of(normalize(reportLines.get(diagnosesRow)).split("\\s+"))
                .subList(1, normalize(reportLines.get(diagnosesRow)).split("\\s+").length);
        // Only presence is required; order and any extra columns come from the report itself.
        for (String column : COLUMN_NAMES) {
            if (!columns.contains(column)) {
                throw new CanRiskException(I18n.translate("msg.error.canrisk_report.column", column));
            }
        }
        List<String> ids = new ArrayList<>();
        List<Map<String, String>> rows = new ArrayList<>();
        for (String row : collectSectionRows(reportLines, diagnosesRow)) {
            String[] parts = row.split("\\s+");
            // A row needs at least one name token before the values; e.g. 15 columns and the row
            // "Anna Maria 1 1 0 0 F …" give 17 tokens, of which 2 form the name.
            if (parts.length < columns.size() + 1) {
                throw new CanRiskException(I18n.translate("msg.error.canrisk_report.row", row));
            }
            // Die Werte stehen in den letzten Spalten; alles davor ist der Name
            Map<String, String> rowMap = new LinkedHashMap<>();
            for (int i = 0; i < columns.size(); i++) {
                // Values are right-aligned: with 17 tokens and 15 columns, column i is read from
                // token 2 + i.
                rowMap.put(columns.get(i), parts[parts.length - columns.size() + i]);
            }
            // Every column except Sex and MZtwin, unknown ones included, must be a plain
            // non-negative integer.
            for (String column : columns) {
                if (!column.equals("Sex") && !column.equals("MZtwin")) {
                    if (!DIGITS_PATTERN.matcher(rowMap.get(column)).matches()) {
                        throw new CanRiskException(I18n.translate("msg.error.canrisk_report.row", row));
                    }
                }
            }
            // Unbekannte Spalten duerfen nur den Wert "0" haben
            for (String column : columns) {
                if (!COLUMN_NAMES.contains(column) && !DCIS_COLUMNS.contains(column)
                        && !rowMap.get(column).equals("0")) {
                    throw new CanRiskException(I18n.translate(
                            "msg.error.canrisk_report.unknown", column, row));
                }
            }
            // ids keeps the name text at the same index as rows; it is later compared with IndivID
            // and with the names in the genetics table.
            ids.add(String.join(" ", List.of(parts).subList(0, parts.length - columns.size())));
            rows.add(rowMap);
        }
        // Validation runs after all rows are read, so a parent may appear below its child.
        validateRows(rows);

        // Keyed by row index; persons without a test row get no entry.
        Map<Integer, Map<String, String>> genetics = parseGeneticRows(reportLines, ids, rows);
        Map<String, String> breast = parseRiskFactors(reportLines, BREAST_MODEL_HEADER);
        Map<String, String> ovarian = parseRiskFactors(reportLines, OVARIAN_MODEL_HEADER);

        // CanRisk-Datei zusammenbauen
        List<String> out = new ArrayList<>();
        out.add("##CanRisk 4.0");
        // Entries keep the fixed order set in summarizeFactors, e.g. "##Height=165".
        summarizeFactors(breast, ovarian).forEach((key, value) -> out.add("##" + key + "=" + value));
        List<String> header = new ArrayList<>(List.of("##FamID", "Name"));
        // Header order matches row.values() below because each rowMap is a LinkedHashMap filled in
        // column order.
        header.addAll(columns);
        header.addAll(GENE_NAMES);
        header.add(TUMOUR_MARKER_KEY);
        out.add(String.join("\t", header));
        for (int i = 0; i < rows.size(); i++) {
            Map<String, String> row = rows.get(i);
            List<String> fields = new ArrayList<>();
            fields.add("report");
            // The Name field is left empty when the name text equals the IndivID, e.g. name "3"
            // with IndivID "3".
            fields.add(ids.get(i).equals(row.get("IndivID")) ? "" : ids.get(i));
            fields.addAll(row.values());
            Map<String, String> geneDefaults = genetics.getOrDefault(i, Map.of());
            // Untested persons and genes without a result default to "0:0", and the marker column
            // to "0:0:0:0:0".
            GENE_NAMES.forEach(gene -> fields.add(geneDefaults.getOrDefault(gene, "0:0")));
            fields.add(geneDefaults.getOrDefault(TUMOUR_MARKER_KEY, "0:0:0:0:0"));
            out.add(String.join("\t", fields));
        }
        return new CanRiskReport(out, buildNote(version, breast, ovarian), version);
    }

    /** Liefert den Index der ersten Zeile dicht unter dem Abschnittskopf mit dem Spaltenkopf-Prefix. */
    private static int findSectionRow(List<String> lines, String title, String columnPrefix)
            throws CanRiskException {
        // Only the first occurrence of the title counts, and the column header must be one of the
        // next five lines, e.g. title at index 10 means indices 11 to 15 are checked.
        int headerRow = lines.indexOf(title);
        if (headerRow >= 0) {
            for (int i = headerRow + 1; i < lines.size() && i < headerRow + 6; i++) {
                // Comparing normalized text makes daggers and repeated spaces irrelevant to the
                // prefix match.
                if (normalize(lines.get(i)).startsWith(columnPrefix)) {
                    return i;
                }
            }
        }
        throw new CanRiskException(I18n.translate("msg.error.canrisk_report.section", title));
    }

    /** Sammelt die Datenzeilen eines Abschnitts bis zum "Table key:"-Block. */
    private static List<String> collectSectionRows(List<String> lines, int headerRow)
            throws CanRiskException {
        List<String> rows = new ArrayList<>();
        // Rows run from just after the column header to the first "Table key:" line; if that line
        // never comes, the section counts as malformed.
        for (int i = headerRow + 1; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.equals("Table key:")) {
                return rows;
            }
            // Wiederholter Spaltenkopf ueberspringen
            if (!normalize(line).equals(normalize(lines.get(headerRow)))) {
                rows.add(line);
            }
        }
        throw new CanRiskException(I18n.translate("msg.error.canrisk_report.section", lines.get(headerRow)));
    }

    /** Entfernt Fussnoten-Zeichen und normalisiert Leerzeichen. */
    private static String normalize(String text) {
        // U+2020 and U+2021 are the dagger and double-dagger footnote marks.
        return text.replaceAll("[\u2020\u2021]", "").replaceAll("\\s+", " ").strip();
    }

    /** Prueft Kardinalitaeten: genau eine Zielperson, keine doppelten IDs, bekannte Eltern. */
    private static void validateRows(List<Map<String, String>> rows) throws CanRiskException {
        // An empty diagnoses table is reported as a malformed section.
        if (rows.isEmpty()) {
            throw new CanRiskException(I18n.translate("msg.error.canrisk_report.section", SUMMARY_DIAGNOSES_HEADER));
        }
        // Exactly one row must have Target "1"; zero and two both fail, and the count is shown in
        // the message.
        long targetCount = rows.stream().filter(row -> row.get("Target").equals("1")).count();
        if (targetCount != 1) {
            throw new CanRiskException(I18n.translate("msg.error.canrisk_report.target", targetCount));
        }
        // Set.add returns false for an IndivID that was already seen.
        var ids = new java.util.HashSet<String>();
        for (Map<String, String> row : rows) {
            if (!ids.add(row.get("IndivID"))) {
                throw new CanRiskException(I18n.translate("msg.error.canrisk_report.duplicate", row.get("IndivID")));
            }
        }
        // Parents are checked only once all IDs are known; "0" means no parent, otherwise e.g.
        // FathID "5" needs a row with IndivID "5".
        for (Map<String, String> row : rows) {
            for (String parent : List.of(row.get("FathID"), row.get("MothID"))) {
                if (!parent.equals("0") && !ids.contains(parent)) {
                    throw new CanRiskException(I18n.translate(
                            "msg.error.canrisk_report.parent", parent, row.get("IndivID")));
                }
            }
        }
    }

    /**
     * Liest "Summary of Genetic Tests and Pathology". Namen werden nur
     * zugeordnet, wenn sie genau eine Stammbaumzeile treffen, bzw. (fuer
     * ein "T" ohne Namen) genau die Zielperson.
     */
    private static Map<Integer, Map<String, String>> parseGeneticRows(
            List<String> lines, List<String> ids, List<Map<String, String>> rows)
            throws CanRiskException {
        Map<Integer, Map<String, String>> genetics = new HashMap<>();
        // A report without this section is valid; every person then gets default gene values.
        if (!lines.contains(GENETIC_TESTS_HEADER)) {
            return genetics;
        }
        int headerRow = findSectionRow(lines, GENETIC_TESTS_HEADER, "Name BRCA1");
        // Splitting on a single space is enough because normalize has already collapsed
        // whitespace.
        String[] headerParts = normalize(lines.get(headerRow)).split(" ");
        List<String> geneColumns = List.of(headerParts).subList(1, headerParts.length);
        // The marker column must be the last one; the gene columns before it may vary.
        if (!geneColumns.getLast().equals(TUMOUR_MARKER_KEY)) {
            throw new CanRiskException(I18n.translate("msg.error.canrisk_report.section", GENETIC_TESTS_HEADER));
        }
        for (String row : collectSectionRows(lines, headerRow)) {
            String[] parts = row.split("\\s+");
            // A row whose name is only "T" passes this length check, leaving an empty name after
            // the T is removed.
            if (parts.length < geneColumns.size() + 1) {
                throw new CanRiskException(I18n.translate("msg.error.canrisk_report.row", row));
            }
            Map<String, String> geneResults = new HashMap<>();
            for (int g = 0; g < geneColumns.size(); g++) {
                // Results are right-aligned like the diagnoses rows, so everything to their left
                // is the name.
                String result = parts[parts.length - geneColumns.size() + g];
                String column = geneColumns.get(g);
                // The marker column uses the five-part pattern; every other column uses the single
                // test-result pattern.
                boolean ok = column.equals(TUMOUR_MARKER_KEY)
                        ? MARKER_VALUE_PATTERN.matcher(result).matches()
                        : GENETIC_RESULT_PATTERN.matcher(result).matches();
                if (!ok) {
                    throw new CanRiskException(I18n.translate("msg.error.canrisk_report.row", row));
                }
                // Unbekannte Gene duerfen nur ungenutzte Platzhalter ("0:0") sein
                if (!GENE_NAMES.contains(column) && !column.equals(TUMOUR_MARKER_KEY)
                        && !result.equals("0:0")) {
                    throw new CanRiskException(I18n.translate(
                            "msg.error.canrisk_report.unknown", column, row));
                }
                geneResults.put(column, result);
            }
            // Ein abschliessendes "T" im Namen markiert die Zielperson
            List<String> nameParts = new ArrayList<>(List.of(parts).subList(0, parts.length - geneColumns.size()));
            // E.g. "Jane Doe T 0:0 …" gives the name "Jane Doe" with isTarget set, while "T 0:0 …"
            // gives an empty name.
            boolean isTarget = !nameParts.isEmpty() && nameParts.getLast().equals("T");
            if (isTarget) {
                nameParts.removeLast();
            }
            String name = String.join(" ", nameParts);
            List<Integer> matches = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                // A non-empty name must equal the full name text from the diagnoses table; an
                // empty name matches only the target person, and only when T was given.
                boolean byId = !name.isEmpty() && ids.get(i).equals(name);
                boolean byTarget = name.isEmpty() && isTarget && rows.get(i).get("Target").equals("1");
                if (byId || byTarget) {
                    matches.add(i);
                }
            }
            // Mit "T" markierte Zeilen duerfen nur der Zielperson zugeordnet werden
            if (matches.size() != 1 || (isTarget && !rows.get(matches.getFirst()).get("Target").equals("1"))) {
                throw new CanRiskException(I18n.translate("msg.error.canrisk_report.name", row));
            }
            // A later test row for the same person replaces an earlier one.
            genetics.put(matches.getFirst(), geneResults);
        }
        return genetics;
    }

    /** Liest die Risikofaktor-Zeilen eines Modellabschnitts als Faktor-Map. */
    private static Map<String, String> parseRiskFactors(List<String> lines, String modelTitle)
            throws CanRiskException {
        Map<String, String> factors = new LinkedHashMap<>();
        // A missing model section yields an empty map rather than an error.
        if (lines.indexOf(modelTitle) < 0) {
            return factors; // Abschnitt fehlt
        }
        int first = findSectionRow(lines, modelTitle, "Risk Factor Value") + 1;
        // Reading stops at the first line starting with "Gene " or "Note", or else at the end of
        // the text.
        for (int i = first; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.startsWith("Gene ") || line.startsWith("Note")) {
                break;
            }
            // The first listed name followed by a space wins, and the rest of the line is the
            // value, e.g. "Body Mass Index 23.5" gives "23.5".
            Optional<String> name = RISK_FACTOR_NAMES.stream()
                    .filter(n -> line.startsWith(n + " "))
                    .findFirst();
            if (name.isPresent()) {
                factors.put(name.get(), line.substring(name.get().length()).strip());
            } else {
                // Unbekannte Zeile: ganze Zeile als Schluessel ohne Wert
                factors.put(line, "");
            }
        }
        return factors;
    }

    // Zuordnung der Berichtswerte in die CanRisk-Kopfsektion

    /**
     * Wandelt die gemeinsamen Risikofaktoren beider Modelle in CanRisk-Kopfzeilen-
     * Werte um. Faktoren, die in beiden Modellen anders beantwortet wurden, werden
     * weggelassen.
     */
    static Map<String, String> summarizeFactors(Map<String, String> breast, Map<String, String> ovarian) {
        // The LinkedHashMap keeps a fixed key order: Height, Menarche, Menopause, BMI, Alcohol,
        // TL, Endo, MHT_use, OC_use.
        Map<String, String> summary = new LinkedHashMap<>();
        // A null from the mapper drops the key entirely, e.g. "165" is kept but "165 cm" is not
        // written.
        firstValue(breast, ovarian, "Height (cm)",
                v -> DECIMAL_PATTERN.matcher(v).matches() ? v : null)
                .ifPresent(v -> summary.put("Height", v));
        firstValue(breast, ovarian, "Age at First Occurrence of Menstruation",
                v -> DIGITS_PATTERN.matcher(v).matches() ? v : null)
                .ifPresent(v -> summary.put("Menarche", v));
        firstValue(breast, ovarian, "Age of Menopause",
                v -> DIGITS_PATTERN.matcher(v).matches() ? v : null)
                .ifPresent(v -> summary.put("Menopause", v));
        firstValue(breast, ovarian, "Body Mass Index",
                v -> DECIMAL_PATTERN.matcher(v).matches() ? v : null)
                .ifPresent(v -> summary.put("BMI", v));
        firstValue(breast, ovarian, "Alcohol Intake (grams/day)",
                v -> DECIMAL_PATTERN.matcher(v).matches() ? v : null)
                .ifPresent(v -> summary.put("Alcohol", v));
        firstValue(breast, ovarian, "Tubal Ligation",
                CanRiskReport::toYesNo).ifPresent(v -> summary.put("TL", v));
        firstValue(breast, ovarian, "Endometriosis",
                CanRiskReport::toYesNo).ifPresent(v -> summary.put("Endo", v));
        // Only "never" and "former" are converted; any other answer leaves MHT_use out.
        firstValue(breast, ovarian, "Hormone Replacement Therapy",
                v -> switch (v) {
                    case "never" -> "N";
                    case "former" -> "F";
                    default -> null;
                }).ifPresent(v -> summary.put("MHT_use", v));
        // OC_use: Status, ausser bei "N" mit angehaengter Dauer in Jahren, z. B. "F:7"
        firstValue(breast, ovarian, "Oral Contraception Usage",
                v -> switch (v) {
                    case "never" -> "N";
                    case "former" -> "F";
                    case "current" -> "C";
                    default -> null;
                }).ifPresent(code -> {
                    // The duration is read only when a status was found, and is empty if the two
                    // models disagree or give an unlisted bucket.
                    Optional<String> duration = firstValue(breast, ovarian, "Duration of Oral Contraception Use",
                            v -> switch (v) {
                                case "<1" -> "0";
                                case ">14", ">=15", "15+" -> "15";
                                case "1-4" -> "2";
                                case "5-9" -> "7";
                                case "10-14" -> "12";
                                default -> null;
                            });
                    // E.g. "former" with "5-9" gives "F:7", "current" without a usable duration
                    // gives "C", and "never" always gives "N".
                    summary.put("OC_use", code.equals("N") || duration.isEmpty()
                            ? code
                            : code + ":" + duration.get());
                });
        return summary;
    }

    /**
     * Any answer other than "yes" or "no" maps to null, which drops the factor.
     */
    private static String toYesNo(String value) {
        return switch (value) {
            case "yes" -> "Y";
            case "no" -> "N";
            default -> null;
        };
    }

    /**
     * Liefert den umgewandelten Wert eines Faktors, wenn beide Modelle dasselbe
     * ergeben. Fehlt der Faktor, ist die Antwort nicht umwandelbar oder weichen
     * die Antworten ab, ist das Ergebnis leer.
     */
    private static Optional<String> firstValue(Map<String, String> breast, Map<String, String> ovarian,
                                               String key, Function<String, String> mapper) {
        // Each model contributes at most one converted value; the set has size 1 only when the
        // answers agree or just one model gave one.
        var values = new HashSet<String>();
        for (Map<String, String> model : List.of(breast, ovarian)) {
            String raw = model.get(key);
            // Missing, empty or "-" answers are skipped, so breast "yes" with ovarian "-" still
            // yields "Y".
            if (raw == null || raw.isEmpty() || raw.equals("-")) {
                continue;
            }
            String mapped = mapper.apply(raw);
            if (mapped == null) {
                return Optional.empty(); // Antwort nicht uebertragbar -> nicht raten
            }
            values.add(mapped);
        }
        // Zero values (both skipped) or two different values (a conflict) both give an empty
        // result.
        return values.size() == 1 ? Optional.of(values.iterator().next()) : Optional.empty();
    }

    /** Baut den Hinweistext mit den Risikofaktoren beider Modelle. */
    private static String buildNote(String version, Map<String, String> breast, Map<String, String> ovarian) {
        // The note is empty only when both model sections are missing or have no factor lines.
        if (breast.isEmpty() && ovarian.isEmpty()) {
            return "";
        }
        // The version, which may be "", is inserted into the translated title; the translated
        // ranges text always closes the note.
        StringBuilder note = new StringBuilder(I18n.translate("label.canrisk_report.note", version)).append('\n');
        appendSection(note, I18n.translate("label.canrisk_report.breast"), breast);
        appendSection(note, I18n.translate("label.canrisk_report.ovarian"), ovarian);
        note.append('\n').append(I18n.translate("label.canrisk_report.ranges"));
        return note.toString();
    }

    /**
     * Writes "- name: value" per factor, or just "- name" for unrecognized lines stored with an
     * empty value.
     */
    private static void appendSection(StringBuilder note, String title, Map<String, String> factors) {
        if (factors.isEmpty()) {
            return;
        }
        note.append('\n').append(title).append('\n');
        factors.forEach((name, value) -> note.append("- ").append(name)
                .append(value.isEmpty() ? "" : ": " + value).append('\n'));
    }
}
