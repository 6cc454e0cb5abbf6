// Stand-in for Distant Horizons' render proxy (DhApi.Delayed.renderProxy) and its LOD pass: the LOD
// terrain is a flat ground plane whose depth is drawn each frame into DH's own depth texture.
package com.seibel.distanthorizons.core.render;

import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;
import com.seibel.distanthorizons.api.objects.DhApiResult;
import com.seibel.distanthorizons.api.objects.math.DhApiMat4f;

import java.nio.ByteBuffer;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public class LodRenderProxy {
    private static final String VERTEX = """
            #version 150
            uniform mat4 mvmProj;
            in vec3 pos;
            void main() { gl_Position = mvmProj * vec4(pos, 1.0); }
            """;
    /**
     * The LOD pass writes depth only, with no colour output, whereas Distant Horizons draws
     * coloured LOD terrain.
     */
    private static final String FRAGMENT = """
            #version 150
            void main() {}
            """;

    private double groundY = 60.0;
    private float nearClipPlane;
    private int depthTexture;
    private int framebuffer;
    private int program;
    private int vao;
    private int vbo;
    private int texWidth;
    private int texHeight;

    public DhApiResult<Integer> getDhDepthTextureId() {
        if (depthTexture == 0) return DhApiResult.createFail("DH has not rendered yet");
        return DhApiResult.createSuccess(depthTexture);
    }

    /** Host side: the height of the LOD ground plane. */
    public void setGroundY(double y) {
        groundY = y;
    }

    public float getNearClipPlaneInBlocks() {
        return nearClipPlane;
    }

    /**
     * Host side, once per frame: draws the LOD depth for a camera at the given position and rotation and
     * returns the render parameters for the DH events.
     */
    public DhApiRenderParam renderLods(double camX, double camY, double camZ, float xRot, float yRot,
            float fovDegrees, float aspect, float near, float far, int width, int height) {
        // Camera-relative: the view is the camera rotation only, as in the world pass.
        Matrix4f mvmProj = new Matrix4f()
                .setPerspective((float) Math.toRadians(fovDegrees), aspect, near, far)
                .rotateX((float) Math.toRadians(xRot))
                .rotateY((float) Math.toRadians(yRot + 180.0f));
        nearClipPlane = near;
        drawGround(mvmProj, (float) (groundY - camY), far * 2.0f, width, height);
        return new DhApiRenderParam(near, far, new DhApiMat4f(mvmProj));
    }

    private void drawGround(Matrix4f mvmProj, float y, float extent, int width, int height) {
        int[] viewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        int drawFbo = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int readFbo = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int prevProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int prevVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int prevBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        boolean depthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        int depthFunc = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        float clearDepth = GL11.glGetFloat(GL11.GL_DEPTH_CLEAR_VALUE);
        try {
            ensureTarget(width, height);
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
            GL11.glViewport(0, 0, width, height);
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glDepthFunc(GL11.GL_LESS);
            GL11.glDepthMask(true);
            GL11.glClearDepth(1.0);
            GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);

            float[] quad = {
                -extent, y, -extent,  extent, y, -extent,  extent, y, extent,
                -extent, y, -extent,  extent, y, extent,  -extent, y, extent,
            };
            GL20.glUseProgram(program);
            GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(program, "mvmProj"), false, mvmProj.get(new float[16]));
            GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, quad, GL15.GL_STREAM_DRAW);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 6);
        } finally {
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFbo);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFbo);
            GL11.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            GL20.glUseProgram(prevProgram);
            GL30.glBindVertexArray(prevVao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, prevBuffer);
            setEnabled(GL11.GL_DEPTH_TEST, depthTest);
            setEnabled(GL11.GL_CULL_FACE, cull);
            setEnabled(GL11.GL_SCISSOR_TEST, scissor);
            GL11.glDepthFunc(depthFunc);
            GL11.glDepthMask(depthMask);
            GL11.glClearDepth(clearDepth);
        }
    }

    // GL objects are made on the first frame; the depth texture follows the main target's size.
    private void ensureTarget(int width, int height) {
        if (program == 0) {
            program = GL20.glCreateProgram();
            GL20.glAttachShader(program, compile(GL20.GL_VERTEX_SHADER, VERTEX));
            GL20.glAttachShader(program, compile(GL20.GL_FRAGMENT_SHADER, FRAGMENT));
            GL20.glBindAttribLocation(program, 0, "pos");
            GL20.glLinkProgram(program);
            if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
                throw new IllegalStateException("LOD program: " + GL20.glGetProgramInfoLog(program));
            }
            vao = GL30.glGenVertexArrays();
            vbo = GL15.glGenBuffers();
            GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
            GL20.glEnableVertexAttribArray(0);
            GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 0, 0L);
        }
        if (depthTexture == 0 || width != texWidth || height != texHeight) {
            int prevTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            if (depthTexture == 0) depthTexture = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthTexture);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_DEPTH_COMPONENT32F, width, height, 0,
                    GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, (ByteBuffer) null);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, prevTexture);
            texWidth = width;
            texHeight = height;
            if (framebuffer == 0) framebuffer = GL30.glGenFramebuffers();
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, depthTexture, 0);
            GL11.glDrawBuffer(GL11.GL_NONE);
            GL11.glReadBuffer(GL11.GL_NONE);
            int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
            if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
                throw new IllegalStateException("LOD framebuffer incomplete: 0x" + Integer.toHexString(status));
            }
        }
    }

    private static int compile(int type, String source) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            throw new IllegalStateException("LOD shader: " + GL20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    private static void setEnabled(int cap, boolean on) {
        if (on) GL11.glEnable(cap);
        else GL11.glDisable(cap);
    }
}
