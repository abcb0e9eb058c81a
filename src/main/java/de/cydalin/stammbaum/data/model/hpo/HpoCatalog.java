package de.cydalin.stammbaum.data.model.hpo;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.data.io.AppStorage;
import de.cydalin.stammbaum.data.model.hpo.parser.HpoImportException;
import de.cydalin.stammbaum.data.model.options.StartupArgs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The catalogue of the Human Phenotype Ontology (HPO) read from an OBO file.
 * <p>
 * Three sources exist, in this order of precedence: a catalogue the administrator provides
 * ({@link StartupArgs#getHpoCatalogPath()}), one the user imported (stored as
 * {@value #IMPORT_FILE} in the data folder) and the one bundled with the program
 * ({@value #BUNDLED_RESOURCE}). When the preferred one cannot be read, the next one is used and
 * the reason is kept as load problem.
 * <p>
 * Only {@code [Term]} stanzas are read, with the tags {@code id}, {@code name}, {@code def},
 * {@code synonym}, {@code is_a}, {@code alt_id} and {@code is_obsolete}; the header must contain
 * {@code format-version} and {@code data-version}.
 */
public final class HpoCatalog {

    /** Classpath resource of the bundled catalogue. */
    public static final String BUNDLED_RESOURCE = "/hpo/hp.obo";
    /** File name of the imported catalogue inside the data folder. */
    public static final String IMPORT_FILE = "hpo/hp.obo";
    /** Root of the onset terms ("Onset"). */
    public static final String ONSET_ROOT = "HP:0003674";

    /**
     * Group 1 is the quoted text with its backslash escapes still in place; group 2 is whatever
     * follows the closing quote.
     */
    private static final Pattern QUOTED = Pattern.compile("^\"((?:[^\"\\\\]|\\\\.)*)\"\\s*(.*)$");
    /**
     * The first yyyy-mm-dd in a version string; dates in this form compare correctly as plain
     * strings.
     */
    private static final Pattern DATE = Pattern.compile("(\\d{4}-\\d{2}-\\d{2})");
    /**
     * Accepts language="de", lang=de and similar; the code is stored in lower case.
     */
    private static final Pattern LANGUAGE = Pattern.compile("(?:language|lang)\\s*=\\s*\"?([A-Za-z-]+)\"?");

    /**
     * volatile, so the double-checked locking in getInstance hands out a fully built catalogue.
     */
    private static volatile HpoCatalog current;
    /**
     * Filled lazily; threads racing on the first call each parse the same bundled resource and
     * store the same version.
     */
    private static volatile String referenceVersion;

    /** Where a catalogue comes from. */
    public enum Source {
        BUNDLED,
        IMPORTED,
        ADMIN
    }

    private final Map<String, TermDetails> terms;
    private final Map<String, String> altIds;
    private final Map<String, Map<String, String>> translations;
    private final Map<String, String> laypersonLabels;
    private final String version;
    private final Source source;
    private final String sourceInfo;
    private final Path origin;
    /**
     * Not final: loadActive sets it after construction, before the catalogue is returned.
     */
    private String loadProblem;

    private HpoCatalog(Parsed parsed, Source source, String sourceInfo, Path origin) {
        // Keeps the file order of the LinkedHashMap built by parse, which getOnsetTerms follows.
        this.terms = Collections.unmodifiableMap(parsed.terms);
        this.altIds = parsed.altIds;
        this.translations = parsed.translations;
        this.laypersonLabels = parsed.laypersonLabels;
        this.version = parsed.version;
        this.source = source;
        this.sourceInfo = sourceInfo;
        this.origin = origin;
    }

    // ========== the active catalogue ==========

    /** The active catalogue, loaded on first use. */
    public static HpoCatalog getInstance() {
        // Reading the volatile field once into a local keeps the fast path to a single volatile
        // read.
        HpoCatalog catalog = current;
        if (catalog == null) {
            synchronized (HpoCatalog.class) {
                // Checked again under the lock, since another thread may have loaded it in the
                // meantime.
                if (current == null) {
                    current = loadActive();
                }
                catalog = current;
            }
        }
        return catalog;
    }

    private static HpoCatalog loadActive() {
        List<String> problems = new ArrayList<>();
        // The first source that parses wins; failures of the preferred ones are collected and
        // reported on the bundled catalogue.
        Optional<Path> admin = findAdminImport();
        if (admin.isPresent()) {
            try {
                return fromFile(admin.get(), Source.ADMIN);
            } catch (IOException | HpoImportException e) {
                problems.add(admin.get() + ": " + describe(e));
            }
        }
        Path imported = importedFile();
        if (Files.isRegularFile(imported)) {
            try {
                return fromFile(imported, Source.IMPORTED);
            } catch (IOException | HpoImportException e) {
                problems.add(imported + ": " + describe(e));
            }
        }
        // The bundled catalogue is returned even when empty, so getInstance never yields null.
        HpoCatalog bundled = loadBundled();
        if (bundled.loadProblem != null) {
            problems.add(bundled.loadProblem);
        }
        // Problems of skipped sources come first and the bundled one last, joined with "; "; null
        // when nothing failed.
        bundled.loadProblem = problems.isEmpty() ? null : String.join("; ", problems);
        return bundled;
    }

    private static HpoCatalog loadBundled() {
        try (InputStream in = HpoCatalog.class.getResourceAsStream(BUNDLED_RESOURCE)) {
            if (in == null) {
                // A missing resource gives an empty catalogue instead of an exception; the reason
                // is kept as load problem.
                HpoCatalog empty = new HpoCatalog(new Parsed(), Source.BUNDLED, null, null);
                empty.loadProblem = BUNDLED_RESOURCE + " fehlt";
                return empty;
            }
            return new HpoCatalog(parse(new InputStreamReader(in, StandardCharsets.UTF_8)), Source.BUNDLED, null, null);
        } catch (IOException | HpoImportException e) {
            HpoCatalog empty = new HpoCatalog(new Parsed(), Source.BUNDLED, null, null);
            empty.loadProblem = BUNDLED_RESOURCE + ": " + describe(e);
            return empty;
        }
    }

    private static String describe(Exception e) {
        // An HpoImportException carries an i18n key and arguments and is translated; other
        // exceptions give their message, or "null" when there is none.
        return e instanceof HpoImportException h ? I18n.translate(h.getKey(), h.getArgs()) : String.valueOf(e.getMessage());
    }

    private static HpoCatalog fromFile(Path file, Source source) throws IOException, HpoImportException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // The file name becomes sourceInfo and the full path the origin that install copies
            // from.
            return new HpoCatalog(parse(reader), source, file.getFileName().toString(), file);
        }
    }

    /**
     * Reads an OBO file to be imported; the active catalogue stays unchanged until
     * {@link #install(HpoCatalog)}.
     *
     * @throws HpoImportException when the file is no HPO catalogue in OBO format
     */
    public static HpoCatalog load(Path file) throws IOException, HpoImportException {
        // Only parses; nothing is cached or made active here.
        return fromFile(file, Source.IMPORTED);
    }

    /** Parses OBO text; for tests and for reading catalogues from other sources. */
    public static HpoCatalog parse(String oboText) throws HpoImportException {
        try {
            // A catalogue parsed from text has no origin, so install rejects it.
            return new HpoCatalog(parse(new StringReader(oboText)), Source.IMPORTED, null, null);
        } catch (IOException e) {
            // Wrapped so callers handle a single exception type.
            throw new HpoImportException("msg.error.hpo_read", e, e.getMessage());
        }
    }

    /**
     * Makes an imported catalogue the active one: its file is copied to the data folder, so it is
     * used again on the next start.
     *
     * @throws HpoImportException when an administrator catalogue is in force
     */
    public static void install(HpoCatalog catalog) throws IOException, HpoImportException {
        // An administrator catalogue always takes precedence in loadActive, so an installed one
        // would not be used on the next start.
        if (findAdminImport().isPresent()) {
            throw new HpoImportException("help.hpo.admin");
        }
        if (catalog.origin == null) {
            throw new HpoImportException("msg.error.hpo_no_file");
        }
        Path target = importedFile();
        Files.createDirectories(target.getParent());
        // Paths are compared absolute and normalised, so reinstalling the file already in the data
        // folder skips copying it onto itself.
        if (!catalog.origin.toAbsolutePath().normalize().equals(target.toAbsolutePath().normalize())) {
            Files.copy(catalog.origin, target, StandardCopyOption.REPLACE_EXISTING);
        }
        // The new instance points at the copy in the data folder and reuses the parsed data
        // without reading the file again.
        current = new HpoCatalog(catalog.asParsed(), Source.IMPORTED, catalog.sourceInfo, target);
    }

    /** Removes the imported catalogue; the administrator's or the bundled one becomes active. */
    public static void resetImport() throws IOException {
        // Deleting first makes the following loadActive skip the imported source; a missing file
        // is not an error.
        Files.deleteIfExists(importedFile());
        synchronized (HpoCatalog.class) {
            current = loadActive();
        }
    }

    /** The catalogue file the administrator provides, if it exists. */
    public static Optional<Path> findAdminImport() {
        // A configured path that is not a regular file counts as no administrator catalogue at
        // all.
        return StartupArgs.load().getHpoCatalogPath().filter(Files::isRegularFile);
    }

    private static Path importedFile() {
        return AppStorage.getDataDirectory().resolve(IMPORT_FILE);
    }

    /** Version of the bundled catalogue: catalogues older than this are not accepted for import. */
    public static String getReferenceVersion() {
        String reference = referenceVersion;
        if (reference == null) {
            // Parses the bundled resource, independent of the active catalogue; if it cannot be
            // read the version is null and is computed again on the next call.
            reference = loadBundled().getVersion();
            referenceVersion = reference;
        }
        return reference;
    }

    /**
     * True when the version (e.g. "hp/releases/2024-04-26") is dated before the reference version.
     * Versions without a date are not considered outdated.
     */
    public static boolean isOutdated(String version) {
        Optional<String> date = dateOf(version);
        Optional<String> reference = dateOf(getReferenceVersion());
        // Only the dates are compared: "2024-04-26" is before "2025-01-10". A missing date on
        // either side means not outdated.
        return date.isPresent() && reference.isPresent() && date.get().compareTo(reference.get()) < 0;
    }

    private static Optional<String> dateOf(String version) {
        if (version == null) {
            return Optional.empty();
        }
        Matcher matcher = DATE.matcher(version);
        // The first date in the text counts, wherever it appears.
        return matcher.find() ? Optional.of(matcher.group(1)) : Optional.empty();
    }

    /**
     * Whether a second label is shown next to the English one: for every language other than
     * English.
     */
    public static boolean isSecondaryLabelEnabled() {
        // Only the language code is compared, so every regional English locale also hides the
        // second label.
        return !Locale.ENGLISH.getLanguage().equals(I18n.getCurrentLocale().getLanguage());
    }

    // ========== queries ==========

    public String getVersion() {
        return version;
    }

    public Source getSource() {
        return source;
    }

    /** File name of an imported or administrator catalogue. */
    public Optional<String> getSourceInfo() {
        return Optional.ofNullable(sourceInfo);
    }

    /** Why a preferred catalogue could not be used, if so. */
    public Optional<String> getLoadProblem() {
        return Optional.ofNullable(loadProblem);
    }

    /** Number of terms that are not obsolete. */
    public int getTermCount() {
        // Counted anew on every call; alternative ids are no terms and are not counted.
        return (int) terms.values().stream().filter(t -> !t.isObsolete()).count();
    }

    /** True for an id or alternative id of a term that is not obsolete. */
    public boolean containsTerm(String id) {
        return findTerm(id).filter(t -> !t.isObsolete()).isPresent();
    }

    /** The term with this id or alternative id. */
    public Optional<TermDetails> findTerm(String id) {
        if (id == null) {
            return Optional.empty();
        }
        // Surrounding blanks are ignored; a primary id wins over the same string used as alt_id.
        String key = id.strip();
        TermDetails term = terms.get(key);
        // An alternative id leads to its primary term; if that id has no term, the result is
        // empty.
        if (term == null && altIds.containsKey(key)) {
            term = terms.get(altIds.get(key));
        }
        return Optional.ofNullable(term);
    }

    /**
     * A second label of the term: its translation into the current language, otherwise its
     * layperson synonym.
     */
    public Optional<SecondaryLabel> findSecondaryLabel(String id) {
        Optional<TermDetails> term = findTerm(id);
        if (term.isEmpty()) {
            return Optional.empty();
        }
        // Translations and layperson labels are keyed by the primary id, so an alternative id is
        // resolved first.
        String termId = term.get().getId();
        String language = I18n.getCurrentLocale().getLanguage();
        // Keys are lower-case language codes, as stored by addTerm.
        String translated = translations.getOrDefault(termId, Map.of()).get(language);
        if (translated != null) {
            return Optional.of(new SecondaryLabel(translated, "label.hpo.secondary_translation"));
        }
        return Optional.ofNullable(laypersonLabels.get(termId)).map(text -> new SecondaryLabel(text, "label.hpo.secondary_layperson"));
    }

    /**
     * The terms below "Onset" (HP:0003674), parents before their children, in file order; obsolete
     * terms are left out.
     */
    public List<Term> getOnsetTerms() {
        // A term is listed under each of its parents, so it can be reached more than once; seen
        // keeps only the first visit and stops cycles.
        Map<String, List<TermDetails>> childrenByParent = new HashMap<>();
        for (TermDetails term : terms.values()) {
            for (String parent : term.getParents()) {
                childrenByParent.computeIfAbsent(parent, k -> new ArrayList<>()).add(term);
            }
        }
        List<Term> result = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        Deque<TermDetails> stack = new ArrayDeque<>();
        List<TermDetails> roots = childrenByParent.getOrDefault(ONSET_ROOT, List.of());
        // Pushed in reverse, so the first child in file order is popped first, giving a
        // depth-first order that follows the file.
        for (int i = roots.size() - 1; i >= 0; i--) {
            stack.push(roots.get(i));
        }
        while (!stack.isEmpty()) {
            TermDetails term = stack.pop();
            // An obsolete term is skipped together with every descendant reached only through it,
            // since its children are never pushed.
            if (!seen.add(term.getId()) || term.isObsolete()) {
                continue;
            }
            // Score 0: this list is not a search result.
            result.add(new Term(term, 0));
            List<TermDetails> children = childrenByParent.getOrDefault(term.getId(), List.of());
            for (int i = children.size() - 1; i >= 0; i--) {
                stack.push(children.get(i));
            }
        }
        return result;
    }

    /**
     * Terms whose id, name or synonym contains the query (case-insensitive), best matches first:
     * exact id, exact name, name starting with the query, name containing it, synonym containing
     * it; shorter names first within a rank. Obsolete terms are left out.
     */
    public List<Term> search(String query, int limit) {
        if (query == null || query.isBlank() || limit <= 0) {
            return List.of();
        }
        // Locale.ROOT keeps lower-casing independent of the user's language, such as the dotted
        // and dotless i in Turkish.
        String q = query.strip().toLowerCase(Locale.ROOT);
        List<Term> hits = new ArrayList<>();
        for (TermDetails term : terms.values()) {
            if (term.isObsolete()) {
                continue;
            }
            int score = score(term, q);
            if (score > 0) {
                hits.add(new Term(term, score));
            }
        }
        // Higher score first, then shorter label, then id, so the same query always gives the same
        // order.
        hits.sort(Comparator.comparingInt(Term::getScore).reversed()
                .thenComparingInt(t -> t.getDetails().getLabel().length())
                .thenComparing(t -> t.getDetails().getId()));
        // List.copyOf gives an unmodifiable list detached from hits.
        return hits.size() > limit ? List.copyOf(hits.subList(0, limit)) : List.copyOf(hits);
    }

    private static int score(TermDetails term, String q) {
        String label = term.getLabel().toLowerCase(Locale.ROOT);
        // The first matching rule decides; 0 means no hit. An id only containing the query, such
        // as "0001", gets the lowest rank.
        if (term.getId().equalsIgnoreCase(q)) {
            return 5;
        }
        if (label.equals(q)) {
            return 4;
        }
        if (label.startsWith(q)) {
            return 3;
        }
        if (label.contains(q)) {
            return 2;
        }
        boolean synonym = term.getSynonyms().stream().anyMatch(s -> s.toLowerCase(Locale.ROOT).contains(q));
        return synonym || term.getId().toLowerCase(Locale.ROOT).contains(q) ? 1 : 0;
    }

    private Parsed asParsed() {
        Parsed parsed = new Parsed();
        // Copies into fresh maps; terms keeps its order because Parsed uses a LinkedHashMap.
        parsed.terms.putAll(terms);
        parsed.altIds.putAll(altIds);
        parsed.translations.putAll(translations);
        parsed.laypersonLabels.putAll(laypersonLabels);
        parsed.version = version;
        return parsed;
    }

    // ========== OBO parsing ==========

    private static final class Parsed {
        /**
         * Id to term, in file order.
         */
        final Map<String, TermDetails> terms = new LinkedHashMap<>();
        /**
         * Alternative id to primary id; a later term claiming the same alt_id replaces the earlier
         * mapping.
         */
        final Map<String, String> altIds = new HashMap<>();
        /**
         * Primary id to lower-case language code to translated label; the first synonym per
         * language is kept.
         */
        final Map<String, Map<String, String>> translations = new HashMap<>();
        /**
         * Primary id to its first layperson synonym.
         */
        final Map<String, String> laypersonLabels = new HashMap<>();
        String version;
    }

    private static Parsed parse(Reader source) throws IOException, HpoImportException {
        Parsed parsed = new Parsed();
        BufferedReader reader = new BufferedReader(source);
        // True until the first stanza header; only then are format-version and data-version read.
        boolean header = true;
        boolean formatVersion = false;
        boolean inTerm = false;
        int lineNumber = 0;
        int stanzaLine = 0;
        Map<String, List<String>> stanza = new LinkedHashMap<>();
        String line;
        while ((line = reader.readLine()) != null) {
            lineNumber++;
            String text = line.strip();
            // Blank lines and lines starting with ! are OBO comments.
            if (text.isEmpty() || text.startsWith("!")) {
                continue;
            }
            // A stanza header ends the previous stanza, so a pending [Term] is stored first.
            if (text.startsWith("[") && text.endsWith("]")) {
                // format-version must appear before the first stanza, otherwise the file is not
                // accepted as OBO.
                if (header && !formatVersion) {
                    throw new HpoImportException("msg.error.hpo_not_obo");
                }
                if (inTerm) {
                    addTerm(parsed, stanza, stanzaLine);
                }
                header = false;
                // Other stanza types, such as [Typedef], are read but their tags are dropped.
                inTerm = text.equals("[Term]");
                stanza = new LinkedHashMap<>();
                stanzaLine = lineNumber;
                continue;
            }
            int colon = text.indexOf(':');
            // Also catches a line starting with a colon; any such line aborts the whole import
            // with its line number.
            if (colon <= 0) {
                throw new HpoImportException("format.hpo.invalid_line", lineNumber, text);
            }
            // Only the first colon splits, so a value like HP:0000118 keeps its own.
            String tag = text.substring(0, colon).strip();
            String value = text.substring(colon + 1).strip();
            if (header) {
                if (tag.equals("format-version")) {
                    formatVersion = true;
                } else if (tag.equals("data-version")) {
                    // If data-version appears twice, the last one counts.
                    parsed.version = value;
                }
            } else if (inTerm) {
                // Repeated tags keep all values in order; first() later takes the earliest.
                stanza.computeIfAbsent(tag, k -> new ArrayList<>()).add(value);
            }
        }
        // A file with only a header and no stanza still needs format-version.
        if (header && !formatVersion) {
            throw new HpoImportException("msg.error.hpo_not_obo");
        }
        if (inTerm) {
            addTerm(parsed, stanza, stanzaLine);
        }
        if (parsed.version == null || parsed.version.isBlank()) {
            throw new HpoImportException("msg.error.hpo_no_version");
        }
        // At least one id must start with HP:, so an ontology in OBO format with other ids is
        // rejected; obsolete terms count too.
        if (parsed.terms.values().stream().noneMatch(t -> t.getId().startsWith("HP:"))) {
            throw new HpoImportException("msg.error.hpo_no_terms");
        }
        return parsed;
    }

    private static void addTerm(Parsed parsed, Map<String, List<String>> stanza, int line) throws HpoImportException {
        String id = first(stanza, "id");
        String name = first(stanza, "name");
        // An empty name is allowed; only a missing name or a blank id rejects the file, reporting
        // the line of its [Term] header.
        if (id == null || id.isBlank() || name == null) {
            throw new HpoImportException("format.hpo.invalid_term", line);
        }
        id = stripComment(id);
        // def holds a quoted text followed by references; only the text is kept, or the raw value
        // when it is not quoted.
        String description = Optional.ofNullable(first(stanza, "def")).map(HpoCatalog::quoted).orElse(null);
        List<String> synonyms = new ArrayList<>();
        for (String synonym : stanza.getOrDefault("synonym", List.of())) {
            Matcher matcher = QUOTED.matcher(synonym);
            // A synonym without a quoted text is ignored.
            if (!matcher.matches()) {
                continue;
            }
            String text = unescape(matcher.group(1));
            String rest = matcher.group(2);
            Matcher language = LANGUAGE.matcher(rest);
            // A synonym with a language marker counts as a translation and is left out of the
            // search synonyms.
            if (language.find()) {
                // The first synonym per language wins; keyed by the cleaned id so
                // findSecondaryLabel finds it.
                parsed.translations.computeIfAbsent(id, k -> new HashMap<>()).putIfAbsent(language.group(1).toLowerCase(Locale.ROOT), text);
                continue;
            }
            // A layperson synonym stays a search synonym too; only the first one becomes the
            // second label.
            if (rest.contains("layperson")) {
                parsed.laypersonLabels.putIfAbsent(id, text);
            }
            synonyms.add(text);
        }
        // A value like "HP:0000118 ! Phenotypic abnormality" keeps only the id.
        List<String> parents = stanza.getOrDefault("is_a", List.of()).stream().map(HpoCatalog::stripComment).toList();
        // Only the text true, in any case, marks a term obsolete; a missing tag means false.
        boolean obsolete = "true".equalsIgnoreCase(Optional.ofNullable(first(stanza, "is_obsolete")).orElse("false").strip());
        // A repeated id replaces the earlier term but keeps its position in the LinkedHashMap.
        parsed.terms.put(id, new TermDetails(id, unescape(stripComment(name)), description, synonyms, parents, obsolete));
        for (String alt : stanza.getOrDefault("alt_id", List.of())) {
            parsed.altIds.put(stripComment(alt), id);
        }
    }

    private static String first(Map<String, List<String>> stanza, String tag) {
        List<String> values = stanza.get(tag);
        return values == null || values.isEmpty() ? null : values.getFirst();
    }

    /** Removes a trailing "! comment" and "{modifiers}" from an unquoted value. */
    private static String stripComment(String value) {
        String result = value;
        // A comment needs a blank before the !, so a ! inside a value stays. "HP:1 {x} ! y" gives
        // "HP:1".
        int bang = result.indexOf(" !");
        if (bang >= 0) {
            result = result.substring(0, bang);
        }
        int brace = result.indexOf(" {");
        if (brace >= 0) {
            result = result.substring(0, brace);
        }
        return result.strip();
    }

    private static String quoted(String value) {
        Matcher matcher = QUOTED.matcher(value);
        // An unquoted value is returned unchanged, escapes included.
        return matcher.matches() ? unescape(matcher.group(1)) : value;
    }

    private static String unescape(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A lone backslash at the end is kept as it is.
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                out.append(switch (next) {
                    case 'n' -> '\n';
                    case 't' -> '\t';
                    // Any other escaped character stands for itself, so \" gives a quote and \\
                    // one backslash.
                    default -> next;
                });
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    // ========== value classes ==========

    /** The data of one term. */
    public static final class TermDetails {
        private final String id;
        private final String label;
        private final String description;
        private final List<String> synonyms;
        private final List<String> parents;
        private final boolean obsolete;

        public TermDetails(String id, String label, String description, List<String> synonyms, List<String> parents, boolean obsolete) {
            this.id = id;
            this.label = label;
            this.description = description;
            // The lists cannot be changed through this object, and null elements are rejected.
            this.synonyms = List.copyOf(synonyms);
            this.parents = List.copyOf(parents);
            this.obsolete = obsolete;
        }

        public String getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }

        /** The definition, or null. */
        public String getDescription() {
            return description;
        }

        public List<String> getSynonyms() {
            return synonyms;
        }

        /** Ids of the direct parents (is_a). */
        public List<String> getParents() {
            return parents;
        }

        public boolean isObsolete() {
            return obsolete;
        }

        @Override
        public String toString() {
            return label + " (" + id + ")";
        }
    }

    /** A term as offered in a list, with the rank of a search hit (higher is better). */
    public static final class Term {
        private final TermDetails details;
        private final int score;

        public Term(TermDetails details, int score) {
            this.details = details;
            this.score = score;
        }

        public TermDetails getDetails() {
            return details;
        }

        public int getScore() {
            return score;
        }

        @Override
        public String toString() {
            return details.toString();
        }
    }

    /** A second label of a term and the i18n key naming where it comes from. */
    public static final class SecondaryLabel {
        private final String text;
        private final String sourceKey;

        public SecondaryLabel(String text, String sourceKey) {
            this.text = text;
            this.sourceKey = sourceKey;
        }

        public String getText() {
            return text;
        }

        public String getSourceKey() {
            return sourceKey;
        }
    }
}
