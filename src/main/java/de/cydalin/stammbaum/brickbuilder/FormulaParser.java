/*
 * Turns the conditions, score formulas and sentence templates of text modules into trees of
 * closures and evaluates them against per-person variable maps, yielding either a scored letter or
 * the pieces of a text letter. Both builders follow one path: a Family supplies one variable map
 * for the proband, or one per matching relative, and applyingModules keeps the modules whose
 * condition holds for at least one map and drops suppressed ones. The caller then sums formulas or
 * renders templates for each kept map. Source text passes through tokenize, the recursive-descent
 * Parser and Node closures, while template text is split by the placeholder pattern into literal
 * text and Placeholder parts. The value helpers at the end compare and combine loosely: they
 * unwrap Optional, read numeric text as numbers and treat enums by name, and errors surface as
 * FormulaException, wrapped once with the module by evaluateIn.
 */
package de.cydalin.stammbaum.brickbuilder;

import de.cydalin.stammbaum.brickbuilder.preview.LetterPreview;
import de.cydalin.stammbaum.brickbuilder.preview.ScoreEntry;
import de.cydalin.stammbaum.brickbuilder.preview.ScorePreview;
import de.cydalin.stammbaum.brickbuilder.relation.MethodInvoker;
import de.cydalin.stammbaum.brickbuilder.relation.RelationResolver;
import de.cydalin.stammbaum.brickbuilder.ui.Section;
import de.cydalin.stammbaum.brickbuilder.ui.editor.BrickbuilderEditor;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.data.model.Person;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

/**
 * Evaluates the text modules of a letter for a person.
 * <p>
 * A module applies when it is active, belongs to the letter and its condition holds. Conditions
 * and score formulas are expressions over the lexicon variables ({@link LexiconBuilder}):
 * {@code p.key} for the proband, {@code t.key} for the relative a module of scope T is evaluated
 * for, {@code s.key} for the family, and {@code relation}. Lexicon methods that take arguments are
 * called as {@code key.invoke('A', 'B')}. The expressions know {@code && || !}, the comparisons
 * {@code == != < > <= >=}, the text operators {@code =~ !~} (regular expression),
 * {@code =^ =$} (starts/ends with), arithmetic, {@code a ? b : c} and the functions
 * {@code min max abs round empty}.
 * <p>
 * In a sentence template, {@code {key}} and {@code {key(a,b)}} are replaced by the value of the
 * variable.
 * <p>
 * Modules suppressed by an applying module are left out; when modules suppress each other in a
 * cycle, all of them are left out.
 */
public final class FormulaParser {

    /**
     * Day, month and four-digit year; format uses it for both dates and date-times, so the time of
     * a LocalDateTime is dropped.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    /**
     * Group 1 is a dotted path of letters, digits and underscores, group 2 the optional text
     * inside parentheses; whitespace inside the braces is allowed, so { p.name } matches with path
     * p, name. Group 2 is non-greedy up to the first closing parenthesis, so an argument cannot
     * contain one. Braces that do not fit, such as {a b}, stay in the text as written.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\s*([A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)*)\\s*(?:\\((.*?)\\))?\\s*}");

    private FormulaParser() {
    }

    /**
     * Checks the syntax of a formula or condition.
     *
     * @return null if the formula is valid (a blank formula is), else a description of the error
     */
    public static String validate(final String formula) {
        // A blank formula counts as no condition elsewhere (compile leaves it null), so it is
        // valid here too.
        if (formula == null || formula.isBlank()) return null;
        try {
            // Only parsing runs: unknown functions, wrong argument counts and method calls other
            // than invoke are reported, while unknown variables show up only when the formula is
            // evaluated against real values.
            parse(formula);
            return null;
        } catch (FormulaException e) {
            // The message was already translated by the FormulaException constructor.
            return e.getMessage();
        }
    }

