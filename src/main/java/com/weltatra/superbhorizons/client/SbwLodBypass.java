package com.weltatra.superbhorizons.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

final class SbwLodBypass {
    private static final String HELPER = "com.atsuishio.superbwarfare.tools.RenderDistanceHelper";

    private SbwLodBypass() {}

    private static boolean lookedUp = false;

    private static Method mark;

    private static Field timestamp;

    static final long NOT_USED = Long.MIN_VALUE;

    private static void lookUp() {
        if (lookedUp) return;
        // The flag is set before the attempt, so a failed lookup is never repeated.
        lookedUp = true;
        try {
            Class<?> c = Class.forName(HELPER, true, SbwLodBypass.class.getClassLoader());
            Method m = c.getMethod("markGuiRenderTimestamp");
            Field f;
            try {
                f = c.getDeclaredField("GUI_RENDER_TIMESTAMP");
            } catch (NoSuchFieldException e) {
                // Field not found by name: accept the class's only static long field.
                f = null;
                for (Field x : c.getDeclaredFields()) {
                    if (x.getType() != long.class || !Modifier.isStatic(x.getModifiers())) continue;
                    if (f != null) { f = null; break; } // ambiguous - refuse rather than poke the wrong field
                    f = x;
                }
                if (f == null) return;
            }
            f.setAccessible(true);
            f.getLong(null); // prove the access works before trusting it
            mark = m;
            timestamp = f;
        } catch (Throwable ignored) {
            mark = null;
            timestamp = null;
        }
    }

    static boolean available() {
        lookUp();
        return mark != null && timestamp != null;
    }

    /**
     * Save the field and arm the bypass. Always pair with {@link #end}.
     *
     * @return the saved value, or {@link #NOT_USED} if nothing was armed
     */
    static long begin() {
        // Returning NOT_USED here makes the matching end() call do nothing.
        if (!available()) return NOT_USED;
        try {
            // The value is read before the mark call, so end() can put back whatever the field
            // held beforehand.
            long saved = timestamp.getLong(null);
            mark.invoke(null);
            return saved;
        } catch (Throwable t) {
            return NOT_USED;
        }
    }

    /** Restore the field to the value saved by {@link #begin}. */
    static void end(long saved) {
        // Nothing was armed, or begin() failed, so there is nothing to write back.
        if (saved == NOT_USED) return;
        try {
            timestamp.setLong(null, saved);
        } catch (Throwable ignored) {}
    }
}
