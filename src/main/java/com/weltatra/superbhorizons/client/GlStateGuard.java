package com.weltatra.superbhorizons.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;

/**
 * Snapshots the GL state that SBW's rendering changes, and keeps Minecraft's cached copy of that state
 * in {@code GlStateManager} consistent with what is really bound.
 *
 * <p>{@code GlStateManager}'s wrappers skip a GL call when the requested value equals the cached one.
 * If GL is changed without updating that cache, a later bind of the cached value is skipped and the
 * draw inherits the wrong state. So besides restoring the GL values, this snapshots the cache fields
 * reflectively and restores them too, or, when that is not possible, resets the texture cache and
 * puts the state back through the wrappers.
 */
final class GlStateGuard {
    /**
     * Only texture and sampler units 0 to 7 are captured, restored and reset. Higher units are
     * left as they are.
     */
    private static final int UNITS = 8;

    // ─── Captured GL state ─────────────────────────────────────────────────
    private int drawFbo, readFbo;
    private int program;
    private int vertexArray;
    private int arrayBuffer;
    private int activeTexture;
    private final int[] textures = new int[UNITS];
    private final int[] samplers = new int[UNITS];

    private boolean blend, depthTest, cull, scissor, stencil, polygonOffset;
    private int blendSrcRgb, blendDstRgb, blendSrcAlpha, blendDstAlpha;
    private int blendEqRgb, blendEqAlpha;
    private float polygonOffsetFactor, polygonOffsetUnits;
    private int depthFunc;
    private boolean depthMask;
    private final boolean[] colorMask = new boolean[4];
    private final int[] viewport = new int[4];

    private Object[] cacheValues;

    private GlStateGuard() {}

    /**
     * The GL snapshot is taken before syncMinecraftState runs, because that sync changes blend,
     * depth, cull, mask, program and texture state.
     */
    static GlStateGuard begin() {
        GlStateGuard saved = capture();
        // The cache snapshot is also read before the sync, so it holds the cache values from
        // before begin(). It is null when the lookup found nothing or a read threw.
        saved.cacheValues = captureCache();
        // Bring Minecraft's cached state in line with the actual GL state before the guarded code runs.
        try { syncMinecraftState(); } catch (Throwable ignored) {}
        return saved;
    }

    void end() {
        // GL goes back first, so the cache values written next describe the same state they did at
        // begin().
        restore();

        // Put the cache snapshot back first.
        boolean cacheRestored = false;
        try { cacheRestored = restoreCache(cacheValues); } catch (Throwable ignored) {}
        if (!cacheRestored) {
            // No usable snapshot: reset the texture cache through the wrappers, then put the captured
            // state back through the wrappers too, so the cache ends describing GL.
            try {
                // This capture holds the state restore() just put back, so fallback.restoreCached()
                // undoes the bindings changed by resetTextureCache and brings the cache in line.
                GlStateGuard fallback = capture();
                resetTextureCache();
                fallback.restoreCached();
            } catch (Throwable ignored) {}
        }

        // Make BufferUploader forget its last uploaded buffer so the next draw binds its own.
        try { BufferUploader.invalidate(); } catch (Throwable ignored) {}
    }

    // ─── Minecraft render-state cache (best-effort, fully reflective) ──────
    //
    // The non-final primitive fields of GlStateManager and of its nested state classes are found by
    // reflection, snapshotted in begin() and written back in end().
    private static boolean cacheLookedUp = false;
    private static Field[] cacheFields;
    private static Object[] cacheOwners;
    // Primitive fields of the state objects held in GlStateManager's array-typed fields (the per-unit
    // texture state). Their int fields are set to -1 after a restore so the next bind is never skipped.
    private static Field[] textureFields;
    private static Object[] textureOwners;

