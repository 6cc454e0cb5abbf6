// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.systems.RenderSystem: forwards state changes to
// GlStateManager and keeps the shared matrices, vertex sorting, fog range and shader lights.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.VertexSorting;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;

public final class RenderSystem {
    private static final Matrix4fStack modelViewStack = new Matrix4fStack(16);
    private static Matrix4f modelViewMatrix = new Matrix4f();
    private static Matrix4f projectionMatrix = new Matrix4f();
    private static VertexSorting vertexSorting = VertexSorting.DISTANCE_TO_ORIGIN;
    private static float shaderFogStart = 0.0f;
    private static float shaderFogEnd = 1.0f;
    private static final Vector3f[] shaderLightDirections = {new Vector3f(), new Vector3f()};

    private RenderSystem() {}

    /**
     * Unlike Minecraft's RenderSystem, none of these wrappers checks that it runs on the render
     * thread.
     */
    public static void enableBlend() { GlStateManager._enableBlend(); }
    public static void disableBlend() { GlStateManager._disableBlend(); }

    public static void blendFunc(GlStateManager.SourceFactor src, GlStateManager.DestFactor dst) {
        GlStateManager._blendFunc(src.value, dst.value);
    }

    public static void defaultBlendFunc() {
        GlStateManager._blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA.value,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA.value,
                GlStateManager.SourceFactor.ONE.value, GlStateManager.DestFactor.ZERO.value);
    }

    public static void enableDepthTest() { GlStateManager._enableDepthTest(); }
    public static void disableDepthTest() { GlStateManager._disableDepthTest(); }
    public static void depthFunc(int func) { GlStateManager._depthFunc(func); }
    public static void depthMask(boolean mask) { GlStateManager._depthMask(mask); }
    public static void enableCull() { GlStateManager._enableCull(); }
    public static void disableCull() { GlStateManager._disableCull(); }

    public static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
        GlStateManager._colorMask(red, green, blue, alpha);
    }

    public static void enablePolygonOffset() { GlStateManager._enablePolygonOffset(); }
    public static void disablePolygonOffset() { GlStateManager._disablePolygonOffset(); }

    public static Matrix4fStack getModelViewStack() {
        return modelViewStack;
    }

    /** Takes the current top of the model-view stack as the model-view matrix. */
    public static void applyModelViewMatrix() {
        modelViewMatrix = new Matrix4f(modelViewStack);
    }

    public static Matrix4f getModelViewMatrix() {
        return modelViewMatrix;
    }

    public static Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    // A new copy replaces the old matrix, so a reference obtained earlier still holds the old value.
    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
        projectionMatrix = new Matrix4f(matrix);
        vertexSorting = sorting;
    }

    public static VertexSorting getVertexSorting() {
        return vertexSorting;
    }

    public static float getShaderFogStart() { return shaderFogStart; }
    public static float getShaderFogEnd() { return shaderFogEnd; }
    public static void setShaderFogStart(float start) { shaderFogStart = start; }
    public static void setShaderFogEnd(float end) { shaderFogEnd = end; }

    public static void setShaderLights(Vector3f light0, Vector3f light1) {
        shaderLightDirections[0].set(light0);
        shaderLightDirections[1].set(light1);
    }
}