    /**
     * Computes a score letter for a person. Every applying module of the letter adds the value of
     * its formula (summed over the relatives for scope T) to each score section whose categories
     * contain the module's section. The total is the final formula over the section ids, or the
     * sum of the sections if there is no final formula. Without a person all sections are 0.
     *
     * @throws FormulaException if a condition or formula cannot be evaluated
     */
    public static ScorePreview buildScore(final ScoreLetter letter, final List<TextModule> modules, final Person person) {
        // LinkedHashMap keeps the letter's section order for the preview; every section starts at
        // 0 so it appears even when no module adds to it.
        Map<String, Double> sectionValues = new LinkedHashMap<>();
        Map<String, List<ScoreEntry>> sectionEntries = new LinkedHashMap<>();
        for (ScoreLetter.ScoreSection section : letter.getSections()) {
            sectionValues.put(section.getId(), 0.0);
            sectionEntries.put(section.getId(), new ArrayList<>());
        }
        // Without a person the module loop is skipped, but the final formula below still runs over
        // the zeros.
        if (person != null) {
            Family family = new Family(person);
            // Parsed formulas are kept only for this call, keyed by module id; compile(m, true)
            // reads the template as a formula rather than as sentence text.
            Map<Integer, Compiled> parsed = new HashMap<>();
            java.util.function.Function<TextModule, Compiled> compiler =
                    m -> parsed.computeIfAbsent(m.getId(), id -> compile(m, true));
            Map<TextModule, List<Map<String, Object>>> applying = applyingModules(letter, modules, family, compiler);
            for (var entry : applying.entrySet()) {
                TextModule module = entry.getKey();
                // This hits the cache filled while applyingModules checked the conditions, so each
                // module is parsed once per call.
                Compiled compiled = compiler.apply(module);
                double value = 0;
                // For scope T there is one map per matching relative, so a formula of 2 that
                // applies for three relatives gives 6; other scopes have a single map for the
                // proband.
                for (Map<String, Object> values : entry.getValue()) {
                    value += evaluateIn(module, () -> {
                        // A module without formula, or whose formula yields something that is not
                        // a number, adds 0 but still gets an entry below.
                        Double d = compiled.formula == null ? null : number(compiled.formula.eval(lexiconVariables(values)));
                        return d == null ? 0.0 : d;
                    });
                }
                // A module counts in every section whose categories list its section, so the same
                // value can go into several sections; a section with null categories takes
                // nothing.
                for (ScoreLetter.ScoreSection section : letter.getSections()) {
                    if (section.getCategories() != null && section.getCategories().contains(module.getSection())) {
                        sectionEntries.get(section.getId()).add(new ScoreEntry(module, value));
                        sectionValues.merge(section.getId(), value, Double::sum);
                    }
                }
            }
        }
        double total;
        if (letter.getFinalFormula() == null || letter.getFinalFormula().isBlank()) {
            total = sectionValues.values().stream().mapToDouble(Double::doubleValue).sum();
        } else {
            // Section ids become the variable names: with sections a = 3 and b = 1, the final
            // formula a + b * 2 gives 5. The path is joined again with dots, so an id containing
            // dots is still found.
            Map<String, Object> byId = new HashMap<>(sectionValues);
            Double result = number(parse(letter.getFinalFormula()).eval(path -> {
                String name = String.join(".", path);
                // Nothing here is looked up in the lexicon; any name that is not a section id is
                // an error. This evaluation is not wrapped by evaluateIn, so its errors carry no
                // module.
                if (!byId.containsKey(name)) throw new FormulaException("formula.error.unknown_variable", name);
                return byId.get(name);
            }));
            // A result that is not a number, such as text, gives a total of 0.
            total = result == null ? 0 : result;
        }
        return new ScorePreview(sectionValues, sectionEntries, total);
    }

    /**
     * Builds the text of a plain letter. It keeps the parsed conditions and templates per module
     * between builds; {@link #invalidate(TextModule)} drops them for a module.
     */
    public static class PreviewBuilder {
        /**
         * Keyed by module id and filled lazily by compiled; an entry is checked against the
         * module's current sources before it is reused.
         */
        private final Map<Integer, Compiled> cache = new ConcurrentHashMap<>();

        /**
         * The pieces of the letter for the person, in letter order (section, then priority, then
         * name): one piece per applying module (per relative for scope T), with separator pieces
         * between them (a space within a section, an empty line between sections). Without a
         * letter or person the list is empty.
         *
         * @throws FormulaException if a condition or template cannot be evaluated
         */
        public List<LetterPreview> build(final Letter letter, final List<TextModule> modules, final Person person) {
            if (letter == null || person == null) return List.of();
            Family family = new Family(person);
            // Conditions are parsed through the same cache that rendering uses below, so each
            // module is parsed at most once per build.
            Map<TextModule, List<Map<String, Object>>> applying = applyingModules(letter, modules, family, this::compiled);
            List<LetterPreview> pieces = new ArrayList<>();
            Section lastSection = null;
            for (var entry : applying.entrySet()) {
                TextModule module = entry.getKey();
                Compiled compiled = compiled(module);
                for (Map<String, Object> values : entry.getValue()) {
                    // Each matching relative gives its own piece, rendered with that relative's
                    // variable map; leading and trailing whitespace is stripped.
                    String text = evaluateIn(module, () -> render(compiled.template, values)).strip();
                    // Text that renders empty, e.g. a template of placeholders whose values are
                    // missing, adds neither a piece nor a separator and leaves lastSection
                    // unchanged.
                    if (text.isEmpty()) continue;
                    if (!pieces.isEmpty()) {
                        // Trace for modules A and B in one section and C in another: A, space, B,
                        // empty line, C. No separator goes before the first piece; sections are
                        // compared with ==.
                        pieces.add(new LetterPreview(null, module.getSection() == lastSection ? " " : "\n\n"));
                    }
                    pieces.add(new LetterPreview(module, text));
                    lastSection = module.getSection();
                }
            }
            return pieces;
        }

        /** Drops what was kept for the module, so its next build parses it again. */
        public void invalidate(final TextModule module) {
            // Null is ignored; removing an id that was never kept does nothing.
            if (module != null) cache.remove(module.getId());
        }