    private static void lookUpCache() {
        // The flag is set before the attempt, so a lookup that throws or finds nothing is not
        // retried on later frames.
        cacheLookedUp = true;
        try {
            List<Field> fs = new ArrayList<>();
            List<Object> os = new ArrayList<>();
            List<Field> tfs = new ArrayList<>();
            List<Object> tos = new ArrayList<>();
            Class<?> gsm = GlStateManager.class;
            for (Field f : gsm.getDeclaredFields()) {
                int mod = f.getModifiers();
                // Only static fields are considered, so every owner recorded at this level is
                // null.
                if (!Modifier.isStatic(mod)) continue;
                Class<?> t = f.getType();
                if (t.isPrimitive()) {
                    // Loose static primitives in GlStateManager itself.
                    if (!Modifier.isFinal(mod)) { f.setAccessible(true); fs.add(f); os.add(null); }
                } else if (t.isArray() && isStateClass(t.getComponentType())) {
                    // Array of state objects: their fields are cached and also recorded as texture fields.
                    f.setAccessible(true);
                    // The array is read once, here. Its elements are recorded as owners, so later
                    // writes go to those same objects.
                    Object arr = f.get(null);
                    for (int i = 0; arr != null && i < Array.getLength(arr); i++) {
                        Object element = Array.get(arr, i);
                        // Each element's fields go into both lists: restoreCache writes them back
                        // and then overwrites their int fields with -1.
                        collect(element, fs, os, 0);
                        collect(element, tfs, tos, 0);
                    }
                } else if (isStateClass(t)) {
                    f.setAccessible(true);
                    collect(f.get(null), fs, os, 0);
                }
            }
            // Nested enums can own mutable fields of their own.
            for (Class<?> c : gsm.getDeclaredClasses()) {
                if (c.isEnum()) {
                    Object[] constants = c.getEnumConstants();
                    if (constants != null) for (Object k : constants) collect(k, fs, os, 0);
                }
            }
            // If no field was found, cacheFields stays null. captureCache then returns null and
            // end() uses the texture-reset path.
            if (!fs.isEmpty()) {
                cacheFields = fs.toArray(new Field[0]);
                cacheOwners = os.toArray();
                textureFields = tfs.toArray(new Field[0]);
                textureOwners = tos.toArray();
            }
        } catch (Throwable t) {
            cacheFields = null;
        }
    }

    private static boolean isStateClass(Class<?> c) {
        // A state class is any class nested directly in GlStateManager.
        return c != null && c.getEnclosingClass() == GlStateManager.class;
    }

