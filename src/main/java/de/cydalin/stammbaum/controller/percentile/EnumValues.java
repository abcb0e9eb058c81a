package de.cydalin.stammbaum.controller.percentile;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The constants a user may choose for an enum-typed parameter: all constants in declaration
 * order, without those marked {@link Deprecated} (kept only to read old files).
 */
public final class EnumValues {

    private EnumValues() {
    }

    /** The selectable constants of {@code type}; an empty array if it is not an enum. */
    public static Object[] values(Class<?> type) {
        // This is null for non-enum types, which therefore give an empty array.
        Object[] constants = type.getEnumConstants();
        if (constants == null) {
            return new Object[0];
        }
        List<Object> selectable = new ArrayList<>(constants.length);
        for (Object constant : constants) {
            // The cast holds because only enums have constants.
            if (!isDeprecated(type, (Enum<?>) constant)) {
                selectable.add(constant);
            }
        }
        return selectable.toArray();
    }

    private static boolean isDeprecated(Class<?> type, Enum<?> constant) {
        try {
            // Enum constants are public static fields named by name(), so getField finds each one.
            Field field = type.getField(constant.name());
            return field.isAnnotationPresent(Deprecated.class);
        } catch (NoSuchFieldException e) {
            return false;
        }
    }
}
