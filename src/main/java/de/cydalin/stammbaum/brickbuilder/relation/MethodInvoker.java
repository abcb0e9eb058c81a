/*
 * Calls one reflective method on the first instance in its list whose class declares that method
 * and where the call succeeds. Before each call, arguments are converted to the method's parameter
 * types. A failed attempt is printed and the next instance is tried. If every attempt fails, an
 * IllegalStateException is thrown.
 */
package de.cydalin.stammbaum.brickbuilder.relation;

import java.lang.reflect.Method;
import java.util.List;

public class MethodInvoker {
    private final Method method;
    private final List<Object> instances;

    public MethodInvoker(Method method, List<Object> instances) {
        this.method = method;
        this.instances = instances;
    }

    public Object invoke(Object... params) {
        // List order decides which matching instance is tried first.
        for (Object instance : instances) {
            if (method.getDeclaringClass().isInstance(instance)) {
                try {
                    Object[] args = convertArgs(params, method.getParameterTypes());
                    return method.invoke(instance, args);
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                    // nächstes versuchen
                }
            }
        }
        // Reached when no instance matches or every matching call failed.
        throw new IllegalStateException("No matching instance for method: " + method.getName());
    }

    /**
     * Uses params.length, so the arguments must line up one for one with the parameters.
     */
    private Object[] convertArgs(Object[] params, Class<?>[] paramTypes) {
        Object[] result = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            if (params[i] == null) {
                result[i] = null;
                continue;
            }

            Class<?> target = paramTypes[i];

            if (target == String.class) {
                result[i] = params[i].toString();
            } else if (target == int.class || target == Integer.class) {
                // Strings may use a decimal comma: "3,5" parses to 3.5, and intValue() cuts it to
                // 3.
                result[i] = toNumber(params[i]).intValue();
            } else if (target == long.class || target == Long.class) {
                result[i] = toNumber(params[i]).longValue();
            } else if (target == double.class || target == Double.class) {
                result[i] = toNumber(params[i]).doubleValue();
            } else if (target == boolean.class || target == Boolean.class) {
                // Boolean.valueOf gives true only for "true", in any case; "yes" or "1" give
                // false.
                result[i] = Boolean.valueOf(params[i].toString());
            } else if (target.isEnum()) {
                // A string must match the constant's name exactly.
                result[i] = toEnum(params[i], target);
            } else {
                // Other types are passed unchanged, and Method.invoke rejects them if they don't
                // fit.
                result[i] = params[i]; // fallback
            }
        }
        return result;
    }

    private Number toNumber(Object o) {
        if (o instanceof Number n) return n;
        return Double.parseDouble(o.toString().trim().replace(',', '.'));
    }

    private Object toEnum(Object o, Class<?> enumType) {
        if (enumType.isInstance(o)) return o;
        return Enum.valueOf(enumType.asSubclass(Enum.class), o.toString());
    }
}
