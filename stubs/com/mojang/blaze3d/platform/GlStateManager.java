// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.platform.GlStateManager: the cached GL state and the
// wrappers that skip a GL call when the cache already holds the requested value.
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;

public class GlStateManager {
    private static final BlendState BLEND = new BlendState();
    private static final DepthState DEPTH = new DepthState();
    private static final CullState CULL = new CullState();
    private static final PolygonOffsetState POLY_OFFSET = new PolygonOffsetState();
    private static final ScissorState SCISSOR = new ScissorState();
    private static final ColorMask COLOR_MASK = new ColorMask();
    private static int activeTexture;
    private static final TextureState[] TEXTURES = new TextureState[12];

    static {
        for (int i = 0; i < TEXTURES.length; i++) TEXTURES[i] = new TextureState();
    }

    /**
     * Unlike Minecraft's GlStateManager, none of these wrappers asserts that it runs on the render
     * thread.
     */
    public static void _enableScissorTest() { SCISSOR.mode.enable(); }
    public static void _disableScissorTest() { SCISSOR.mode.disable(); }

    public static void _enableDepthTest() { DEPTH.mode.enable(); }
    public static void _disableDepthTest() { DEPTH.mode.disable(); }

    public static void _depthFunc(int func) {
        if (func != DEPTH.func) {
            DEPTH.func = func;
            GL11.glDepthFunc(func);
        }
    }

    public static void _depthMask(boolean mask) {
        if (mask != DEPTH.mask) {
            DEPTH.mask = mask;
            GL11.glDepthMask(mask);
        }
    }

    public static void _enableBlend() { BLEND.mode.enable(); }
    public static void _disableBlend() { BLEND.mode.disable(); }

    public static void _blendFunc(int src, int dst) {
        _blendFuncSeparate(src, dst, src, dst);
    }

    public static void _blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        if (srcRgb != BLEND.srcRgb || dstRgb != BLEND.dstRgb
                || srcAlpha != BLEND.srcAlpha || dstAlpha != BLEND.dstAlpha) {
            BLEND.srcRgb = srcRgb;
            BLEND.dstRgb = dstRgb;
            BLEND.srcAlpha = srcAlpha;
            BLEND.dstAlpha = dstAlpha;
            GL14.glBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
        }
    }

    public static void _enableCull() { CULL.enable.enable(); }
    public static void _disableCull() { CULL.enable.disable(); }

    public static void _enablePolygonOffset() { POLY_OFFSET.fill.enable(); }
    public static void _disablePolygonOffset() { POLY_OFFSET.fill.disable(); }

    public static void _colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
        if (red != COLOR_MASK.red || green != COLOR_MASK.green
                || blue != COLOR_MASK.blue || alpha != COLOR_MASK.alpha) {
            COLOR_MASK.red = red;
            COLOR_MASK.green = green;
            COLOR_MASK.blue = blue;
            COLOR_MASK.alpha = alpha;
            GL11.glColorMask(red, green, blue, alpha);
        }
    }

    /** Takes a GL_TEXTUREn constant; the cache keeps the unit index. */
    public static void _activeTexture(int texture) {
        int unit = texture - GL13.GL_TEXTURE0;
        if (unit != activeTexture) {
            activeTexture = unit;
            GL13.glActiveTexture(texture);
        }
    }

    public static void _bindTexture(int texture) {
        if (activeTexture < 0 || activeTexture >= TEXTURES.length) {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            return;
        }
        if (texture != TEXTURES[activeTexture].binding) {
            TEXTURES[activeTexture].binding = texture;
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        }
    }

    static class BooleanState {
        private final int state;
        private boolean enabled;

        BooleanState(int state) {
            this.state = state;
        }

        void enable() { setEnabled(true); }
        void disable() { setEnabled(false); }

        void setEnabled(boolean enabled) {
            if (enabled != this.enabled) {
                this.enabled = enabled;
                if (enabled) GL11.glEnable(state);
                else GL11.glDisable(state);
            }
        }
    }

    static class BlendState {
        final BooleanState mode = new BooleanState(GL11.GL_BLEND);
        int srcRgb = GL11.GL_ONE;
        int dstRgb = GL11.GL_ZERO;
        int srcAlpha = GL11.GL_ONE;
        int dstAlpha = GL11.GL_ZERO;
    }

    static class DepthState {
        final BooleanState mode = new BooleanState(GL11.GL_DEPTH_TEST);
        boolean mask = true;
        int func = GL11.GL_LESS;
    }

    static class CullState {
        final BooleanState enable = new BooleanState(GL11.GL_CULL_FACE);
    }

    static class PolygonOffsetState {
        final BooleanState fill = new BooleanState(GL11.GL_POLYGON_OFFSET_FILL);
    }

    static class ScissorState {
        final BooleanState mode = new BooleanState(GL11.GL_SCISSOR_TEST);
    }

    static class ColorMask {
        boolean red = true;
        boolean green = true;
        boolean blue = true;
        boolean alpha = true;
    }

    static class TextureState {
        int binding;
    }

    /**
     * This enum lists only four factors, while Minecraft's enum also has destination-colour and
     * constant factors.
     */
    public enum SourceFactor {
        ZERO(GL11.GL_ZERO),
        ONE(GL11.GL_ONE),
        SRC_ALPHA(GL11.GL_SRC_ALPHA),
        ONE_MINUS_SRC_ALPHA(GL11.GL_ONE_MINUS_SRC_ALPHA);

        public final int value;

        SourceFactor(int value) {
            this.value = value;
        }
    }

    public enum DestFactor {
        ZERO(GL11.GL_ZERO),
        ONE(GL11.GL_ONE),
        SRC_ALPHA(GL11.GL_SRC_ALPHA),
        ONE_MINUS_SRC_ALPHA(GL11.GL_ONE_MINUS_SRC_ALPHA);

        public final int value;

        DestFactor(int value) {
            this.value = value;
        }
    }
}
