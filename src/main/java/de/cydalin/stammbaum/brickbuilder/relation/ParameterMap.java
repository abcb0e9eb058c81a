package de.cydalin.stammbaum.brickbuilder.relation;

import de.cydalin.stammbaum.brickbuilder.LexiconBuilder.ValueGetter;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A map that joins field getters and method invokers in search of a requested value.
 */
public class ParameterMap extends HashMap<String, Object> {

    private final List<Object> sources;

    /**
     * Create ParameterMap for method parameters.
     * The requested paramter can be than queried via
     * <pre>
     * myParams.get("name_of_variable_participating")
     * </pre>
     * Only keys like {@code prefix.param_name} are taken, stored without the prefix.
     * @param prefix prefix for parameter
     * @param fieldGetters ValueGetters for fields in sources.
     *                     {@code prefix.param_name -> parameter_field_name}
     * @param methods Invocable methods for sources.
     *                {@code prefix.param_name -> parameter_method_name}
     * @param sourceObjects objects that contain the requested field or method
     */
    public ParameterMap(final String prefix, final Map<String, ValueGetter> fieldGetters,
                        final Map<String, Method> methods, final Object... sourceObjects) {
        // Null sources are dropped so getters and invokers never receive null; the list order
        // decides which source is tried first.
        sources = Arrays.stream(sourceObjects).filter(Objects::nonNull).toList();
        putFieldValues(prefix, fieldGetters);
        putMethodValues(prefix, methods);
    }

    private void putFieldValues(final String prefix, final Map<String, ValueGetter> fieldGetters) {
        fieldGetters.forEach((name, conv) -> {
            // Only keys with the exact prefix plus a dot are taken; the stored key has that prefix
            // and dot removed, e.g. "p.age" with prefix "p" becomes "age".
            if (name.startsWith(prefix + ".")) {
                String p = name.substring(prefix.length() + 1);
                for (var source : sources) {
                    try {
                        // The first source whose getter does not throw supplies the value; if
                        // every source throws, the key is not put at all.
                        Object r = conv.getValue(source);
                        put(p, r);
                        break;
                    } catch (Exception ignored) {
                    }
                }
            }
        });
    }

    private void putMethodValues(final String prefix, final Map<String, Method> methods) {
        methods.forEach((name, conv) -> {
            if (name.startsWith(prefix + ".")) {
                // Methods are stored as invokers, not called here, so they run when the value is
                // used; a method entry replaces a field value with the same short key.
                put(name.substring(prefix.length() + 1), new MethodInvoker(conv, sources));
            }
        });
    }

}