    private static void collect(Object obj, List<Field> fs, List<Object> os, int depth) throws Exception {
        // The depth check stops recursion after four levels (depth 0 to 3), which bounds reference
        // cycles between state objects.
        if (obj == null || depth > 3) return;
        // The walk up the hierarchy stops before Object and Enum, so only fields declared by
        // GlStateManager's own types are collected.
        for (Class<?> c = obj.getClass(); c != null && c != Object.class && c != Enum.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod)) continue;
                Class<?> t = f.getType();
                if (t.isPrimitive()) {
                    // Final primitives cannot be written back, so they are skipped.
                    if (Modifier.isFinal(mod)) continue;
                    f.setAccessible(true);
                    fs.add(f);
                    os.add(obj);
                } else if (isStateClass(t)) {
                    f.setAccessible(true);
                    collect(f.get(obj), fs, os, depth + 1);
                }
            }
        }
    }

    private static Object[] captureCache() {
        if (!cacheLookedUp) lookUpCache();
        if (cacheFields == null) return null;
        try {
            Object[] values = new Object[cacheFields.length];
            // The values are boxed by Field.get, one per entry of cacheFields, in the same order.
            for (int i = 0; i < cacheFields.length; i++) values[i] = cacheFields[i].get(cacheOwners[i]);
            return values;
        } catch (Throwable t) {
            return null;
        }
    }

    private static boolean restoreCache(Object[] values) throws Exception {
        // If the snapshot does not line up one-to-one with the current field list, it is refused
        // rather than written out of step.
        if (values == null || cacheFields == null || values.length != cacheFields.length) return false;
        for (int i = 0; i < cacheFields.length; i++) cacheFields[i].set(cacheOwners[i], values[i]);
        // -1 matches no real texture name, so the next bind on each unit always reaches GL.
        for (int i = 0; i < textureFields.length; i++) {
            if (textureFields[i].getType() == int.class) textureFields[i].setInt(textureOwners[i], -1);
        }
        return true;
    }

    private static GlStateGuard capture() {
        GlStateGuard s = new GlStateGuard();
        s.drawFbo = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        s.readFbo = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        s.program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        s.vertexArray = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        s.arrayBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);

        // Querying each unit requires switching the active unit, so the original active unit is
        // saved first and selected again afterwards.
        s.activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        for (int i = 0; i < UNITS; i++) {
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + i);
            s.textures[i] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            s.samplers[i] = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
        }
        GL13.glActiveTexture(s.activeTexture);

        s.blend = GL11.glIsEnabled(GL11.GL_BLEND);
        s.depthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        s.cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        s.scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        s.stencil = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
        s.polygonOffset = GL11.glIsEnabled(GL11.GL_POLYGON_OFFSET_FILL);

        s.blendSrcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        s.blendDstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        s.blendSrcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        s.blendDstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        s.blendEqRgb = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
        s.blendEqAlpha = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);

        s.polygonOffsetFactor = GL11.glGetFloat(GL11.GL_POLYGON_OFFSET_FACTOR);
        s.polygonOffsetUnits = GL11.glGetFloat(GL11.GL_POLYGON_OFFSET_UNITS);
        s.depthFunc = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        s.depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);

        // Only the first four bytes are read, one per channel in R, G, B, A order.
        ByteBuffer mask = BufferUtils.createByteBuffer(16);
        GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, mask);
        for (int i = 0; i < 4; i++) s.colorMask[i] = mask.get(i) != 0;

        // The viewport is stored as x, y, width, height.
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, s.viewport);
        return s;
    }

    private void restore() {
        // If any call throws, the remaining steps are skipped and that state stays as the guarded
        // code left it.
        try {
            // Texture units are restored first, and the active unit is selected last so it ends as
            // captured.
            for (int i = 0; i < UNITS; i++) {
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + i);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, textures[i]);
                GL33.glBindSampler(i, samplers[i]);
            }
            GL13.glActiveTexture(activeTexture);

            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFbo);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFbo);
            GL20.glUseProgram(program);
            GL30.glBindVertexArray(vertexArray);
            // The array-buffer binding is global GL state, not part of the vertex array, so it is
            // restored separately.
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, arrayBuffer);

            setEnabled(GL11.GL_BLEND, blend);
            setEnabled(GL11.GL_DEPTH_TEST, depthTest);
            setEnabled(GL11.GL_CULL_FACE, cull);
            setEnabled(GL11.GL_SCISSOR_TEST, scissor);
            setEnabled(GL11.GL_STENCIL_TEST, stencil);
            setEnabled(GL11.GL_POLYGON_OFFSET_FILL, polygonOffset);

            GL14.glBlendFuncSeparate(blendSrcRgb, blendDstRgb, blendSrcAlpha, blendDstAlpha);
            GL20.glBlendEquationSeparate(blendEqRgb, blendEqAlpha);
            GL11.glPolygonOffset(polygonOffsetFactor, polygonOffsetUnits);
            GL11.glDepthFunc(depthFunc);
            GL11.glDepthMask(depthMask);
            GL11.glColorMask(colorMask[0], colorMask[1], colorMask[2], colorMask[3]);
            GL11.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        } catch (Throwable ignored) {
            // Best-effort: a leaked state must never become a crashed frame.
        }
    }

    /**
     * Puts this state back through the wrappers that syncMinecraftState drives. The texture cache must
     * match GL first (resetTextureCache); the other values must already be on GL (restore).
     */
    private void restoreCached() {
        for (int i = 0; i < UNITS; i++) {
            GlStateManager._activeTexture(GL13.GL_TEXTURE0 + i);
            GlStateManager._bindTexture(textures[i]);
        }
        GlStateManager._activeTexture(activeTexture);
        // The first call of each pair gives the cache a known value; the second reaches GL whenever
        // it differs from that value, and otherwise GL already holds it.
        RenderSystem.enableBlend();
        if (!blend) RenderSystem.disableBlend();
        RenderSystem.enableDepthTest();
        if (!depthTest) RenderSystem.disableDepthTest();
        RenderSystem.enableCull();
        if (!cull) RenderSystem.disableCull();
        RenderSystem.enablePolygonOffset();
        if (!polygonOffset) RenderSystem.disablePolygonOffset();
        GlStateManager._enableScissorTest();
        if (!scissor) GlStateManager._disableScissorTest();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        GlStateManager._blendFuncSeparate(blendSrcRgb, blendDstRgb, blendSrcAlpha, blendDstAlpha);
        RenderSystem.depthFunc(GL11.GL_ALWAYS);
        RenderSystem.depthFunc(depthFunc);
        RenderSystem.depthMask(true);
        RenderSystem.depthMask(depthMask);
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.colorMask(colorMask[0], colorMask[1], colorMask[2], colorMask[3]);
    }

    /** Drive the same wrappers Minecraft uses, so the cache ends up describing what is really on the GPU. */
    private static void syncMinecraftState() {
        // The sync leaves blend off with the default blend func, depth test on with LEQUAL and
        // writes enabled, cull on, all colour channels writable, and polygon offset, scissor and
        // stencil off. It also leaves no program or sampler bound and textures unbound.
        BufferUploader.invalidate();

        // Each wrapper is called with two different values so the second call is never skipped by the
        // cache and always reaches GL.
        RenderSystem.enableBlend();
        RenderSystem.disableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        RenderSystem.defaultBlendFunc();
        // The blend equation, stencil and program are set with raw GL calls, so the wrappers'
        // caches are not updated for them.
        GL14.glBlendEquation(GL14.GL_FUNC_ADD);
        RenderSystem.disableDepthTest();
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_ALWAYS);
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(false);
        RenderSystem.depthMask(true);
        RenderSystem.disableCull();
        RenderSystem.enableCull();
        RenderSystem.colorMask(false, false, false, false);
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.enablePolygonOffset();
        RenderSystem.disablePolygonOffset();
        GlStateManager._enableScissorTest();
        GlStateManager._disableScissorTest();
        GL11.glDisable(GL11.GL_STENCIL_TEST);
        // Unbind sampler objects so every unit uses its texture's own sampling parameters.
        for (int i = 0; i < UNITS; i++) GL33.glBindSampler(i, 0);
        GL20.glUseProgram(0);
        resetTextureCache();
    }

    /**
     * Binds a texture Minecraft does not hold and then 0 on every unit through the wrappers, so both the
     * cache and GL end with nothing bound; TEXTURE0 is left active.
     */
    private static void resetTextureCache() {
        int dummy = dummyTexture();
        // Selecting TEXTURE1 and then TEXTURE0 makes the second call differ from whatever unit is
        // cached, so it reaches GL.
        GlStateManager._activeTexture(GL13.GL_TEXTURE1);
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        for (int i = 0; i < UNITS; i++) {
            GlStateManager._activeTexture(GL13.GL_TEXTURE0 + i);
            // Binding the dummy first makes the bind of 0 differ from the cached value, so GL
            // really unbinds.
            GlStateManager._bindTexture(dummy);
            GlStateManager._bindTexture(0);
        }
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
    }

    private static int dummyTexture;

    /**
     * A 1×1 texture, created once and never freed: a name guaranteed not to be whatever Minecraft last
     * bound, so the final bind in {@link #resetTextureCache} is certain to reach GL.
     */
    private static int dummyTexture() {
        // Zero means the texture has not been created yet; glGenTextures never returns 0.
        if (dummyTexture == 0) {
            // The binding on the current unit is saved so that creating the texture leaves GL
            // bindings as they were.
            int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            dummyTexture = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, dummyTexture);
            // The null data allocates storage for a single texel without uploading any contents.
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, 1, 1, 0,
                    GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
        }
        return dummyTexture;
    }

    private static void setEnabled(int cap, boolean on) {
        if (on) GL11.glEnable(cap);
        else GL11.glDisable(cap);
    }
}
