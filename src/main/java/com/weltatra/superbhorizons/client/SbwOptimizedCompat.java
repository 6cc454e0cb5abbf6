package com.weltatra.superbhorizons.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

final class SbwOptimizedCompat {
    private static final String POLY_MESH_MODEL = "com.weltatra.sbwoptimized.meshloader.PolyMeshModel";

    private SbwOptimizedCompat() {}

    private static boolean lookedUp = false;

    private static Method flushMethod;

    private static Field pendingSetField;

    private static Field queuedListField;

    private static Field queuedTextureField;

    private static boolean stashWorks = false;

    private static void lookUp() {
        if (lookedUp) return;
        lookedUp = true;

        Class<?> c;
        try {
            c = Class.forName(POLY_MESH_MODEL, true, SbwOptimizedCompat.class.getClassLoader());
        } catch (Throwable t) {
            // Not installed: nothing to work around.
            return;
        }
        try {
            flushMethod = c.getMethod("flushAllPendingModels");
        } catch (Throwable ignored) {
            flushMethod = null;
        }
        try {
            pendingSetField = findField(c, "modelsPendingFlush", Collection.class, true);
            queuedListField = findField(c, "queuedInstances", List.class, false);
            queuedTextureField = findField(c, "queuedTexture", ResourceLocation.class, false);
            // The queued texture is optional: without it, only instances and set membership are
            // moved.
            stashWorks = pendingSetField != null && queuedListField != null;
        } catch (Throwable ignored) {
            stashWorks = false;
        }
    }

    /**
     * Find a field of the wanted type and staticness by NAME first, then by TYPE. The type is checked on
     * the field found by name too. Without a name match, the field is accepted only if it is the single
     * one of that type; otherwise this returns null.
     */
    private static Field findField(Class<?> c, String name, Class<?> type, boolean isStatic) {
        for (Field f : c.getDeclaredFields()) {
            // A field found by name must also match the wanted type and staticness, otherwise the
            // type-only search runs.
            if (f.getName().equals(name) && type.isAssignableFrom(f.getType())
                    && Modifier.isStatic(f.getModifiers()) == isStatic) {
                f.setAccessible(true);
                return f;
            }
        }
        Field found = null;
        for (Field f : c.getDeclaredFields()) {
            if (type.isAssignableFrom(f.getType()) && Modifier.isStatic(f.getModifiers()) == isStatic) {
                if (found != null) return null; // ambiguous — refuse rather than stash the wrong field
                found = f;
            }
        }
        if (found != null) found.setAccessible(true);
        return found;
    }

    /** Marker for "there was nothing pending" — its own type keeps it distinct from both "unreadable" (null) and any real stash (List). */
    private static final Object NOTHING_PENDING = new Object();

    private static final class Saved {
        final Object model;
        final List<Object> instances;
        final Object texture;
        Saved(Object model, List<Object> instances, Object texture) {
            this.model = model;
            this.instances = instances;
            this.texture = texture;
        }
    }

    /**
     * Take every model out of the pending-flush set, saving and then clearing its queued instances and
     * queued texture.
     *
     * @return the saved state, {@link #NOTHING_PENDING}, or null when nothing was moved (so there is
     *         nothing to restore)
     */
    static Object stashOthers() {
        lookUp();
        if (!stashWorks) return null;
        try {
            // A null set means there is nothing to restore, so null is returned.
            Collection<Object> pending = (Collection<Object>) pendingSetField.get(null);
            if (pending == null) return null;
            // An empty set returns the marker, so restoreOthers still clears anything queued in
            // between.
            if (pending.isEmpty()) return NOTHING_PENDING;

            List<Saved> saved = new ArrayList<>();
            // The loop walks a copy, so the set itself is only changed by the clear after the
            // loop.
            for (Object model : new ArrayList<>(pending)) {
                List<Object> list = (List<Object>) queuedListField.get(model);
                // Each stash entry holds a copy of the instance list, because the live list is
                // cleared just below.
                List<Object> copy = list == null ? new ArrayList<>() : new ArrayList<>(list);
                Object texture = queuedTextureField != null ? queuedTextureField.get(model) : null;
                saved.add(new Saved(model, copy, texture));
                if (list != null) list.clear();
                if (queuedTextureField != null) queuedTextureField.set(model, null);
            }
            pending.clear();
            return saved;
        } catch (Throwable t) {
            // After one failure, every later stash and restore call returns at once.
            stashWorks = false; // one failure ends the attempt — retrying every frame helps nothing
            return null;
        }
    }

    /**
     * Put the stashed state back: first discard anything currently pending, then reinstate every
     * stashed model with its instances and texture.
     */
    static void restoreOthers(Object stash) {
        if (!stashWorks) return;
        if (stash == null) return;
        try {
            Collection<Object> pending = (Collection<Object>) pendingSetField.get(null);
            if (pending == null) return;

            // Anything queued since the stash is dropped, not flushed, before the saved state goes
            // back.
            for (Object model : new ArrayList<>(pending)) {
                List<Object> list = (List<Object>) queuedListField.get(model);
                if (list != null) list.clear();
                if (queuedTextureField != null) queuedTextureField.set(model, null);
            }
            pending.clear();

            if (!(stash instanceof List)) return; // NOTHING_PENDING: cleared above, which is all there was
            for (Saved s : (List<Saved>) stash) {
                List<Object> list = (List<Object>) queuedListField.get(s.model);
                if (list != null) list.addAll(s.instances);
                if (queuedTextureField != null) queuedTextureField.set(s.model, s.texture);
                // Each model's instances and texture are put back before the model rejoins the
                // pending set.
                pending.add(s.model);
            }
        } catch (Throwable t) {
            stashWorks = false;
        }
    }

    /** Flush all pending models through {@code PolyMeshModel.flushAllPendingModels}, if it is available. */
    static void flushQueuedModels() {
        lookUp();
        if (flushMethod == null) return;
        try {
            flushMethod.invoke(null);
        } catch (Throwable ignored) {}
    }
}
