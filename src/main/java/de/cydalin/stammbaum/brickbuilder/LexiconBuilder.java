/*
 * Fills static registries from the @LexiconDoc members of the classes listed per scope, then turns
 * them into the value maps that templates are filled from. rebuild() walks scanMap: fields and
 * zero-argument methods become ValueGetters under keys such as "p.some_key", methods with
 * parameters go into parameterizedMethods, and members not marked skip also become LexiconEntry
 * items for display. createValueMap() and isRegistered() only read these static maps, so they
 * return useful results only after rebuild() has run. The maps are shared by every caller and are
 * refilled in place.
 */
package de.cydalin.stammbaum.brickbuilder;

import de.cydalin.stammbaum.brickbuilder.relation.ClassScanner;
import de.cydalin.stammbaum.brickbuilder.relation.ParameterMap;
import de.cydalin.stammbaum.brickbuilder.relation.RelationResolver;
import de.cydalin.stammbaum.brickbuilder.relation.RuleMerger;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.percentile.EnumValues;
import de.cydalin.stammbaum.data.io.AppStorage;
import de.cydalin.stammbaum.data.io.FamilyTreeFile;
import de.cydalin.stammbaum.data.model.Address;
import de.cydalin.stammbaum.data.model.Death;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.PersonContext;
import de.cydalin.stammbaum.data.model.child.ChildGrowthStats;
import de.cydalin.stammbaum.data.model.fbrek.FbrekRecord;
import de.cydalin.stammbaum.gui.fx.MainWindow;
import de.cydalin.stammbaum.gui.fx.controls.DialogSupport;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class LexiconBuilder {
    /**
     * Keyed by lower-case scope name, a dot and the sanitized annotation key; a later member with
     * the same key replaces the earlier getter.
     */
    private static final Map<String, ValueGetter> valueGetters = new LinkedHashMap<>();
    /**
     * Display entries in registration order; rebuild() always puts the hand-made "relation" entry
     * first.
     */
    private static final List<LexiconEntry> entries = new ArrayList<>();
    /**
     * Methods that take arguments, keyed like valueGetters; they are invoked later with arguments,
     * so no getter is stored for them.
     */
    private static final Map<String, Method> parameterizedMethods = new HashMap<>();
    // Classes whose annotated members are registered, per scope
    private static final Map<TextModule.Scope, List<Class<?>>> scanMap = Map.of(
            TextModule.Scope.P, ClassScanner.findClasses("de.cydalin.stammbaum.data.model"),
            TextModule.Scope.T, List.of(Person.class, Death.class, FbrekRecord.class, Address.class, PersonContext.class),
            TextModule.Scope.S, List.of(RelationResolver.class));

    /**
     * The default-rules check runs on its own thread and is not waited for, so the rules file may
     * not exist yet when this returns.
     */
    public static void rebuild() {
        ensureDefaultRules();
        entries.clear();
        valueGetters.clear();
        // "relation" belongs to no annotated member; createValueMap computes it from
        // RelationResolver, and isRegistered accepts it by name.
        entries.add(new LexiconEntry("relation", I18n.translate("label.relation"), LexiconEntry.ValueType.TEXT, false,
                false, new String[]{I18n.translate("label.generally")}, TextModule.Scope.T, null, null, null, null));
        // Map.of has no fixed iteration order, so the order of entries across scopes can differ
        // between runs; sortedEntries() sorts by scope again.
        for (var e : scanMap.entrySet()) {
            for (var c : e.getValue()) {
                registerClass(c, e.getKey());
            }
        }
    }

    /**
     * Only creates brickGenerator.json when it is missing, by merging the bundled defaults into an
     * empty RuleSet and writing the result.
     */
    private static void ensureDefaultRules() {
        File rulesFile = AppStorage.getDataDirectory()
                .resolve("brickGenerator.json")
                .toFile();
        if (rulesFile.exists()) return;
        new Thread(() -> {
            try {
                RuleSet defaults = RuleSet.loadDefaults();
                RuleSet target = new RuleSet();
                new RuleMerger().mergeInto(target, defaults);
                RuleSet.write(target, rulesFile);
            } catch (Exception e) {
                // The rethrown exception ends only the bootstrap thread; the caller of rebuild()
                // never sees it.
                throw new RuntimeException(e);
            }
        }, "default-rules-bootstrap").start();
    }

    /**
     * Writes the sorted entries as pretty-printed JSON to lexicon_dump.json in the user's home
     * folder and reports the outcome in a dialog.
     */
    private static void exportLexicon() {
        try {
            File out = new File(System.getProperty("user.home"), "lexicon_dump.json");
            FamilyTreeFile.jsonMapper
                    .writerWithDefaultPrettyPrinter()
                    .writeValue(out, sortedEntries());
            DialogSupport.showTextAlert(null, "Export fertig",
                    "Lexikon wurde geschrieben nach:\n" + out.getAbsolutePath(),
                    javafx.scene.control.Alert.AlertType.INFORMATION,
                    MainWindow.mainStage);
        } catch (Exception e) {
            DialogSupport.showTextAlert(null, "Fehler", e.getMessage(),
                    javafx.scene.control.Alert.AlertType.ERROR,
                    MainWindow.mainStage);
        }
    }

    /**
     * Scans a class for {@link LexiconDoc}-annotated fields and methods and stores:
     * <ul>
     *   <li>A {@link ValueGetter} in {@code valueGetters} so the template engine can
     *       resolve the placeholder at runtime. Fields and zero-arg methods always get one;
     *       parameterized methods are stored separately in {@code parameterizedMethods}.</li>
     *   <li>A {@link LexiconEntry} for the Lexikon-Ansicht - <em>only</em> when
     *       {@code skip=false}, otherwise the annotation is used purely as the
     *       access descriptor for the template engine and stays out of the
     *       Lexikon UI.</li>
     * </ul>
     */
    private static void registerClass(Class<?> clazz, TextModule.Scope scope) {
        // For example, scope P yields the prefix "p.".
        String prefix = scope.name().toLowerCase() + ".";

        for (Field field : clazz.getDeclaredFields()) {
            if (!field.isAnnotationPresent(LexiconDoc.class)) continue;
            LexiconDoc doc = field.getAnnotation(LexiconDoc.class);
            String fullKey = prefix + sanitize(doc.key());
            // Needed so private fields can be read through the getter below.
            field.setAccessible(true);

            // The field is read from whatever object is passed at lookup time; ValueGetter
            // declares Exception so Field.get's checked exceptions pass through.
            valueGetters.put(fullKey, field::get);

            if (!doc.skip()) {
                addEntry(fullKey, doc, field.getType(), scope, false);
            }
        }

        for (Method method : clazz.getDeclaredMethods()) {
            if (!method.isAnnotationPresent(LexiconDoc.class)) continue;
            LexiconDoc doc = method.getAnnotation(LexiconDoc.class);
            boolean hasParams = method.getParameterCount() > 0;

            String fullKey = prefix + sanitize(doc.key());
            method.setAccessible(true);

            if (hasParams) {
                // These stay out of valueGetters, so a lookup through valueGetters alone misses
                // them; isRegistered checks both maps.
                parameterizedMethods.put(fullKey, method);
            } else {
                valueGetters.put(fullKey, target -> method.invoke(target));
            }

            if (!doc.skip()) {
                // isMethod is true only for methods with parameters, so entries for zero-argument
                // methods look like field entries.
                addEntry(fullKey, doc, method.getReturnType(), scope, hasParams);
            }
        }
    }

    public static Map<String, Object> createValueMap(Person p, Person t) {
        Map<String, Object> data = new HashMap<>();
        // The resolver relates p to t and serves both the "s" map and the "relation" text.
        RelationResolver s = new RelationResolver(p, t);

        // A missing residence or child record is passed on as null, like a missing death record,
        // and so are the objects reached through it.
        var residence = p.getResidence();
        var childHistory = p.getChildHistory();
        // Each ParameterMap is copied into a plain HashMap, so later changes to the registries
        // don't reach the returned data.
        Map<String, Object> pMap = new HashMap<>(new ParameterMap("p", valueGetters, parameterizedMethods, p, new PersonContext(p), p.getDeath(), residence, residence == null ? null : residence.getCountry(), p.getParents(), p.getMedical()
                , new FbrekRecord(p), childHistory, childHistory == null ? null : new ChildGrowthStats(childHistory), childHistory == null ? null : childHistory.getPhysicalExaminationRecord(),
                childHistory == null ? null : childHistory.getBirth()));
        // The "t" map gets fewer source objects than "p": no parents, medical data or child
        // records.
        Map<String, Object> tMap = new HashMap<>(new ParameterMap("t", valueGetters, parameterizedMethods, t, new PersonContext(t), t.getResidence(), t.getDeath(), new FbrekRecord(t)));
        Map<String, Object> sMap = new HashMap<>(new ParameterMap("s", valueGetters, parameterizedMethods, s));

        data.put("p", pMap);
        data.put("t", tMap);
        data.put("s", sMap);

        // The relation text comes from the resolver, which is built from both persons and is also
        // given t here.
        data.put("relation", s.describeRelative(t));

        return data;
    }

    /**
     * Translates name, synonyms and help; an empty allowed or excluded array becomes null, and
     * help becomes null when blank. Enum options are built only for ENUM types, and primitive
     * types are marked as not nullable.
     */
    private static void addEntry(String key, LexiconDoc doc, Class<?> type, TextModule.Scope scope, boolean isMethod) {
        String name = I18n.translate(doc.key());
        String[] syns = Arrays.stream(doc.synonyms()).map(I18n::translate).toArray(String[]::new);
        List<String> allowed = doc.allowedValues().length > 0 ? Arrays.asList(doc.allowedValues()) : null;
        List<Class> excluded = doc.excludedValues().length > 0 ? Arrays.asList(doc.excludedValues()) : null;
        LexiconEntry.ValueType vt = valueTypeOf(type);
        List<LexiconEntry.EnumOption> opts = vt == LexiconEntry.ValueType.ENUM ? enumOptions(type) : null;
        String help = doc.help().isBlank() ? null : I18n.translate(doc.help());
        entries.add(new LexiconEntry(key,
                name,
                vt,
                isMethod,
                !type.isPrimitive(),
                syns,
                scope,
                opts,
                allowed,
                excluded,
                help));
    }

    /**
     * Each run of characters outside a-z, A-Z and 0-9 becomes one underscore, e.g. "label.bio
     * weight" gives "label_bio_weight" and "a..b" gives "a_b".
     */
    private static String sanitize(String in) {
        return in.replaceAll("[^a-zA-Z0-9]", "_").replaceAll("_+", "_");
    }

    /**
     * Order matters: boolean is primitive, so it must be checked before the number test; char also
     * counts as NUMBER, while void and other classes fall through to TEXT.
     */
    private static LexiconEntry.ValueType valueTypeOf(Class<?> cls) {
        if (cls == boolean.class || cls == Boolean.class) return LexiconEntry.ValueType.BOOLEAN;
        if (Number.class.isAssignableFrom(cls) || (cls.isPrimitive() && cls != void.class))
            return LexiconEntry.ValueType.NUMBER;
        if (cls.isEnum()) return LexiconEntry.ValueType.ENUM;
        return LexiconEntry.ValueType.TEXT;
    }

    /**
     * Pairs each constant's name with its translated label.
     */
    private static List<LexiconEntry.EnumOption> enumOptions(Class<?> cls) {
        return Arrays.stream(EnumValues.values(cls))
                .map(v -> {
                    Enum<?> e = (Enum<?>) v;
                    return new LexiconEntry.EnumOption(e.name(), I18n.translateEnumConstant(e));
                }).collect(Collectors.toList());
    }

    /**
     * Sorts by scope in enum order, then by the comma-joined synonyms, then by label.
     */
    public static List<LexiconEntry> sortedEntries() {
        return entries.stream()
                .sorted(Comparator
                        .comparing(LexiconEntry::getScope)
                        .thenComparing(e -> String.join(",", e.getSynonyms()))
                        .thenComparing(LexiconEntry::label))
                .toList();
    }

    /**
     * True when the key (e.g. {@code p.label_bio_weight}) names a registered property or method,
     * whether or not a person has a value for it.
     */
    public static boolean isRegistered(String key) {
        return valueGetters.containsKey(key) || parameterizedMethods.containsKey(key) || "relation".equals(key);
    }

    @FunctionalInterface
    public interface ValueGetter {
        /**
         * Reads one registered value from the object it is given.
         */
        Object getValue(Object obj) throws Exception;
    }
}
