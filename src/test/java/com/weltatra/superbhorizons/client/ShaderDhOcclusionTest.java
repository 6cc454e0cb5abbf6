/*
 * Checks ShaderDhOcclusion on a frame rendered with a shader pack marked in use and Distant
 * Horizons LODs below a downward-facing camera. Between begin and end, the main target's depth is
 * expected to read as the nearer of vanilla and DH depth. After end, the vanilla depth returns
 * everywhere except where a fragment drawn during the pass came out nearer, and that depth stays.
 * depth reads one pixel through the read framebuffer; clearDepth writes a depth value into a
 * scissored rectangle.
 */
package com.weltatra.superbhorizons.client;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.seibel.distanthorizons.api.DhApi;

import example.Host;

import java.nio.FloatBuffer;

import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

class ShaderDhOcclusionTest {
    private static RenderTarget target;

    @BeforeAll
    static void start() {
        Host.loadMod(true);
        new Host().joinClient(true);
        IrisApi.getInstance().setShaderPackInUse(true);
        // LOD ground far below a camera looking down: DH depth on every pixel
        DhApi.Delayed.renderProxy.setGroundY(-100);
        Minecraft mc = Minecraft.getInstance();
        mc.gameRenderer.getMainCamera().setup(new Vec3(0, 65.62, 0), 45f, -90f);
        mc.renderFrame(1f);
        target = mc.getMainRenderTarget();
    }

    private static float depth(int x, int y) {
        // The target's framebuffer is bound for reading, so glReadPixels sees its depth attachment
        // in GL's bottom-left pixel coordinates.
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, target.frameBufferId);
        float[] v = new float[1];
        GL11.glReadPixels(x, y, 1, 1, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, v);
        return v[0];
    }

    private static void clearDepth(int x, int y, int w, int h, double value) {
        // The scissor limits the clear to the rectangle. The clear value and the scissor are reset
        // afterwards so that later full clears behave normally.
        target.bindWrite(false);
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(x, y, w, h);
        GL11.glClearDepth(value);
        GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
        GL11.glClearDepth(1.0);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }

    @Test
    void dhDepthInsideThePassOriginalBackAfterExceptLodFragments() {
        int w = target.width, h = target.height;
        // The DH depth texture is copied row by row into a w·h buffer, so pixel (x, y) sits at
        // index y·w + x.
        FloatBuffer dh = BufferUtils.createFloatBuffer(w * h);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, DhApi.Delayed.renderProxy.getDhDepthTextureId().payload);
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, dh);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        int left = w / 4, right = 3 * w / 4, mid = h / 2, top = 3 * h / 4;
        float dhRight = dh.get(mid * w + right);
        // The DH depth at the right middle is beyond 0.25, so the vanilla 0.25 written on the left
        // is nearer there. A top-right value below 1 shows the LODs cover that pixel.
        assertTrue(dhRight > 0.25f && dh.get(top * w + right) < 1f);
        // vanilla geometry nearer than the LODs on the left half, nothing on the right
        clearDepth(0, 0, w / 2, h, 0.25);

        ShaderDhOcclusion.begin(false);
        // The left keeps its nearer vanilla 0.25, while the empty right half shows the DH depth.
        assertEquals(0.25f, depth(left, mid));
        assertEquals(dhRight, depth(right, mid));
        // a LOD fragment drawn in front of both
        clearDepth(right - 4, top - 4, 8, 8, 0.0);
        ShaderDhOcclusion.end();

        assertEquals(0.25f, depth(left, mid));
        // The right middle returns to its vanilla 1, but the top-right pixel keeps the 0 drawn
        // during the pass.
        assertEquals(1f, depth(right, mid));
        assertEquals(0f, depth(right, top));
    }
}
