package com.weltatra.superbhorizons.util;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Минимальный кэширующий слой над reflection: публичные методы ищутся по имени
 * и числу параметров один раз, результат (в том числе «метода нет») кэшируется,
 * дальше только {@code invoke}.
 *
 * <p>Если метода/поля нет или вызов падает — методы тихо возвращают
 * {@code null}/{@code fallback}/{@code false}, без исключений.</p>
 */
public final class Reflect {
    private Reflect() {
    }

    private static final Method MISSING;

    static {
        // ConcurrentHashMap не хранит null, поэтому «метода нет» кэшируется
        // отдельным маркером, чтобы отличать его от «ещё не искали».
        Method m;
        try {
            // Any Method object that find never returns can serve as the marker; this private
            // no-arg method is not public, so getMethods never yields it.
            m = Reflect.class.getDeclaredMethod("missingMarker");
        } catch (Throwable e) {
            m = null;
        }
        MISSING = m;
    }

    private static void missingMarker() {
    }

    private static final Map<String, Method> CACHE = new ConcurrentHashMap<>();

    private static Method find(Class<?> clazz, String name, int paramCount) {
        // The key includes the parameter count, so "set/1" and "set/0" are cached separately;
        // overloads with the same count collapse to the first match.
        String key = clazz.getName() + "#" + name + "/" + paramCount;
        Method cached = CACHE.get(key);
        // A cached MISSING maps back to null; only non-null results are distinguishable from "not
        // yet searched".
        if (cached != null) {
            return cached == MISSING ? null : cached;
        }
        Method found = null;
        // getMethods covers public methods, including inherited ones, so private and protected
        // methods are never found.
        for (Method m : clazz.getMethods()) {
            if (m.getParameterCount() == paramCount && m.getName().equals(name)) {
                found = m;
                break;
            }
        }
        // Two threads may search concurrently; both store the same result, so the race only costs
        // a repeat lookup.
        CACHE.put(key, found != null ? found : MISSING);
        return found;
    }

    /** {@code target.name()} — вызов публичного метода без параметров. */
    public static Object call(Object target, String name) {
        if (target == null) return null;
        Method m = find(target.getClass(), name, 0);
        if (m == null) return null;
        try {
            return m.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Сперва пробуем метод без параметров, и только если его нет, читаем
     * публичное поле напрямую.
     */
    public static Object callOrField(Object target, String method, String field) {
        if (target == null) return null;
        // The method is invoked only when it exists; a method that exists but throws yields null
        // without falling back to the field.
        if (find(target.getClass(), method, 0) != null) return call(target, method);
        try {
            return target.getClass().getField(field).get(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static float getFloat(Object target, String name, float fallback) {
        Object v = call(target, name);
        // Any Number is narrowed, so a double 2.9 through getInt gives 2; null or a non-number
        // gives the fallback.
        return v instanceof Number n ? n.floatValue() : fallback;
    }

    public static int getInt(Object target, String name, int fallback) {
        Object v = call(target, name);
        return v instanceof Number n ? n.intValue() : fallback;
    }

    public static boolean getBoolean(Object target, String name, boolean fallback) {
        Object v = call(target, name);
        return v instanceof Boolean b ? b : fallback;
    }

    /** {@code target.name(value)} — best-effort, если метода нет или вызов не удался — возвращает {@code false}. */
    public static boolean set(Object target, String name, Object value) {
        if (target == null) return false;
        Method m = find(target.getClass(), name, 1);
        if (m == null) return false;
        try {
            // convert adapts the number to the declared parameter type, for example an Integer 3
            // for a float parameter becomes 3.0f, avoiding an IllegalArgumentException from
            // invoke.
            m.invoke(target, convert(m.getParameterTypes()[0], value));
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static Object convert(Class<?> type, Object value) {
        if (value instanceof Number n) {
            if (type == float.class || type == Float.class) return n.floatValue();
            if (type == double.class || type == Double.class) return n.doubleValue();
            if (type == int.class || type == Integer.class) return n.intValue();
            if (type == long.class || type == Long.class) return n.longValue();
        }
        // Non-numbers and unlisted targets such as short pass through unchanged, so invoke may
        // still reject them and set returns false.
        return value;
    }

    public static boolean has(Object target, String name, int paramCount) {
        return target != null && find(target.getClass(), name, paramCount) != null;
    }
}