        private Compiled compiled(final TextModule module) {
            Compiled kept = cache.get(module.getId());
            // A module can change without an invalidate (e.g. an import keeps the ids), so the
            // kept parse is only used while the sources are the same.
            if (kept != null && kept.matches(module)) return kept;
            // Compiled as sentence text (formula false) and stored under the id, replacing a stale
            // entry.
            Compiled fresh = compile(module, false);
            cache.put(module.getId(), fresh);
            return fresh;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Modules
    // ------------------------------------------------------------------------------------------

    /** Parsed condition and template (sentence parts or formula) of a module. */
    private static final class Compiled {
        /**
         * The sources as they were when parsed, so matches can tell whether the module has changed
         * since.
         */
        final String conditionSource;
        final String templateSource;
        /**
         * Null when the module has no condition, meaning it holds for every variable map.
         */
        final Node condition;
        /**
         * Literal strings and Placeholder parts in order; empty in formula mode.
         */
        final List<Object> template;
        /**
         * Set only in formula mode, and null when the formula is blank.
         */
        final Node formula;

        Compiled(final String conditionSource, final String templateSource, final Node condition,
                 final List<Object> template, final Node formula) {
            this.conditionSource = conditionSource;
            this.templateSource = templateSource;
            this.condition = condition;
            this.template = template;
            this.formula = formula;
        }

        /**
         * Compares by content with Objects.equals, so two null sources also match.
         */
        boolean matches(final TextModule module) {
            return Objects.equals(conditionSource, module.getCondition())
                    && Objects.equals(templateSource, module.getTemplate());
        }
    }

    /**
     * Runs inside evaluateIn so a parse error names the module. With formula true the template is
     * one expression; otherwise it is split into text and placeholders, which cannot fail because
     * unmatched braces stay literal.
     */
    private static Compiled compile(final TextModule module, final boolean formula) {
        return evaluateIn(module, () -> {
            String condition = module.getCondition();
            String template = module.getTemplate();
            Node conditionNode = condition == null || condition.isBlank() ? null : parse(condition);
            if (formula) {
                return new Compiled(condition, template, conditionNode, List.of(),
                        template == null || template.isBlank() ? null : parse(template));
            }
            return new Compiled(condition, template, conditionNode, parseTemplate(template), null);
        });
    }

    /**
     * The modules of the letter that apply, in letter order, each with the variable maps it
     * applies for; suppressed modules are removed.
     */
    private static Map<TextModule, List<Map<String, Object>>> applyingModules(
            final Letter letter, final List<TextModule> modules, final Family family,
            final java.util.function.Function<TextModule, Compiled> compiler) {
        // Nulls, inactive modules and modules not chosen for the letter are dropped, then sorted
        // by the editor's module order; the LinkedHashMap below keeps that order for the builders.
        List<TextModule> candidates = modules.stream()
                .filter(Objects::nonNull)
                .filter(TextModule::isActive)
                .filter(m -> letter.getModuleIds().contains(m.getId()))
                .sorted(BrickbuilderEditor.MODULE_ORDER)
                .toList();
        Map<TextModule, List<Map<String, Object>>> applying = new LinkedHashMap<>();
        for (TextModule module : candidates) {
            Compiled compiled = compiler.apply(module);
            List<Map<String, Object>> matches = new ArrayList<>();
            // A module applies when its condition holds for at least one map; a scope T module
            // with no relative in its section has no maps and so never applies, even without a
            // condition.
            for (Map<String, Object> values : family.valuesFor(module)) {
                boolean holds = compiled.condition == null
                        || evaluateIn(module, () -> truthy(compiled.condition.eval(lexiconVariables(values))));
                if (holds) matches.add(values);
            }
            if (!matches.isEmpty()) applying.put(module, matches);
        }
        // Ids are gathered from every applying module, including ones that are themselves
        // suppressed: if A suppresses B and B suppresses C, both B and C are removed.
        Set<Integer> suppressed = applying.keySet().stream()
                .flatMap(m -> m.getSuppressedIds().stream())
                .collect(Collectors.toSet());
        // Removing through keySet takes the entries out of the map and keeps the order of the
        // rest.
        applying.keySet().removeIf(m -> suppressed.contains(m.getId()));
        return applying;
    }

    /**
     * The proband and the variable maps of the persons the modules are evaluated for. Maps are
     * built once per person.
     */
    private static final class Family {
        private final Person proband;
        /**
         * One map per person, so a person reached by several modules reuses it; each map is built
         * for the pair of proband and that person.
         */
        private final Map<Person, Map<String, Object>> values = new HashMap<>();
        /**
         * Null until the first scope T module needs it.
         */
        private List<Person> relatives;

        Family(final Person proband) {
            this.proband = proband;
            // Fills the lexicon registry if it is empty, before any value map is built or a key is
            // checked with isRegistered.
            if (LexiconBuilder.sortedEntries().isEmpty()) LexiconBuilder.rebuild();
        }

        List<Map<String, Object>> valuesFor(final TextModule module) {
            // Any scope other than T is evaluated once, with the proband's own map.
            if (module.getScope() != TextModule.Scope.T) return List.of(valuesOf(proband));
            List<Map<String, Object>> result = new ArrayList<>();
            for (Person relative : relatives()) {
                // A relative belongs to the module when the section RelationResolver gives for the
                // pair equals the module's section.
                if (new RelationResolver(proband, relative).getSection() == module.getSection()) {
                    result.add(valuesOf(relative));
                }
            }
            return result;
        }

        private Map<String, Object> valuesOf(final Person other) {
            // computeIfAbsent builds the map on the first request and returns the same map
            // afterwards.
            return values.computeIfAbsent(other, o -> LexiconBuilder.createValueMap(proband, o));
        }

        private List<Person> relatives() {
            if (relatives == null) {
                // The set removes duplicates and then takes in the proband, so the proband is
                // itself a candidate for scope T.
                Set<Person> bloodline = new HashSet<>(RelationResolver.bloodline(proband));
                bloodline.add(proband);
                // Sorted by sortKey so scope T pieces come out in a stable order.
                relatives = bloodline.stream().sorted(Comparator.comparing(Person::sortKey)).toList();
            }
            return relatives;
        }
    }

    /** Looks a dotted key up in the nested variable map of {@link LexiconBuilder#createValueMap}. */
    private static Variables lexiconVariables(final Map<String, Object> values) {
        // Walks the path one key at a time through nested maps. Example: for p.father.name with
        // p.father null, the third step finds null and the lookup gives null instead of an error.
        return path -> {
            Object current = values;
            for (int i = 0; i < path.size(); i++) {
                if (current == null) return null;
                // Reached when a step lands on a value that is not a map or on an absent key, e.g.
                // p.name.first where p.name is text.
                if (!(current instanceof Map<?, ?> map) || !map.containsKey(path.get(i))) {
                    String key = String.join(".", path);
                    // A registered variable without a value (its source object is missing) is
                    // null; anything else is a typing error in the rule.
                    if (LexiconBuilder.isRegistered(key)) return null;
                    throw new FormulaException("formula.error.unknown_variable", key);
                }
                current = map.get(path.get(i));
            }
            // The last value is returned as stored, which may be null or an Optional.
            return current;
        };
    }

    /**
     * Adds the module to a FormulaException once: an exception that already carries a module is
     * rethrown unchanged, so nested calls do not wrap it twice. Other exceptions pass through
     * untouched.
     */
    private static <T> T evaluateIn(final TextModule module, final java.util.function.Supplier<T> work) {
        try {
            return work.get();
        } catch (FormulaException e) {
            if (e.module != null) throw e;
            // The new message holds the module's text form and the original translated message.
            FormulaException wrapped = new FormulaException("formula.error.in_module", module.toString(), e.getMessage());
            wrapped.module = module;
            throw wrapped;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Templates
    // ------------------------------------------------------------------------------------------

    /** A {@code {key}} or {@code {key(args)}} placeholder. */
    private record Placeholder(List<String> path, List<String> args) {
    }

    private static List<Object> parseTemplate(final String template) {
        List<Object> parts = new ArrayList<>();
        // A null template renders as empty text.
        if (template == null) return parts;
        Matcher m = PLACEHOLDER.matcher(template);
        int last = 0;
        while (m.find()) {
            // Literal text between placeholders is kept as a String part.
            if (m.start() > last) parts.add(template.substring(last, m.start()));
            List<String> args = null;
            if (m.group(2) != null) {
                // Arguments stay plain text: split at commas and trimmed, with quotes kept, so
                // {k(a, b)} passes the strings a and b, and a comma inside an argument cannot be
                // written.
                args = m.group(2).isBlank() ? List.of()
                        : java.util.Arrays.stream(m.group(2).split(",")).map(String::trim).toList();
            }
            // Dots in group 1 separate the path segments, as in expressions.
            parts.add(new Placeholder(List.of(m.group(1).split("\\.")), args));
            last = m.end();
        }
        // Text after the last placeholder; a template with no placeholders becomes a single String
        // part.
        if (last < template.length()) parts.add(template.substring(last));
        return parts;
    }

    private static String render(final List<Object> parts, final Map<String, Object> values) {
        Variables variables = lexiconVariables(values);
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            if (part instanceof Placeholder p) {
                // Looked up like an expression variable, so an unknown key fails unless the
                // lexicon registers it.
                Object value = variables.get(p.path());
                // The path joined with dots names the call in error messages.
                if (p.args() != null) value = invoke(value, String.join(".", p.path()), p.args().toArray());
                sb.append(format(value));
            } else {
                sb.append(part);
            }
        }
        return sb.toString();
    }

    /** The text a value gives in a letter. */
    private static String format(final Object value) {
        // Optional is unwrapped first; an empty one renders as empty text.
        Object v = value instanceof Optional<?> o ? o.orElse(null) : value;
        if (v == null) return "";
        // Examples: 2.0 gives 2 and 2.5 gives 2.5.
        if (v instanceof Double || v instanceof Float) return formatNumber(((Number) v).doubleValue());
        // Integer and other whole types print as they are.
        if (v instanceof Number) return v.toString();
        if (v instanceof LocalDate d) return d.format(DATE_FORMAT);
        if (v instanceof LocalDateTime d) return d.format(DATE_FORMAT);
        // Elements are formatted one by one, so a list of dates becomes the dates joined by a
        // comma and a space.
        if (v instanceof Collection<?> c) return c.stream().map(FormulaParser::format).collect(Collectors.joining(", "));
        // Everything else, such as text and enum constants, is left to I18n.translateValue.
        return I18n.translateValue(v);
    }

    private static String formatNumber(final double value) {
        // Whole finite numbers print without a fraction; NaN fails the rint test and infinity is
        // excluded, so both print as String.valueOf gives them.
        return value == Math.rint(value) && !Double.isInfinite(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    // ------------------------------------------------------------------------------------------
    // Expressions
    // ------------------------------------------------------------------------------------------

    /** A formula that cannot be parsed or evaluated; the message is translated. */
    public static class FormulaException extends RuntimeException {
        /**
         * Set by evaluateIn on the wrapping exception; a non-null value marks the exception as
         * already naming its module.
         */
        private transient TextModule module;

        FormulaException(final String key, final Object... args) {
            // The message is translated once, here, from the key and arguments.
            super(I18n.translate(key, args));
        }
    }

    /** Resolves a dotted variable name. */
    @FunctionalInterface
    private interface Variables {
        /**
         * Receives the dotted name already split, e.g. p.age as p and age; the two lambdas in this
         * class walk the lexicon maps or look up section ids.
         */
        Object get(List<String> path);
    }

    /**
     * A parsed expression is a tree of closures: it is built once and evaluated against different
     * variable maps, and no node keeps state between calls.
     */
    @FunctionalInterface
    private interface Node {
        Object eval(Variables variables);
    }

    /**
     * END is added once after the last token so the parser can always peek.
     */
    private enum TokenType { NUMBER, STRING, IDENT, OP, END }

    private record Token(TokenType type, String text, int pos) {
        /**
         * The words and, or, not and invoke come as IDENT tokens, so the same check serves symbols
         * and words.
         */
        boolean is(final String op) {
            return (type == TokenType.OP || type == TokenType.IDENT) && text.equals(op);
        }
    }

    /**
     * The tokenizer takes the first entry that prefixes the input, so two-character operators come
     * first: with < before <=, a <= b would read < and then fail on =.
     */
    private static final List<String> OPERATORS = List.of(
            "==", "!=", "<=", ">=", "=~", "!~", "=^", "=$", "!^", "!$", "&&", "||",
            "<", ">", "+", "-", "*", "/", "%", "!", "(", ")", ",", ".", "?", ":");

    private static List<Token> tokenize(final String src) {
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        while (i < src.length()) {
            char c = src.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            // A digit right after a dot starts a name, so p.kids.0 reads as a path with segment 0
            // rather than as a number.
            boolean afterDot = !tokens.isEmpty() && tokens.get(tokens.size() - 1).is(".");
            // Names may contain any Unicode letter, digits and underscores.
            if (Character.isLetter(c) || c == '_' || (afterDot && Character.isDigit(c))) {
                int start = i;
                while (i < src.length() && (Character.isLetterOrDigit(src.charAt(i)) || src.charAt(i) == '_')) i++;
                tokens.add(new Token(TokenType.IDENT, src.substring(start, i), start));
            } else if (Character.isDigit(c)) {
                int start = i;
                while (i < src.length() && Character.isDigit(src.charAt(i))) i++;
                // A fraction is read only when a digit follows the dot: 3.25 is one number, while
                // 1.x gives 1, a dot and a name. Numbers have no exponent and no decimal comma.
                if (i + 1 < src.length() && src.charAt(i) == '.' && Character.isDigit(src.charAt(i + 1))) {
                    i++;
                    while (i < src.length() && Character.isDigit(src.charAt(i))) i++;
                }
                tokens.add(new Token(TokenType.NUMBER, src.substring(start, i), start));
            } else if (c == '\'' || c == '"') {
                int start = i++;
                StringBuilder sb = new StringBuilder();
                boolean closed = false;
                // Either quote character may open text; the other one inside it is plain, as in
                // "it's".
                while (i < src.length()) {
                    char d = src.charAt(i++);
                    if (d == c) {
                        closed = true;
                        break;
                    }
                    // A backslash escapes a quote or a backslash; before anything else it is kept,
                    // so regular expressions like '\s*' stay as written.
                    if (d == '\\' && i < src.length() && (src.charAt(i) == c || src.charAt(i) == '\\')) {
                        sb.append(src.charAt(i++));
                    } else {
                        sb.append(d);
                    }
                }
                // The position is 1-based and points at the opening quote.
                if (!closed) throw new FormulaException("formula.error.unclosed_text", start + 1);
                tokens.add(new Token(TokenType.STRING, sb.toString(), start));
            } else {
                String op = null;
                for (String candidate : OPERATORS) {
                    if (src.startsWith(candidate, i)) {
                        op = candidate;
                        break;
                    }
                }
                // Any other character, such as a lone = or &, is reported with its 1-based
                // position.
                if (op == null) throw new FormulaException("formula.error.unexpected", String.valueOf(c), i + 1);
                tokens.add(new Token(TokenType.OP, op, i));
                i += op.length();
            }
        }
        tokens.add(new Token(TokenType.END, "", src.length()));
        return tokens;
    }

    /**
     * ternary reads one full expression and expectEnd rejects trailing tokens, so a b fails at b.
     */
    private static Node parse(final String src) {
        Parser parser = new Parser(tokenize(src));
        Node node = parser.ternary();
        parser.expectEnd();
        return node;
    }

    /** Recursive descent over the tokens; each method parses one precedence level. */
    private static final class Parser {
        private final List<Token> tokens;
        /**
         * Position of the next token; it only moves forward.
         */
        private int index;

        Parser(final List<Token> tokens) {
            this.tokens = tokens;
        }

        private Token peek() {
            return tokens.get(index);
        }

        private Token next() {
            return tokens.get(index++);
        }

        /**
         * Consumes the current token only if it equals one of the given operators or words, tried
         * in order.
         */
        private boolean accept(final String... ops) {
            for (String op : ops) {
                if (peek().is(op)) {
                    index++;
                    return true;
                }
            }
            return false;
        }

        private void expect(final String op) {
            if (!accept(op)) throw unexpected(peek());
        }

        void expectEnd() {
            if (peek().type() != TokenType.END) throw unexpected(peek());
        }

        /**
         * Reports the token text with its 1-based position, or a separate message when the input
         * ended too early.
         */
        private static FormulaException unexpected(final Token token) {
            if (token.type() == TokenType.END) return new FormulaException("formula.error.unexpected_end");
            return new FormulaException("formula.error.unexpected", token.text(), token.pos() + 1);
        }

        /**
         * Lowest level. Both branches recurse into ternary, so a ? b : c ? d : e groups as a ? b :
         * (c ? d : e); only the chosen branch is evaluated.
         */
        Node ternary() {
            Node condition = or();
            if (!accept("?")) return condition;
            Node yes = ternary();
            expect(":");
            Node no = ternary();
            return v -> truthy(condition.eval(v)) ? yes.eval(v) : no.eval(v);
        }

        /**
         * || and or short-circuit and give a Boolean, not the value of an operand.
         */
        private Node or() {
            Node left = and();
            while (accept("||", "or")) {
                Node l = left;
                Node r = and();
                left = v -> truthy(l.eval(v)) || truthy(r.eval(v));
            }
            return left;
        }

        /**
         * Binds tighter than or, so a or b and c means a or (b and c).
         */
        private Node and() {
            Node left = comparison();
            while (accept("&&", "and")) {
                Node l = left;
                Node r = comparison();
                left = v -> truthy(l.eval(v)) && truthy(r.eval(v));
            }
            return left;
        }

        /**
         * Comparisons chain left to right on the Boolean result: 1 < 2 < 3 compares true, read as
         * 1, with 3 and holds.
         */
        private Node comparison() {
            Node left = additive();
            while (true) {
                Token op = peek();
                // Only OP tokens qualify, and the tokenizer gives those only for listed operators.
                if (!(op.type() == TokenType.OP && List.of("==", "!=", "<", ">", "<=", ">=", "=~", "!~", "=^", "=$", "!^", "!$").contains(op.text()))) {
                    return left;
                }
                index++;
                Node l = left;
                Node r = additive();
                // The operator token was captured before the switch; default covers !$, the last
                // listed.
                left = switch (op.text()) {
                    case "==" -> v -> same(l.eval(v), r.eval(v));
                    case "!=" -> v -> !same(l.eval(v), r.eval(v));
                    case "<" -> v -> order(l.eval(v), r.eval(v), c -> c < 0);
                    case ">" -> v -> order(l.eval(v), r.eval(v), c -> c > 0);
                    case "<=" -> v -> order(l.eval(v), r.eval(v), c -> c <= 0);
                    case ">=" -> v -> order(l.eval(v), r.eval(v), c -> c >= 0);
                    case "=~" -> v -> matches(l.eval(v), r.eval(v));
                    case "!~" -> v -> !matches(l.eval(v), r.eval(v));
                    case "=^" -> v -> text(l.eval(v), r.eval(v), String::startsWith);
                    case "!^" -> v -> !text(l.eval(v), r.eval(v), String::startsWith);
                    case "=$" -> v -> text(l.eval(v), r.eval(v), String::endsWith);
                    default -> v -> !text(l.eval(v), r.eval(v), String::endsWith);
                };
            }
        }

        /**
         * + and - share one level and group to the left: 5 - 2 - 1 gives 2.
         */
        private Node additive() {
            Node left = multiplicative();
            while (true) {
                if (accept("+")) {
                    Node l = left;
                    Node r = multiplicative();
                    // plus may join text instead of adding.
                    left = v -> plus(l.eval(v), r.eval(v));
                } else if (accept("-")) {
                    Node l = left;
                    Node r = multiplicative();
                    left = v -> arithmetic(l.eval(v), r.eval(v), "-");
                } else {
                    return left;
                }
            }
        }

        /**
         * *, / and % bind tighter than + and -; the operator text is handed to arithmetic.
         */
        private Node multiplicative() {
            Node left = unary();
            while (true) {
                Token op = peek();
                if (!(op.is("*") || op.is("/") || op.is("%"))) return left;
                index++;
                Node l = left;
                Node r = unary();
                left = v -> arithmetic(l.eval(v), r.eval(v), op.text());
            }
        }

        /**
         * Prefix operators nest: !!x gives the truth of x as a Boolean, and -x is computed as 0 -
         * x, so -null gives 0.
         */
        private Node unary() {
            if (accept("!", "not")) {
                Node operand = unary();
                return v -> !truthy(operand.eval(v));
            }
            if (accept("-")) {
                Node operand = unary();
                return v -> arithmetic(0.0, operand.eval(v), "-");
            }
            // Unary plus is dropped without converting, so +'abc' stays text.
            if (accept("+")) {
                return unary();
            }
            return postfix();
        }

        private Node postfix() {
            Token token = next();
            switch (token.type()) {
                case NUMBER -> {
                    // Numbers are parsed once here and always evaluate as Double.
                    Double value = Double.valueOf(token.text());
                    return v -> value;
                }
                case STRING -> {
                    String value = token.text();
                    return v -> value;
                }
                case IDENT -> {
                    return identifier(token);
                }
                case OP -> {
                    // Parentheses start over at the lowest level, and the inner node is returned
                    // as is.
                    if (token.is("(")) {
                        Node inner = ternary();
                        expect(")");
                        return inner;
                    }
                    throw unexpected(token);
                }
                default -> throw unexpected(token);
            }
        }

        private Node identifier(final Token first) {
            switch (first.text()) {
                // These words are matched before any path, so a path starting with true, false or
                // null reads as the literal.
                case "true" -> {
                    return v -> Boolean.TRUE;
                }
                case "false" -> {
                    return v -> Boolean.FALSE;
                }
                case "null" -> {
                    return v -> null;
                }
                default -> {
                    // handled below
                }
            }
            // A name followed directly by ( is a built-in function call, checked at parse time.
            if (peek().is("(")) {
                index++;
                return function(first, arguments());
            }
            List<String> path = new ArrayList<>(List.of(first.text()));
            while (accept(".")) {
                Token segment = next();
                // Only a name may follow a dot; the tokenizer makes a digit there a name too.
                if (segment.type() != TokenType.IDENT) throw unexpected(segment);
                if (peek().is("(")) {
                    index++;
                    List<Node> args = arguments();
                    List<String> target = List.copyOf(path);
                    String method = segment.text();
                    // Only invoke is callable, and the check happens at parse time, so validate
                    // reports other method names.
                    if (!method.equals("invoke")) throw new FormulaException("formula.error.not_callable", String.join(".", target) + "." + method);
                    // The call ends the term: anything dotted after it, as in x.invoke().y, is
                    // left to the caller and fails as an unexpected token. Arguments are evaluated
                    // anew on each evaluation.
                    return v -> invoke(v.get(target), String.join(".", target),
                            args.stream().map(a -> a.eval(v)).toArray());
                }
                path.add(segment.text());
            }
            List<String> variable = List.copyOf(path);
            // Variables are resolved at evaluation time, not while parsing.
            return v -> v.get(variable);
        }

        /** The arguments after an opening parenthesis, up to and including the closing one. */
        private List<Node> arguments() {
            List<Node> args = new ArrayList<>();
            // Empty parentheses give no arguments; a trailing comma, as in max(1,), fails when the
            // next argument is parsed.
            if (accept(")")) return args;
            do {
                args.add(ternary());
            } while (accept(","));
            expect(")");
            return args;
        }

        /**
         * Name and argument count are checked while parsing: min and max need at least one
         * argument, the others exactly one.
         */
        private static Node function(final Token name, final List<Node> args) {
            String fn = name.text();
            java.util.function.IntPredicate arity = switch (fn) {
                case "min", "max" -> n -> n >= 1;
                case "abs", "round", "empty" -> n -> n == 1;
                default -> throw new FormulaException("formula.error.unknown_function", fn);
            };
            if (!arity.test(args.size())) throw new FormulaException("formula.error.arguments", fn);
            return v -> {
                // All arguments are evaluated before the function runs.
                List<Object> values = args.stream().map(a -> a.eval(v)).toList();
                switch (fn) {
                    case "empty" -> {
                        Object x = values.get(0);
                        // Only null, blank text and an empty collection are empty; 0 and false are
                        // not.
                        return x == null || (x instanceof String s && s.isBlank())
                                || (x instanceof Collection<?> c && c.isEmpty());
                    }
                    case "abs" -> {
                        return Math.abs(requireNumber(values.get(0)));
                    }
                    case "round" -> {
                        // Math.round rounds halves up: round(2.5) gives 3.0 and round(-2.5) gives
                        // -2.0, and the result stays a Double.
                        return (double) Math.round(requireNumber(values.get(0)));
                    }
                    case "min" -> {
                        // A null argument counts as 0 through requireNumber, so min(null, 5) gives
                        // 0.
                        return values.stream().mapToDouble(FormulaParser::requireNumber).min().orElse(0);
                    }
                    default -> {
                        return values.stream().mapToDouble(FormulaParser::requireNumber).max().orElse(0);
                    }
                }
            };
        }
    }

    // ------------------------------------------------------------------------------------------
    // Values
    // ------------------------------------------------------------------------------------------

    private static Object invoke(final Object target, final String name, final Object[] args) {
        // Only a MethodInvoker can be called; args are the evaluated values for expressions and
        // the raw argument texts for templates.
        if (target instanceof MethodInvoker invoker) {
            try {
                return invoker.invoke(args);
            } catch (RuntimeException e) {
                // A failure inside the call becomes a translated error naming the key and the
                // original message, shown as null when the message is null.
                throw new FormulaException("formula.error.call_failed", name, String.valueOf(e.getMessage()));
            }
        }
        // Any other value, including null for a missing variable, cannot be called.
        throw new FormulaException("formula.error.not_callable", name);
    }

    private static Object unwrap(final Object value) {
        // Values may arrive wrapped in Optional; an empty one counts as null in every helper
        // below.
        return value instanceof Optional<?> o ? o.orElse(null) : value;
    }

    /** Truth of a value: null, false, 0, "" and empty collections are false. */
    static boolean truthy(final Object value) {
        Object v = unwrap(value);
        if (v == null) return false;
        if (v instanceof Boolean b) return b;
        if (v instanceof Number n) return n.doubleValue() != 0;
        // Text is judged by length only, so 'false' and '0' are true.
        if (v instanceof String s) return !s.isEmpty();
        if (v instanceof Collection<?> c) return !c.isEmpty();
        // Any other object, such as a date or an enum constant, is true.
        return true;
    }

    /** The number a value stands for (true is 1, a decimal comma is accepted), or null. */
    static Double number(final Object value) {
        Object v = unwrap(value);
        if (v == null) return null;
        if (v instanceof Number n) return n.doubleValue();
        if (v instanceof Boolean b) return b ? 1.0 : 0.0;
        // Enum constants never count as numbers, so comparisons treat them by name.
        if (v instanceof Enum<?>) return null;
        try {
            // Other values are read from their text: ' 3,5 ' gives 3.5, and text like abc or an
            // empty string gives null.
            return Double.valueOf(v.toString().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static double requireNumber(final Object value) {
        // A missing value counts as 0; text that is not a number is an error, e.g. 'abc' * 2.
        if (unwrap(value) == null) return 0;
        Double d = number(value);
        if (d == null) throw new FormulaException("formula.error.not_a_number", String.valueOf(value));
        return d;
    }

    /**
     * Equality as the rules mean it: numbers by value, enum constants by name (so
     * {@code p.sex == 'FEMALE'} works), booleans against "true"/"false", else by text.
     */
    private static boolean same(final Object left, final Object right) {
        Object a = unwrap(left);
        Object b = unwrap(right);
        // null equals only null.
        if (a == null || b == null) return a == b;
        // If either side is a number, both are compared as numbers when both can be read: 3 ==
        // '3,0' and true == 1 both hold.
        if (a instanceof Number || b instanceof Number) {
            Double x = number(a);
            Double y = number(b);
            if (x != null && y != null) return Double.compare(x, y) == 0;
        }
        // An enum matches another enum of the same name or any value whose text is that name.
        if (a instanceof Enum<?> e) return e.name().equals(b instanceof Enum<?> f ? f.name() : b.toString());
        if (b instanceof Enum<?> e) return e.name().equals(a.toString());
        // Booleans compare by text ignoring case, so true == 'TRUE' holds.
        if (a instanceof Boolean || b instanceof Boolean) return a.toString().equalsIgnoreCase(b.toString());
        // Otherwise equals, falling back to the text forms, so a value and its toString text are
        // equal.
        return a.equals(b) || a.toString().equals(b.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean order(final Object left, final Object right, final java.util.function.IntPredicate test) {
        Object a = unwrap(left);
        Object b = unwrap(right);
        // With null on either side every ordering comparison is false, including <= and >=.
        if (a == null || b == null) return false;
        Double x = number(a);
        Double y = number(b);
        if (x != null && y != null) return test.test(Double.compare(x, y));
        // A number against text that is not a number is never ordered.
        if (a instanceof Number || b instanceof Number) return false;
        // Values of one class that are Comparable, such as two dates, use their own order.
        if (a instanceof Comparable ca && a.getClass().isInstance(b)) return test.test(ca.compareTo(b));
        // Everything else compares by text, character by character, so 'b' > 'a' holds and so does
        // 'b' > 'abc'.
        return test.test(a.toString().compareTo(b.toString()));
    }

    /** {@code =~}: contained in a collection, else the whole text matches the regular expression. */
    private static boolean matches(final Object left, final Object right) {
        Object a = unwrap(left);
        Object b = unwrap(right);
        // A value against a collection holds when same matches any element.
        if (b instanceof Collection<?> c) return c.stream().anyMatch(x -> same(a, x));
        // null =~ null holds; null on only one side does not.
        if (b == null) return a == null;
        if (a == null) return false;
        String text = a instanceof Enum<?> e ? e.name() : a.toString();
        try {
            // The pattern must match the whole text: 'abc' =~ 'a.*' holds, 'xabc' =~ 'a.*' does
            // not. Enums match by name.
            return Pattern.compile(b.toString()).matcher(text).matches();
        } catch (PatternSyntaxException e) {
            throw new FormulaException("formula.error.bad_pattern", b.toString());
        }
    }

    private static boolean text(final Object left, final Object right,
                                final java.util.function.BiPredicate<String, String> test) {
        Object a = unwrap(left);
        Object b = unwrap(right);
        if (a == null || b == null) return false;
        // Null on either side gives false, so the negated forms !^ and !$ are then true.
        return test.test(a instanceof Enum<?> e ? e.name() : a.toString(), b.toString());
    }

    /** {@code +}: joins texts when one side is text that is not a number, else adds. */
    private static Object plus(final Object left, final Object right) {
        Object a = unwrap(left);
        Object b = unwrap(right);
        // Text that reads as a number does not count as text, so '3' + 4 gives 7.0, while 'a' + 1
        // joins the formatted sides, with 1.0 written as 1.
        boolean textual = (a instanceof String && number(a) == null) || (b instanceof String && number(b) == null);
        if (textual) return format(a) + format(b);
        return arithmetic(a, b, "+");
    }

    /** Arithmetic on numbers; a missing value counts as 0. */
    private static Object arithmetic(final Object left, final Object right, final String op) {
        // Operands go through requireNumber, so null counts as 0 and non-numeric text fails.
        double x = requireNumber(left);
        double y = requireNumber(right);
        return switch (op) {
            case "+" -> x + y;
            case "-" -> x - y;
            case "*" -> x * y;
            case "/" -> {
                // A zero divisor is rejected for / and % alike instead of giving infinity or NaN.
                if (y == 0) throw new FormulaException("formula.error.division_by_zero");
                yield x / y;
            }
            default -> {
                if (y == 0) throw new FormulaException("formula.error.division_by_zero");
                // % keeps the sign of the dividend, as in Java: -7 % 3 gives -1.0.
                yield x % y;
            }
        };
    }
}
