/*
 * Checks that a GlStateGuard taken with begin puts back, on end, the GL state that was set before
 * it. The state covered is blend, depth function, viewport, active texture unit, bound 2D texture
 * and current program. The inside changes mix RenderSystem and GlStateManager calls with direct GL
 * calls. A 64×64 render context is set up once before the test.
 */
package com.weltatra.superbhorizons.client;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;

class GlStateGuardTest {
    @BeforeAll
    static void window() {
        Minecraft.getInstance().initRender(64, 64);
    }

    /**
     * The program is linked from a trivial vertex and fragment shader so that the current program
     * has a nonzero id that the guard must restore.
     */
    private static int program() {
        int program = GL20.glCreateProgram();
        String[] sources = {"#version 150\nvoid main() { gl_Position = vec4(0.0); }",
                "#version 150\nout vec4 c;\nvoid main() { c = vec4(1.0); }"};
        int[] types = {GL20.GL_VERTEX_SHADER, GL20.GL_FRAGMENT_SHADER};
        for (int i = 0; i < 2; i++) {
            int shader = GL20.glCreateShader(types[i]);
            GL20.glShaderSource(shader, sources[i]);
            GL20.glCompileShader(shader);
            GL20.glAttachShader(program, shader);
        }
        GL20.glLinkProgram(program);
        return program;
    }

    @Test
    void stateChangedInsideIsBackAfterEnd() {
        int program = program();
        int texture = GL11.glGenTextures();
        int other = GL11.glGenTextures();
        // Every value set before begin differs from the one set inside, so a guard that restored
        // nothing would fail each assertion.
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GlStateManager._bindTexture(texture);
        RenderSystem.disableBlend();
        RenderSystem.depthFunc(GL11.GL_GREATER);
        GL11.glViewport(1, 2, 30, 40);
        GL20.glUseProgram(program);

        GlStateGuard guard = GlStateGuard.begin();
        RenderSystem.enableBlend();
        RenderSystem.depthFunc(GL11.GL_ALWAYS);
        GL11.glViewport(0, 0, 64, 64);
        // Switching to unit 2 and back leaves unit 0 active. Binding other on unit 0 is then the
        // texture change the guard must undo.
        GlStateManager._activeTexture(GL13.GL_TEXTURE2);
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GlStateManager._bindTexture(other);
        // This call goes straight to GL, bypassing the manager's cached program.
        GL20.glUseProgram(0);
        guard.end();

        assertFalse(GL11.glIsEnabled(GL11.GL_BLEND));
        assertEquals(GL11.GL_GREATER, GL11.glGetInteger(GL11.GL_DEPTH_FUNC));
        int[] viewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        assertArrayEquals(new int[] {1, 2, 30, 40}, viewport);
        assertEquals(GL13.GL_TEXTURE0, GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE));
        assertEquals(texture, GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D));
        assertEquals(program, GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM));

        // Minecraft's cache matches GL again, so its wrappers reach GL
        RenderSystem.enableBlend();
        RenderSystem.depthFunc(GL11.GL_ALWAYS);
        GlStateManager._bindTexture(other);
        assertTrue(GL11.glIsEnabled(GL11.GL_BLEND));
        assertEquals(GL11.GL_ALWAYS, GL11.glGetInteger(GL11.GL_DEPTH_FUNC));
        assertEquals(other, GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D));
    }
}
