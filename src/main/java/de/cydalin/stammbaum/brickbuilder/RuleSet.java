package de.cydalin.stammbaum.brickbuilder;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import de.cydalin.stammbaum.brickbuilder.relation.ModuleDefaults;
import de.cydalin.stammbaum.data.io.AtomicFileWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * All letter types and text modules, as stored in {@code <data folder>/brickGenerator.json} and in
 * exported rule files. The lists are kept as given, so a rule set built over the editor's live
 * lists changes those lists in place.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({"letters", "modules"})
public class RuleSet {

    /** The standard rule set shipped with the program. */
    static final String DEFAULTS_RESOURCE = "/brickbuilder/standard-rules.json";

    // Written files are indented. Properties the classes do not know are ignored on reading. Null
    // fields are left out, so an own module writes no originId or originHash key.
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(SerializationFeature.INDENT_OUTPUT)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    @JsonProperty("letters")
    private List<Letter> letters;

    @JsonProperty("modules")
    private List<TextModule> modules;

    public RuleSet() {
        // Both lists are mutable so the editor can add letters and modules.
        this(new ArrayList<>(), new ArrayList<>());
    }

    public RuleSet(final List<Letter> letters, final List<TextModule> modules) {
        this.letters = letters;
        this.modules = modules;
    }

    public List<Letter> getLetters() {
        return letters;
    }

    public List<TextModule> getModules() {
        return modules;
    }

    /**
     * Reads a rules file. A missing file gives an empty rule set.
     *
     * @throws UncheckedIOException if the file cannot be read or is not a rules file
     */
    public static RuleSet read(final File file) {
        // Only a missing file gives an empty set. A file that exists but is empty or not a rules
        // file throws.
        if (!file.exists()) return new RuleSet();
        try {
            return parse(MAPPER.readTree(file));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes the rule set to the file, replacing it as a whole (the old content stays if writing
     * fails).
     *
     * @throws UncheckedIOException if the file cannot be written
     */
    public static void write(final RuleSet ruleSet, final File file) {
        try {
            // Taking the absolute file first gives a relative name such as "rules.json" a parent
            // directory instead of null.
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IOException("Cannot create " + parent);
            }
            // The whole content is serialized before writing starts, so a serialization error
            // leaves the file untouched.
            AtomicFileWriter.write(file.toPath(), MAPPER.writeValueAsString(ruleSet));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The standard rule set shipped with the program. Each module gets its content hash as origin
     * hash, which is what local copies are compared with ({@link ModuleDefaults}). Without the
     * resource the set is empty.
     */
    public static RuleSet loadDefaults() {
        try (InputStream in = RuleSet.class.getResourceAsStream(DEFAULTS_RESOURCE)) {
            if (in == null) return new RuleSet();
            RuleSet defaults = parse(MAPPER.readTree(in));
            for (TextModule module : defaults.getModules()) {
                // Standard modules suppress other standard modules by their standard ids, so each
                // id is written as it is. isCustomized maps local copies onto the same ids, which
                // lets both hashes match.
                module.setOriginHash(ModuleDefaults.contentHash(module, String::valueOf));
            }
            return defaults;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** True when the program ships a standard rule set. */
    public static boolean isAvailable() {
        // This only checks that the resource is there; it does not read it.
        return RuleSet.class.getResource(DEFAULTS_RESOURCE) != null;
    }

    /**
     * True when the file holds exactly this rule set, so nothing would change by saving. A missing
     * or unreadable file never matches. The order of the modules does not count (the editor keeps
     * them sorted by section, the file by id).
     */
    public boolean matchesFile(final File file) {
        if (!file.exists()) return false;
        try {
            // read throws UncheckedIOException for an unreadable file, and the catch below turns
            // that into false. The comparison uses JSON trees, so it sees exactly what would be
            // written.
            JsonNode stored = MAPPER.valueToTree(sortedById(read(file)));
            JsonNode current = MAPPER.valueToTree(sortedById(this));
            return stored.equals(current);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static RuleSet sortedById(final RuleSet ruleSet) {
        // Only the modules are sorted, so the order of the letters still counts. The sorted list
        // is unmodifiable; it is used for comparison only.
        return new RuleSet(ruleSet.letters, ruleSet.modules.stream()
                .sorted(java.util.Comparator.comparingInt(TextModule::getId)).toList());
    }

    /**
     * A rules file is a JSON object with a list of letters or of modules (or both); a list that is
     * missing becomes an empty list.
     */
    private static RuleSet parse(final JsonNode tree) throws IOException {
        // An array, "{}", or an object from an unrelated JSON file is rejected rather than read as
        // an empty rule set.
        if (tree == null || !tree.isObject() || !(tree.has("letters") || tree.has("modules"))) {
            throw new IOException("Not a rules file: neither letters nor modules found");
        }
        RuleSet ruleSet = MAPPER.treeToValue(tree, RuleSet.class);
        // A file with only one of the two lists leaves the other null after Jackson reads it.
        if (ruleSet.letters == null) ruleSet.letters = new ArrayList<>();
        if (ruleSet.modules == null) ruleSet.modules = new ArrayList<>();
        // A literal null in either array is dropped, so every element of the lists is non-null.
        ruleSet.letters.removeIf(java.util.Objects::isNull);
        ruleSet.modules.removeIf(java.util.Objects::isNull);
        return ruleSet;
    }
}
