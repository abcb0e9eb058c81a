/*
 * Reads a folder of growth references into PercentileEntry objects, together with a report for the
 * user. load first fills the default folder from the bundled resources when no description is
 * found there. It then takes every .json file at most one subfolder deep, parses each into a
 * GrowthReference and checks its version, id and usage. For each table entry, readTable resolves
 * the text file beside the description, works out the columns, separator, age unit and method,
 * then parses and sorts the rows into a PercentileTable. Problems never stop the folder: they
 * become report lines and set the error flag, and a reference is kept only if it passes the
 * checks, has at least one readable table and has an id not seen before.
 */
package de.cydalin.stammbaum.controller.percentile;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.data.model.Gender;
import de.cydalin.stammbaum.data.model.child.MeasurementType;
import de.cydalin.stammbaum.data.model.child.growth.GrowthReference;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Reads the growth references of a folder.
 * <p>
 * Every {@code *.json} file in the folder (or in one of its direct subfolders) describes one
 * reference in the format of {@link GrowthReference}; its tables are text files with a header line,
 * named relative to the description. The default folder
 * ({@link PercentileService#getDefaultPath()}) is filled with the references bundled with the
 * program when it holds none.
 */
public final class ReferenceSourceLoader {

    /** Highest {@code formatVersion} this program reads. */
    static final int FORMAT_VERSION = 1;

    /** Resource folder and description files of the bundled references. */
    static final String BUNDLED_FOLDER = "/percentiles/";
    /**
     * Description files installed by installBundled; for each one, the tables it names are also
     * copied from the same resource folder.
     */
    static final List<String> BUNDLED_REFERENCES = List.of("demo-growth.json", "demo-birth.json");

    /**
     * One shared Jackson mapper reads both the bundled descriptions and the ones in the folder
     * into GrowthReference.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private ReferenceSourceLoader() {
    }

    /** Outcome of reading a folder: the usable references and a report for the user. */
    public static final class LoadResult {
        private final String sourceName;
        private final List<PercentileEntry> entries;
        private final List<String> report;
        private final boolean errors;

        /**
         * Entries and report are copied into unmodifiable lists, so later changes to the caller's
         * lists do not show through.
         */
        LoadResult(String sourceName, List<PercentileEntry> entries, List<String> report, boolean errors) {
            this.sourceName = sourceName;
            this.entries = List.copyOf(entries);
            this.report = List.copyOf(report);
            this.errors = errors;
        }

        /** The folder that was read. */
        public String getSourceName() {
            return sourceName;
        }

        /** The references that could be read, in file name order. */
        public List<PercentileEntry> getEntries() {
            return entries;
        }

        /** One line per reference read or problem found. */
        public String getReport() {
            // Lines are joined with newlines; an empty report gives an empty string.
            return String.join("\n", report);
        }

        /** True if any description or table could not be used. */
        public boolean hasErrors() {
            return errors;
        }
    }

    /** Reads all references of {@code folder} (a {@link Path} or a path string). */
    public static LoadResult load(Object folder) {
        // A Path is used as it is; any other object becomes a path through its String.valueOf
        // text.
        Path dir = folder instanceof Path path ? path : Path.of(String.valueOf(folder));
        List<String> report = new ArrayList<>();
        List<PercentileEntry> entries = new ArrayList<>();
        boolean errors = false;
        // Installing runs only for the default folder and only when it holds no descriptions. A
        // failure is reported, but reading still goes on, so anything already written is still
        // read.
        try {
            if (isDefault(dir) && findDescriptions(dir).isEmpty()) {
                installBundled(dir);
            }
        } catch (IOException e) {
            report.add(I18n.translate("msg.percentile.error.install", dir, e.getMessage()));
            errors = true;
        }
        // A missing folder ends the load at once with an error result and no entries.
        if (!Files.isDirectory(dir)) {
            report.add(I18n.translate("msg.percentile.folder_missing", dir));
            return new LoadResult(dir.toString(), entries, report, true);
        }
        List<Path> descriptions;
        try {
            descriptions = findDescriptions(dir);
        } catch (IOException e) {
            report.add(I18n.translate("msg.percentile.error.read", dir, e.getMessage()));
            return new LoadResult(dir.toString(), entries, report, true);
        }
        // An empty folder is reported but does not set the error flag by itself.
        if (descriptions.isEmpty()) {
            report.add(I18n.translate("msg.percentile.no_references", dir));
        }
        // Ids are compared case-insensitively across the whole folder. Descriptions are sorted by
        // path, so the first file with an id wins and later ones are dropped with a duplicate_id
        // problem; for example, id "Ref" in a/x.json and "ref" in b/y.json keeps a/x.json.
        Set<String> ids = new HashSet<>();
        for (Path description : descriptions) {
            // Path shown in report lines, relative to the folder, for example sub/ref.json.
            String shown = dir.relativize(description).toString();
            List<String> problems = new ArrayList<>();
            PercentileEntry entry = readReference(description, problems);
            if (entry != null && !ids.add(entry.getId().toLowerCase(Locale.ROOT))) {
                problems.add(I18n.translate("msg.percentile.error.duplicate_id", entry.getId()));
                entry = null;
            }
            if (entry != null) {
                entries.add(entry);
                report.add(I18n.translate("msg.percentile.reference_loaded", shown, entry.getDisplayName(),
                        entry.getTables().size()));
            }
            // Problems are reported even when the entry was kept, for example one unreadable table
            // beside a good one. Each problem sets the error flag.
            for (String problem : problems) {
                report.add(I18n.translate("msg.percentile.reference_error", shown, problem));
                errors = true;
            }
        }
        return new LoadResult(dir.toString(), entries, report, errors);
    }

    private static boolean isDefault(Path dir) {
        try {
            // Absolute, normalized paths are compared so that relative or dotted spellings of the
            // default folder still match.
            return dir.toAbsolutePath().normalize().equals(PercentileService.getDefaultPath().toAbsolutePath().normalize());
        } catch (RuntimeException e) {
            // no data folder available: nothing to install into
            return false;
        }
    }

    /**
     * Depth 2 covers the folder itself and its direct subfolders. Files match by a
     * case-insensitive .json suffix and are sorted by their full path string, which fixes the
     * order of the entries and of duplicate-id decisions.
     */
    private static List<Path> findDescriptions(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        // The walk stream holds open directory handles, so the try block closes it.
        try (Stream<Path> walk = Files.walk(dir, 2)) {
            return walk.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                    .sorted(Comparator.comparing(Path::toString))
                    .collect(Collectors.toList());
        }
    }

    /** Copies the bundled references (descriptions and their tables) into {@code dir}. */
    static void installBundled(Path dir) throws IOException {
        // A reference's tables are written before its description, so if one of its tables fails,
        // that description is not written. Existing files with the same names are overwritten.
        Files.createDirectories(dir);
        for (String name : BUNDLED_REFERENCES) {
            byte[] json = resource(name);
            GrowthReference reference = MAPPER.readValue(json, GrowthReference.class);
            for (GrowthReference.Table table : reference.tables) {
                // Table paths are resolved against dir, the same folder the description is written
                // to, matching how readReference later resolves them. Parent directories are
                // created for paths that point into subfolders.
                Path target = dir.resolve(table.file).normalize();
                Files.createDirectories(target.getParent());
                Files.write(target, resource(table.file));
            }
            Files.write(dir.resolve(name), json);
        }
    }

    /**
     * Reads a classpath resource under BUNDLED_FOLDER fully into memory. A missing resource
     * becomes an IOException, so load reports it as an install error.
     */
    private static byte[] resource(String name) throws IOException {
        try (InputStream in = ReferenceSourceLoader.class.getResourceAsStream(BUNDLED_FOLDER + name)) {
            if (in == null) {
                throw new IOException("missing resource " + BUNDLED_FOLDER + name);
            }
            return in.readAllBytes();
        }
    }

    /** Reads one description with its tables; null if it is unusable (the reasons go to problems). */
    private static PercentileEntry readReference(Path file, List<String> problems) {
        GrowthReference reference;
        try {
            // Checks run in order: parse, format version, id, usage. The first one that fails adds
            // its problem and ends the reference without reading any tables. A missing
            // formatVersion is accepted.
            reference = MAPPER.readValue(file.toFile(), GrowthReference.class);
        } catch (IOException e) {
            problems.add(I18n.translate("msg.percentile.error.read", file.getFileName(), e.getMessage()));
            return null;
        }
        if (reference.formatVersion != null && reference.formatVersion > FORMAT_VERSION) {
            problems.add(I18n.translate("msg.percentile.error.newer_format", reference.formatVersion));
            return null;
        }
        if (reference.id == null || reference.id.isBlank()) {
            problems.add(I18n.translate("msg.percentile.error.no_id"));
            return null;
        }
        // A null or unknown usage text fails the reference.
        ReferenceUsage usage = ReferenceUsage.of(reference.usage).orElse(null);
        if (usage == null) {
            problems.add(I18n.translate("msg.percentile.error.usage", reference.usage));
            return null;
        }
        // Table files are relative to the description's own folder, which may be a subfolder.
        Path base = file.getParent();
        List<PercentileTable> tables = new ArrayList<>();
        // Each gender/measurement pair may appear once. A later table with the same pair is read
        // but then skipped with a problem, and the earlier one is kept. The check uses the parsed
        // values, so a table for "m" and one for "boys" clash.
        Set<String> seen = new HashSet<>();
        for (GrowthReference.Table table : reference.tables) {
            String name = table.file == null ? "?" : table.file;
            try {
                PercentileTable read = readTable(reference, table, base);
                if (!seen.add(read.getGender() + "/" + read.getMeasurement())) {
                    problems.add(I18n.translate("msg.percentile.error.table", name,
                            I18n.translate("msg.percentile.error.duplicate_table", table.gender, table.measurement)));
                    continue;
                }
                tables.add(read);
            } catch (TableException | IOException e) {
                // A failing table only adds a problem; the remaining tables are still read.
                problems.add(I18n.translate("msg.percentile.error.table", name, e.getMessage()));
            }
        }
        // With no usable table, the whole reference is dropped even though its description parsed.
        if (tables.isEmpty()) {
            problems.add(I18n.translate("msg.percentile.error.no_tables"));
            return null;
        }
        // The id is trimmed here, and load's duplicate check lowercases this trimmed id.
        return new PercentileEntry(reference.id.trim(), reference.name, describe(reference), reference.citation,
                usage, file, tables);
    }

    /**
     * Joins description, citation, license and url in that order, one trimmed value per line,
     * skipping null or blank ones. If all are blank the result is an empty string.
     */
    private static String describe(GrowthReference reference) {
        return Stream.of(reference.description, reference.citation, reference.license, reference.url)
                .filter(s -> s != null && !s.isBlank())
                .map(String::trim)
                .collect(Collectors.joining("\n"));
    }

    /** A table that cannot be used; the message says why. */
    private static final class TableException extends Exception {
        TableException(String message) {
            super(message);
        }
    }

    /**
     * Reference-wide column names are combined with the table's own through Columns.merge. An
     * empty Columns object stands in when the reference gives none.
     */
    private static PercentileTable readTable(GrowthReference reference, GrowthReference.Table table, Path base)
            throws IOException, TableException {
        if (table.file == null || table.file.isBlank()) {
            throw new TableException(I18n.translate("msg.percentile.error.no_file"));
        }
        Gender gender = genderOf(table.gender);
        MeasurementType measurement = measurementOf(table.measurement);
        GrowthReference.Columns columns = (reference.columns == null ? new GrowthReference.Columns() : reference.columns)
                .merge(table.columns);
        // The age unit comes from the table, then the merged columns, then the reference, and
        // defaults to days. For example, a blank table unit with "months" in the columns gives
        // 365.25 / 12 = 30.4375 days per unit.
        String unit = firstNonBlank(table.ageUnit, columns.ageUnit, reference.ageUnit, "days");
        double daysPerUnit = daysPer(unit);

        boolean lms;
        // An explicit SD or LMS (any case) decides the method. Without a method, LMS is chosen
        // when both L and S column names are given, and SD otherwise. Any other method text fails
        // the table.
        String method = reference.method == null ? "" : reference.method.trim().toUpperCase(Locale.ROOT);
        if (method.equals("SD")) {
            lms = false;
        } else if (method.equals("LMS")) {
            lms = true;
        } else if (method.isEmpty()) {
            lms = notBlank(columns.l) && notBlank(columns.s);
        } else {
            throw new TableException(I18n.translate("msg.percentile.error.method", reference.method));
        }
        // Age and M column names are always required, plus L and S for LMS, or SD otherwise.
        if (!notBlank(columns.age) || !notBlank(columns.m)
                || (lms ? !notBlank(columns.l) || !notBlank(columns.s) : !notBlank(columns.sd))) {
            throw new TableException(I18n.translate("msg.percentile.error.columns"));
        }

        // After normalizing, the table file must lie inside the description's folder; a name such
        // as ../other.csv is rejected.
        Path file = base.resolve(table.file).normalize();
        if (!file.startsWith(base.normalize())) {
            throw new TableException(I18n.translate("msg.percentile.error.outside", table.file));
        }
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        // Leading blank lines and lines starting with # are skipped, and the first other line is
        // the header. A file with nothing else counts as empty.
        int headerLine = 0;
        while (headerLine < lines.size() && (lines.get(headerLine).isBlank() || lines.get(headerLine).startsWith("#"))) {
            headerLine++;
        }
        if (headerLine >= lines.size()) {
            throw new TableException(I18n.translate("msg.percentile.error.empty"));
        }
        // A byte order mark would otherwise stick to the first column name and stop it from
        // matching.
        String header = stripBom(lines.get(headerLine));
        // An explicit separator wins. Otherwise the header decides: semicolon first, then tab,
        // then comma. For example, the header "age;L;M;S" gives ";".
        String separator = notBlank(reference.separator) ? reference.separator
                : header.contains(";") ? ";" : header.contains("\t") ? "\t" : ",";
        List<String> names = split(header, separator);
        int ageIndex = indexOf(names, columns.age);
        int mIndex = indexOf(names, columns.m);
        int lIndex = lms ? indexOf(names, columns.l) : -1;
        // In SD tables the SD column fills the S slot, which PercentileTable reads as the spread.
        int sIndex = lms ? indexOf(names, columns.s) : indexOf(names, columns.sd);
        if (ageIndex < 0 || mIndex < 0 || sIndex < 0 || (lms && lIndex < 0)) {
            throw new TableException(I18n.translate("msg.percentile.error.columns"));
        }
        // with ";" or tab as separator a decimal comma is allowed
        boolean decimalComma = !separator.equals(",");

        List<double[]> rows = new ArrayList<>();
        // Row numbers in error messages are one-based file lines (i + 1) and count comment and
        // blank lines.
        for (int i = headerLine + 1; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            List<String> cells = split(line, separator);
            try {
                // Age is converted to days here; for example, 2 in months gives 60.875 days.
                double age = number(cells, ageIndex, decimalComma) * daysPerUnit;
                double m = number(cells, mIndex, decimalComma);
                // SD tables store L as 1.0, which PercentileTable does not use when lms is false.
                double l = lms ? number(cells, lIndex, decimalComma) : 1.0;
                double s = number(cells, sIndex, decimalComma);
                // M and S must be positive, and the negated comparison also rejects NaN. A bad
                // cell, a missing cell or a non-positive value fails the whole table, naming that
                // line.
                if (!(m > 0) || !(s > 0)) {
                    throw new NumberFormatException();
                }
                rows.add(new double[]{age, l, m, s});
            } catch (NumberFormatException | IndexOutOfBoundsException e) {
                throw new TableException(I18n.translate("msg.percentile.error.row", i + 1));
            }
        }
        if (rows.isEmpty()) {
            throw new TableException(I18n.translate("msg.percentile.error.empty"));
        }
        // Rows may come in any order; sorting by age gives PercentileTable the ascending ages it
        // searches. Equal ages after sorting fail the table, and the message converts the age back
        // into the file's unit.
        rows.sort(Comparator.comparingDouble(r -> r[0]));
        double[] ages = new double[rows.size()], ls = new double[rows.size()], ms = new double[rows.size()], ss = new double[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            if (i > 0 && rows.get(i)[0] == rows.get(i - 1)[0]) {
                throw new TableException(I18n.translate("msg.percentile.error.duplicate_age", rows.get(i)[0] / daysPerUnit));
            }
            ages[i] = rows.get(i)[0];
            ls[i] = rows.get(i)[1];
            ms[i] = rows.get(i)[2];
            ss[i] = rows.get(i)[3];
        }
        return new PercentileTable(gender, measurement, ages, ls, ms, ss, lms);
    }

    /**
     * Accepts English and German words, single letters and the codes 1 and 2, trimmed and in any
     * case. Null or any other text fails the table.
     */
    static Gender genderOf(String text) throws TableException {
        String g = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        return switch (g) {
            case "male", "m", "boy", "boys", "männlich", "maennlich", "1" -> Gender.MALE;
            case "female", "f", "w", "girl", "girls", "weiblich", "2" -> Gender.FEMALE;
            default -> throw new TableException(I18n.translate("msg.percentile.error.gender", text));
        };
    }

    /**
     * Text is upper-cased, with hyphens and spaces turned into underscores, so
     * "head-circumference" becomes HEAD_CIRCUMFERENCE and matches the enum name. A few aliases map
     * to HEIGHT or HEAD_CIRCUMFERENCE.
     */
    static MeasurementType measurementOf(String text) throws TableException {
        String m = text == null ? "" : text.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        switch (m) {
            case "LENGTH", "STATURE", "HEIGHT_LENGTH", "LENGTH_HEIGHT" -> {
                return MeasurementType.HEIGHT;
            }
            case "HEAD", "HEADCIRCUMFERENCE", "HC" -> {
                return MeasurementType.HEAD_CIRCUMFERENCE;
            }
            default -> {
                for (MeasurementType type : MeasurementType.values()) {
                    if (type.name().equals(m)) {
                        return type;
                    }
                }
                throw new TableException(I18n.translate("msg.percentile.error.measurement", text));
            }
        }
    }

    /**
     * Months and years use 365.25-day years, so one month is 30.4375 days. Here "m" means months
     * and "w" weeks, while genderOf reads them as genders.
     */
    private static double daysPer(String unit) throws TableException {
        return switch (unit.trim().toLowerCase(Locale.ROOT)) {
            case "day", "days", "d", "tage" -> 1.0;
            case "week", "weeks", "w", "wochen" -> 7.0;
            case "month", "months", "m", "monate" -> 365.25 / 12;
            case "year", "years", "y", "jahre" -> 365.25;
            default -> throw new TableException(I18n.translate("msg.percentile.error.age_unit", unit));
        };
    }

    /**
     * Returns the first value that is neither null nor blank, untrimmed, or null if there is none.
     * readTable passes "days" last.
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (notBlank(value)) {
                return value;
            }
        }
        return null;
    }

    private static boolean notBlank(String value) {
        return value != null && !value.isBlank();
    }

    private static String stripBom(String line) {
        return line.startsWith("\uFEFF") ? line.substring(1) : line;
    }

    /**
     * Splits on the literal separator, and the limit of -1 keeps trailing empty cells. Each cell
     * is trimmed and loses one pair of surrounding double quotes.
     */
    private static List<String> split(String line, String separator) {
        List<String> cells = new ArrayList<>();
        for (String cell : line.split(java.util.regex.Pattern.quote(separator), -1)) {
            String c = cell.trim();
            if (c.length() >= 2 && c.startsWith("\"") && c.endsWith("\"")) {
                c = c.substring(1, c.length() - 1).trim();
            }
            cells.add(c);
        }
        return cells;
    }

    /**
     * Header names are matched case-insensitively against the trimmed column name. The first match
     * wins, and -1 means the column is absent.
     */
    private static int indexOf(List<String> names, String column) {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(column.trim())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A short row throws IndexOutOfBoundsException and bad text throws NumberFormatException;
     * readTable turns both into a row error.
     */
    private static double number(List<String> cells, int index, boolean decimalComma) {
        String cell = cells.get(index);
        return Double.parseDouble(decimalComma ? cell.replace(',', '.') : cell);
    }
}
