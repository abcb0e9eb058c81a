package de.cydalin.stammbaum.brickbuilder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A variable the rules can use, as {@link LexiconBuilder} found it on a {@link LexiconDoc}
 * member: its key (for example {@code p.label_bio_weight}), display name, value type, scope and
 * tree path (the translated synonyms), and for methods that take arguments the names and types of
 * the parameters.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class LexiconEntry {

    /** How the value of a variable is compared and entered. */
    public enum ValueType {
        BOOLEAN,
        ENUM,
        NUMBER,
        TEXT
    }

    /** One constant of an enum variable: the constant name and its translated label. */
    public static class EnumOption {
        private final String key;
        private final String label;

        public EnumOption(final String key, final String label) {
            this.key = key;
            this.label = label;
        }

        public String getKey() {
            return key;
        }

        /**
         * Lists and combo boxes show the label while code uses getKey().
         */
        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Jackson reads and writes the fields directly because getters are hidden, so the field names
     * are the JSON property names.
     */
    private final String key;
    private final String label;
    private final ValueType valueType;
    private final boolean parameters;
    private final boolean nullable;
    private final List<String> synonyms;
    private final TextModule.Scope scope;
    private final List<EnumOption> enumValues;
    private final List<String> parameterNames;
    private final List<Class<?>> parameterTypes;
    private final String description;

    /**
     * @param parameterNames names of the parameters of a method variable, or null
     * @param parameterTypes types of the parameters of a method variable, or null
     * @param description    help text, or null
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public LexiconEntry(final String key, final String label, final ValueType valueType,
                        final boolean parameters, final boolean nullable, final String[] synonyms,
                        final TextModule.Scope scope, final List<EnumOption> enumValues,
                        final List<String> parameterNames, final List<Class> parameterTypes,
                        final String description) {
        this.key = key;
        this.label = label;
        this.valueType = valueType;
        this.parameters = parameters;
        this.nullable = nullable;
        // List.copyOf rejects null elements, so a null synonym, enum option or parameter name
        // throws NullPointerException. A null array or list gives an empty list.
        this.synonyms = synonyms == null ? List.of() : List.copyOf(Arrays.asList(synonyms));
        this.scope = scope;
        this.enumValues = enumValues == null ? List.of() : List.copyOf(enumValues);
        this.parameterNames = parameterNames == null ? List.of() : List.copyOf(parameterNames);
        // The raw cast turns List<Class> into List<Class<?>>. Unlike the other lists, this copy is
        // a mutable ArrayList and accepts null elements.
        this.parameterTypes = parameterTypes == null ? List.of() : new ArrayList<>((List<Class<?>>) (List) parameterTypes);
        this.description = description;
    }

    /** The key used in conditions and templates, e.g. {@code p.label_bio_weight}. */
    public String key() {
        return key;
    }

    /** The translated display name. */
    public String label() {
        return label;
    }

    public ValueType getValueType() {
        return valueType;
    }

    /** True for methods that take arguments; they are called with {@code key.invoke(...)}. */
    public boolean hasParameters() {
        return parameters;
    }

    /** True when the value can be null (any non-primitive type). */
    public boolean isNullable() {
        return nullable;
    }

    /** The translated synonyms, used as the path of the entry in the variable tree. */
    public List<String> getSynonyms() {
        return synonyms;
    }

    public TextModule.Scope getScope() {
        return scope;
    }

    /** The constants of an enum variable; empty for other types. */
    public List<EnumOption> getEnumValues() {
        return enumValues;
    }

    public List<String> getParameterNames() {
        return parameterNames;
    }

    public List<Class<?>> parameterTypes() {
        return parameterTypes;
    }

    /** The translated help text, or null. */
    public String description() {
        return description;
    }

    @Override
    public String toString() {
        return label;
    }
}
