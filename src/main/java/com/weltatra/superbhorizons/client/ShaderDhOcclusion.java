package com.weltatra.superbhorizons.client;

import com.weltatra.superbhorizons.Config;
import com.weltatra.superbhorizons.SuperbHorizons;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;

/**
 * LOD occlusion while a shader pack is active.
 *
 * <ol>
 *   <li>{@link #begin} copies the main depth buffer into a private
 *       {@code origDepth} texture, then draws the DH depth into the main
 *       depth buffer.</li>
 *   <li>The renderer draws the LODs with a regular depth test against it.</li>
 *   <li>{@link #end} copies the resulting depth into {@code curDepth} and
 *       restores the original depth, except where a LOD fragment was drawn in
 *       front of both the original and the DH depth.</li>
 * </ol>
 *
 * <p>With non-reversed perspective projections the passes use converted
 * variants that compare vanilla and DH depth as eye distances, each decoded
 * with its own projection.</p>
 *
 * <p>Both passes draw a fullscreen triangle with color writes disabled. All GL
 * state they change is captured beforehand and restored afterwards.</p>
 */
public final class ShaderDhOcclusion {

    private ShaderDhOcclusion() {}

    // Iris API, looked up lazily by reflection since Iris is optional.
    private static boolean irisLookedUp;
    private static Object irisApi;
    private static Method isShaderPackInUse;

    // Iris's CapturedRenderingState, looked up lazily by reflection.
    private static boolean capturedLookedUp;
    private static Object capturedState;
    private static Method getGbufferModelView;
    private static Method getGbufferProjection;

    // GL resources are created on first use; after a failure the feature stays off.
    private static boolean glReady;
    private static boolean glFailed;
    private static int prepassProgram;
    private static int restoreProgram;
    private static int vao;
    private static int convPrepassProgram;
    private static int convRestoreProgram;

    private static int targetFbo;
    private static int origFbo;
    private static int curFbo;
    private static int origTex;
    private static int curTex;
    private static int texWidth = -1;
    private static int texHeight = -1;
    private static int texFormat = -1;
    private static int attachedTarget = -1;

    // State carried from begin() to end().
    private static boolean active;
    private static boolean activeReversed;
    private static int activeDhTex = -1;
    private static int activeTargetTex = -1;
    private static boolean activeConverted;
    private static final float[] activeVanProj = new float[2];
    private static final float[] activeDhProj = new float[2];

    /** The vanilla/DH projections set by the last {@link #lodMatrix} call. */
    private static Matrix4f lastVanillaProjection;
    private static Matrix4f lastDhProjection;

    private static boolean loggedStart;
    private static boolean loggedFailure;

    /** Iris's gbuffer model-view for the current frame, or null when unavailable. */
    public static Matrix4f currentModelView() {
        if (!capturedLookedUp) {
            capturedLookedUp = true;
            try {
                Class<?> capturedClass = Class.forName("net.irisshaders.iris.uniforms.CapturedRenderingState");
                capturedState = capturedClass.getField("INSTANCE").get(null);
                getGbufferModelView = capturedClass.getMethod("getGbufferModelView");
                getGbufferProjection = capturedClass.getMethod("getGbufferProjection");
            } catch (Throwable ignored) {
                capturedState = null;
            }
        }
        // The lookup runs once, shared with lodMatrix. After a failed lookup, both methods keep
        // returning null without retrying.
        if (capturedState == null) return null;
        try {
            Matrix4fc modelView = (Matrix4fc) getGbufferModelView.invoke(capturedState);
            // Copied so callers can modify the result without touching Iris's matrix.
            return modelView == null ? null : new Matrix4f(modelView);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Whether Iris reports a shader pack in use; false without Iris or on error.
     */
    public static boolean isShaderPackInUse() {
        if (!irisLookedUp) {
            irisLookedUp = true;
            try {
                Class<?> irisApiClass = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                irisApi = irisApiClass.getMethod("getInstance").invoke(null);
                isShaderPackInUse = irisApiClass.getMethod("isShaderPackInUse");
            } catch (Throwable ignored) {
                irisApi = null;
            }
        }
        // The lookup runs once; without Iris, this keeps returning false.
        if (irisApi == null) return false;
        try {
            return (boolean) isShaderPackInUse.invoke(irisApi);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Builds a projection with the vanilla gbuffer field of view and aspect
     * ratio but the given near/far planes, multiplied by Iris's gbuffer
     * model-view. Returns null when Iris's captured state is unavailable, the
     * planes are invalid or anything fails.
     */
    public static Matrix4f lodMatrix(float near, float far) {
        // Not per-frame data: never carry them over from the previous frame.
        lastVanillaProjection = null;
        lastDhProjection = null;
        // Every early return below leaves both projections null, so canConvert falls back to the
        // depth-tested variant for this frame.
        if (!capturedLookedUp) {
            capturedLookedUp = true;
            try {
                Class<?> capturedClass = Class.forName("net.irisshaders.iris.uniforms.CapturedRenderingState");
                capturedState = capturedClass.getField("INSTANCE").get(null);
                getGbufferModelView = capturedClass.getMethod("getGbufferModelView");
                getGbufferProjection = capturedClass.getMethod("getGbufferProjection");
            } catch (Throwable ignored) {
                capturedState = null;
            }
        }
        if (capturedState == null || near <= 0.0f || far <= near) return null;
        try {
            Matrix4fc vanillaProjection = (Matrix4fc) getGbufferProjection.invoke(capturedState);
            Matrix4fc modelView = (Matrix4fc) getGbufferModelView.invoke(capturedState);
            if (vanillaProjection == null || modelView == null) return null;
            // For a perspective matrix m00 = m11 / aspect, so m11 / m00 recovers the aspect ratio.
            // For example, m11 = 1.0 and m00 = 0.5625 give 1.778 (16:9). Only near and far differ
            // from the vanilla projection.
            Matrix4f dhProjection = new Matrix4f().setPerspective(
                    vanillaProjection.perspectiveFov(),
                    vanillaProjection.m11() / vanillaProjection.m00(),
                    near, far);
            lastVanillaProjection = new Matrix4f(vanillaProjection);
            lastDhProjection = new Matrix4f(dhProjection);
            return new Matrix4f(dhProjection).mul(modelView);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Saves the main depth buffer and draws the DH depth into it, so the LODs
     * drawn next are depth-tested against it. {@code reversed} selects
     * reverse-Z depth (0 is far).
     */
    public static void begin(boolean reversed) {
        active = false;
        if (!Config.DH_SHADER_OCCLUSION.get() || glFailed) return;
        final int dhTex = DhDepthTexture.fetchDepthTextureId();
        final int targetTex = Minecraft.getInstance().getMainRenderTarget().getDepthTextureId();
        // Ids of zero or less mean no texture. If the DH texture were the target itself, the
        // prepass would sample the texture it is writing to.
        if (dhTex <= 0 || targetTex <= 0 || dhTex == targetTex) return;

        final SavedState saved = SavedState.capture();
        try {
            // The helpers bind textures on the active unit. Selecting unit 0 keeps those binds on
            // a unit this pass saves and restores.
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            // Returning here still restores the GL state in finally. An incomplete framebuffer
            // also turns the feature off through fail(), while a zero-sized target only skips this
            // frame.
            if (!ensureGl() || !prepareTextures(targetTex)) return;

            // The DH depth texture size scales fragment coordinates into it.
            final int[] dhSize = textureSize(dhTex);
            if (dhSize[0] <= 0 || dhSize[1] <= 0) return;

            // GL errors are checked around the first copy only.
            final boolean firstFrame = !loggedStart;
            if (firstFrame) drainGlErrors();

            // 1) Privately copy the current depth.
            blitDepth(targetFbo, origFbo);

            if (firstFrame) {
                int err = GL11.glGetError();
                if (err != GL11.GL_NO_ERROR) {
                    fail(new IllegalStateException("depth copy failed: GL error 0x"
                            + Integer.toHexString(err) + " depthFormat=0x" + Integer.toHexString(texFormat)));
                    return;
                }
            }

            // 2) Draw the DH depth into the target: depth-tested against the
            // existing depth, or unconditionally in the converted variant,
            // whose shader picks the nearer of both itself.
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, targetFbo);
            GL11.glViewport(0, 0, texWidth, texHeight);
            setupFullscreenState();

            boolean converted = canConvert(reversed);
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            // The unconverted prepass compares raw vanilla and DH depth values directly and keeps
            // the DH value only where it is nearer. The converted prepass has already picked the
            // nearer eye distance itself, so it writes wherever it does not discard.
            GL11.glDepthFunc(converted ? GL11.GL_ALWAYS
                    : (reversed ? GL11.GL_GREATER : GL11.GL_LESS));
            GL11.glDepthMask(true);

            int prepass = converted ? convPrepassProgram : prepassProgram;
            GL20.glUseProgram(prepass);
            bindDepthSampler(0, dhTex);
            GL20.glUniform1i(GL20.glGetUniformLocation(prepass, "dhDepth"), 0);
            // The DH depth texture may be a different size from the target. For a 960x540 DH
            // texture and a 1920x1080 target, scale is (0.5, 0.5), so fragment (1000, 600) reads
            // DH texel (500, 300).
            GL20.glUniform2f(GL20.glGetUniformLocation(prepass, "scale"),
                    (float) dhSize[0] / texWidth, (float) dhSize[1] / texHeight);
            // Depth value marking pixels without DH data.
            GL20.glUniform1f(GL20.glGetUniformLocation(prepass, "emptyDepth"), reversed ? 0f : 1f);
            if (converted) {
                bindDepthSampler(1, origTex);
                GL20.glUniform1i(GL20.glGetUniformLocation(prepass, "origDepth"), 1);
                setProjectionUniforms(prepass);
            }
            GL30.glBindVertexArray(vao);
            // Three vertices with an empty vertex array. The vertex shader places them at (-1,-1),
            // (3,-1) and (-1,3), one triangle that covers the whole viewport once clipped.
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);

            // Set only after the prepass draw has been issued. Without it, end() does nothing and
            // never writes origTex back into the target.
            active = true;
            activeReversed = reversed;
            activeConverted = converted;
            activeDhTex = dhTex;
            activeTargetTex = targetTex;
            if (!loggedStart) {
                loggedStart = true;
                SuperbHorizons.LOGGER.info(
                        "[Superb Horizons] shader mode: LOD occlusion enabled (dhDepth={} target={} {}x{} format=0x{} reversed={})",
                        dhTex, targetTex, texWidth, texHeight, Integer.toHexString(texFormat), reversed);
            }
        } catch (Throwable t) {
            fail(t);
        } finally {
            saved.restore();
        }
    }

    /**
     * Restores the original depth after the LOD pass. Where the post-LOD depth
     * is clearly nearer than both the original and the DH depth, a LOD
     * fragment was drawn and its depth is kept (converted back into vanilla
     * depth space in the converted variant); everywhere else the original
     * depth is written back.
     */
    public static void end() {
        if (!active) return;
        // Cleared first so that neither a second call nor an exception can run the restore twice
        // for one begin.
        active = false;

        final SavedState saved = SavedState.capture();
        try {
            GL13.glActiveTexture(GL13.GL_TEXTURE0);

            // 1) Snapshot the post-LOD target depth privately.
            blitDepth(targetFbo, curFbo);

            // 2) Write the restored depth back into the target.
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, targetFbo);
            GL11.glViewport(0, 0, texWidth, texHeight);
            setupFullscreenState();
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            // ALWAYS lets the original depth be written back even where it is farther than the
            // post-LOD depth. A discarded fragment leaves the target holding the post-LOD value,
            // which is how a drawn LOD fragment is kept.
            GL11.glDepthFunc(GL11.GL_ALWAYS);
            GL11.glDepthMask(true);

            // texWidth and texHeight are still the values prepareTextures set in begin().
            int[] dhSize = textureSize(activeDhTex);
            int program = activeConverted ? convRestoreProgram : restoreProgram;
            GL20.glUseProgram(program);
            bindDepthSampler(0, activeDhTex);
            bindDepthSampler(1, origTex);
            bindDepthSampler(2, curTex);
            GL20.glUniform1i(GL20.glGetUniformLocation(program, "dhDepth"), 0);
            GL20.glUniform1i(GL20.glGetUniformLocation(program, "origDepth"), 1);
            GL20.glUniform1i(GL20.glGetUniformLocation(program, "curDepth"), 2);
            GL20.glUniform2f(GL20.glGetUniformLocation(program, "scale"),
                    (float) dhSize[0] / texWidth, (float) dhSize[1] / texHeight);
            GL20.glUniform1f(GL20.glGetUniformLocation(program, "emptyDepth"), activeReversed ? 0f : 1f);
            GL20.glUniform1f(GL20.glGetUniformLocation(program, "reversed"), activeReversed ? 1f : 0f);
            if (activeConverted) setProjectionUniforms(program);
            GL30.glBindVertexArray(vao);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
        } catch (Throwable t) {
            fail(t);
        } finally {
            saved.restore();
        }
    }

    /** Drop GL resources; the next frame recreates them. */
    public static void reset() {
        active = false;
        loggedStart = false;
        // glFailed is not cleared, so after a failure the feature stays off even through reset.
        if (!glReady) return;
        try {
            GL30.glDeleteFramebuffers(targetFbo);
            GL30.glDeleteFramebuffers(origFbo);
            GL30.glDeleteFramebuffers(curFbo);
            if (origTex > 0) GL11.glDeleteTextures(origTex);
            if (curTex > 0) GL11.glDeleteTextures(curTex);
            GL20.glDeleteProgram(prepassProgram);
            GL20.glDeleteProgram(restoreProgram);
            GL20.glDeleteProgram(convPrepassProgram);
            GL20.glDeleteProgram(convRestoreProgram);
            GL30.glDeleteVertexArrays(vao);
        } catch (Throwable ignored) {
            // best effort
        }
        glReady = false;
        origTex = curTex = 0;
        // -1 makes the next prepareTextures recreate both private textures and reattach the
        // target.
        texWidth = texHeight = texFormat = attachedTarget = -1;
    }

    // ---- helpers ----

    /** The conversion is only used for non-reversed depth when both the
     *  vanilla and the DH projection are plain perspective projections. */
    private static boolean canConvert(boolean reverseZ) {
        Matrix4f vanillaProjection = lastVanillaProjection;
        Matrix4f dhProjection = lastDhProjection;
        if (vanillaProjection == null || dhProjection == null) return false;
        if (reverseZ
                || !isPerspective(vanillaProjection)
                || !isPerspective(dhProjection)) {
            return false;
        }
        // The converted shaders decode depth using only m22 and m32. For a perspective projection,
        // NDC z = -m22 + m32 / e at eye distance e, so e = m32 / ((2d - 1) + m22). With near 1 and
        // far 3, m22 = -2 and m32 = -3: d = 0 gives e = 1, d = 1 gives e = 3, and depthOf maps e =
        // 2 back to d = 0.75.
        activeVanProj[0] = vanillaProjection.m22(); activeVanProj[1] = vanillaProjection.m32();
        activeDhProj[0] = dhProjection.m22(); activeDhProj[1] = dhProjection.m32();
        return true;
    }

    /** Whether m looks like a standard OpenGL perspective projection
     *  (m23 == -1, m33 == 0, m32 != 0). */
    private static boolean isPerspective(Matrix4f m) {
        // With m23 = -1 and m33 = 0, clip w is minus eye z, which the m22/m32 decoding in the
        // converted shaders depends on. m32 != 0 keeps the decoded distance from collapsing to
        // zero. The tolerance allows for float rounding in matrices built elsewhere.
        return Math.abs(m.m23() + 1.0f) < 1.0e-4f
                && Math.abs(m.m33()) < 1.0e-4f
                && m.m32() != 0.0f;
    }

    private static void setProjectionUniforms(int program) {
        GL20.glUniform2f(GL20.glGetUniformLocation(program, "vanProj"),
                activeVanProj[0], activeVanProj[1]);
        GL20.glUniform2f(GL20.glGetUniformLocation(program, "dhProj"),
                activeDhProj[0], activeDhProj[1]);
    }

    private static boolean ensureGl() {
        if (glReady) return true;
        if (glFailed) return false;
        try {
            // Fullscreen triangle from gl_VertexID, no vertex buffers needed.
            String vertex = """
                    #version 150
                    void main() {
                        vec2 p = vec2(gl_VertexID == 1 ? 3.0 : -1.0, gl_VertexID == 2 ? 3.0 : -1.0);
                        gl_Position = vec4(p, 0.0, 1.0);
                    }
                    """;
            // Prepass: write the DH depth wherever DH has data.
            String prepassFs = """
                    #version 150
                    uniform sampler2D dhDepth;
                    uniform vec2 scale;
                    uniform float emptyDepth;
                    out vec4 fragColor;
                    void main() {
                        float d = texelFetch(dhDepth, ivec2(gl_FragCoord.xy * scale), 0).r;
                        if (d == emptyDepth) discard;
                        gl_FragDepth = d;
                        fragColor = vec4(0.0);
                    }
                    """;
            // Restore: where DH has data, write the original depth back unless
            // the post-LOD depth is in front of both the original and the DH
            // depth, in which case the LOD depth is kept.
            String restoreFs = """
                    #version 150
                    uniform sampler2D dhDepth;
                    uniform sampler2D origDepth;
                    uniform sampler2D curDepth;
                    uniform vec2 scale;
                    uniform float emptyDepth;
                    uniform float reversed;
                    out vec4 fragColor;
                    void main() {
                        ivec2 p = ivec2(gl_FragCoord.xy);
                        float d = texelFetch(dhDepth, ivec2(gl_FragCoord.xy * scale), 0).r;
                        if (d == emptyDepth) discard;
                        float orig = texelFetch(origDepth, p, 0).r;
                        float cur = texelFetch(curDepth, p, 0).r;
                        const float EPS = 0.000002;
                        bool ghostDrawn;
                        if (reversed > 0.5) {
                            ghostDrawn = cur > max(orig, d) + EPS;
                        } else {
                            ghostDrawn = cur < min(orig, d) - EPS;
                        }
                        if (ghostDrawn) discard;
                        gl_FragDepth = orig;
                        fragColor = vec4(0.0);
                    }
                    """;
            // ---- Converted variants: origDepth and dhDepth are decoded into
            // eye distances with their own projections (vanProj / dhProj hold
            // m22 and m32), and the nearer one is used.
            String convCommon = """
                    uniform sampler2D dhDepth;
                    uniform sampler2D origDepth;
                    uniform vec2 scale;
                    uniform float emptyDepth;
                    uniform vec2 vanProj;
                    uniform vec2 dhProj;
                    const float INF = 1.0e30;
                    float eyeOf(float d, vec2 p) {
                        float e = p.y / ((d * 2.0 - 1.0) + p.x);
                        return e > 0.0 ? e : INF;
                    }
                    float depthOf(float e, vec2 p) {
                        return clamp((-p.x + p.y / e) * 0.5 + 0.5, 0.0, 1.0);
                    }
                    float sceneEye(ivec2 px) {
                        float v = texelFetch(origDepth, px, 0).r;
                        float eV = v >= 1.0 ? INF : eyeOf(v, vanProj);
                        float d = texelFetch(dhDepth, ivec2(gl_FragCoord.xy * scale), 0).r;
                        float eL = d == emptyDepth ? INF : eyeOf(d, dhProj);
                        return min(eV, eL);
                    }
                    """;
            // Prepass: write the nearer scene distance in DH depth space.
            String convPrepassFs = "#version 150\n" + convCommon + """
                    out vec4 fragColor;
                    void main() {
                        float e = sceneEye(ivec2(gl_FragCoord.xy));
                        if (e >= INF) discard;
                        gl_FragDepth = depthOf(e, dhProj);
                        fragColor = vec4(0.0);
                    }
                    """;
            // Restore: where the LOD pass drew in front of the prepass depth,
            // its DH-space depth is converted into vanilla depth space;
            // everywhere else the original depth is written back.
            String convRestoreFs = "#version 150\n" + convCommon + """
                    uniform sampler2D curDepth;
                    out vec4 fragColor;
                    void main() {
                        ivec2 p = ivec2(gl_FragCoord.xy);
                        float orig = texelFetch(origDepth, p, 0).r;
                        float cur = texelFetch(curDepth, p, 0).r;
                        float e = sceneEye(p);
                        float before = e >= INF ? orig : depthOf(e, dhProj);
                        if (cur < before - 0.000002) {
                            gl_FragDepth = depthOf(eyeOf(cur, dhProj), vanProj);
                        } else {
                            gl_FragDepth = orig;
                        }
                        fragColor = vec4(0.0);
                    }
                    """;
            prepassProgram = link(vertex, prepassFs);
            // In the restore shader, a LOD fragment counts as drawn only when it is nearer than
            // both the original and the DH depth by more than EPS (0.000002). This keeps values
            // equal to the prepass depth up to rounding from being taken for LOD fragments. Where
            // DH has no data, the fragment is discarded and the post-LOD depth stays.
            restoreProgram = link(vertex, restoreFs);
            // The converted prepass writes min(vanilla distance, DH distance), encoded with the DH
            // projection. The LODs are then depth-tested in DH depth space against vanilla
            // geometry too. Vanilla depth 1.0 (cleared) and DH emptyDepth both count as infinitely
            // far, and if both are far nothing is written.
            convPrepassProgram = link(vertex, convPrepassFs);
            // The converted restore decodes a drawn LOD depth with dhProj and re-encodes the same
            // distance with vanProj. depthOf clamps to [0, 1], so distances beyond the vanilla far
            // plane become 1. It writes on every pixel, including pixels without DH data, where
            // the comparison uses the original depth.
            convRestoreProgram = link(vertex, convRestoreFs);
            vao = GL30.glGenVertexArrays();
            targetFbo = GL30.glGenFramebuffers();
            origFbo = GL30.glGenFramebuffers();
            curFbo = GL30.glGenFramebuffers();
            glReady = true;
            return true;
        } catch (Throwable t) {
            fail(t);
            return false;
        }
    }

    /** (Re-)create the private depth textures when size or format change; attach the target. */
    private static boolean prepareTextures(int targetTex) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, targetTex);
        int w = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
        int h = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
        int format = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_INTERNAL_FORMAT);
        if (w <= 0 || h <= 0) return false;

        boolean hasStencil = format == GL30.GL_DEPTH24_STENCIL8 || format == GL30.GL_DEPTH32F_STENCIL8;
        int attachment = GL30.GL_DEPTH_ATTACHMENT;

        // The private copies take the target's exact internal format because depth blits require
        // matching depth formats. They are recreated whenever the size or format changes.
        if (w != texWidth || h != texHeight || format != texFormat) {
            if (origTex > 0) GL11.glDeleteTextures(origTex);
            if (curTex > 0) GL11.glDeleteTextures(curTex);
            origTex = createDepthTexture(w, h, format, hasStencil);
            curTex = createDepthTexture(w, h, format, hasStencil);
            attachDepth(origFbo, origTex, attachment);
            attachDepth(curFbo, curTex, attachment);
            texWidth = w;
            texHeight = h;
            texFormat = format;
            // Forces the target to be reattached after a size or format change, even if its
            // texture id is unchanged.
            attachedTarget = -1;
        }
        if (attachedTarget != targetTex) {
            attachDepth(targetFbo, targetTex, attachment);
            attachedTarget = targetTex;
        }
        return checkComplete(targetFbo) && checkComplete(origFbo) && checkComplete(curFbo);
    }

    private static int createDepthTexture(int w, int h, int format, boolean hasStencil) {
        int tex = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL13.GL_CLAMP_TO_BORDER);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL13.GL_CLAMP_TO_BORDER);
        // Sample raw depth values, without comparison.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);
        int glFormat = hasStencil ? GL30.GL_DEPTH_STENCIL : GL11.GL_DEPTH_COMPONENT;
        // The upload format and type must fit the internal format: DEPTH32F_STENCIL8 needs
        // FLOAT_32_UNSIGNED_INT_24_8_REV and DEPTH24_STENCIL8 needs UNSIGNED_INT_24_8. Null data
        // only allocates storage.
        int type = format == GL30.GL_DEPTH32F_STENCIL8 ? GL30.GL_FLOAT_32_UNSIGNED_INT_24_8_REV
                : (hasStencil ? GL30.GL_UNSIGNED_INT_24_8 : GL11.GL_FLOAT);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, format, w, h, 0, glFormat, type, (ByteBuffer) null);
        return tex;
    }

    private static void attachDepth(int fbo, int tex, int attachment) {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, attachment, GL11.GL_TEXTURE_2D, tex, 0);
        // Depth-only framebuffer: no color draw or read buffer.
        GL11.glDrawBuffer(GL11.GL_NONE);
        GL11.glReadBuffer(GL11.GL_NONE);
    }

    private static boolean checkComplete(int fbo) {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
            fail(new IllegalStateException("framebuffer incomplete: 0x"
                    + Integer.toHexString(status) + " depthFormat=0x" + Integer.toHexString(texFormat)));
            return false;
        }
        return true;
    }

    /** Depth-only blit over the full texture size. Nearest filtering is the
     *  only legal filter for depth blits. */
    private static void blitDepth(int readFbo, int drawFbo) {
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFbo);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFbo);
        // The blit honors the scissor test.
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL30.glBlitFramebuffer(0, 0, texWidth, texHeight, 0, 0, texWidth, texHeight,
                GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
    }

    /** Bind a depth texture to a unit with no sampler object and compare mode
     *  off, so texelFetch reads raw depth values. */
    private static void bindDepthSampler(int unit, int tex) {
        // A sampler object bound to the unit would override the texture's own parameters,
        // including the compare mode set below.
        GL33.glBindSampler(unit, 0);
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
        // Remember the texture's compare mode so it can be restored afterwards.
        SavedState.rememberCompareMode(tex);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);
    }

    private static void setupFullscreenState() {
        // Only depth is written; fragColor is declared but never reaches a color buffer.
        GL11.glColorMask(false, false, false, false);
        GL11.glDisable(GL11.GL_BLEND);
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glDisable(GL11.GL_SCISSOR_TEST); // otherwise the fullscreen draw gets clipped
        GL11.glDisable(GL11.GL_STENCIL_TEST); // a leftover stencil test could reject the passes
    }

    private static void drainGlErrors() {
        // Clears errors left by earlier code so the check after the first blit reports only the
        // blit. The bound of 32 keeps this from looping if errors keep being reported.
        for (int i = 0; i < 32; i++) {
            if (GL11.glGetError() == GL11.GL_NO_ERROR) return;
        }
    }

    private static int[] textureSize(int tex) {
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
        int w = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
        int h = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
        return new int[]{w, h};
    }

    private static int link(String vertex, String fragment) {
        int vs = compile(GL20.GL_VERTEX_SHADER, vertex);
        int fs = compile(GL20.GL_FRAGMENT_SHADER, fragment);
        int program = GL20.glCreateProgram();
        GL20.glAttachShader(program, vs);
        GL20.glAttachShader(program, fs);
        // Bind fragColor to color output 0.
        GL30.glBindFragDataLocation(program, 0, "fragColor");
        GL20.glLinkProgram(program);
        // Shaders attached to a linked program may be deleted now; they are freed together with
        // the program.
        GL20.glDeleteShader(vs);
        GL20.glDeleteShader(fs);
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            String log = GL20.glGetProgramInfoLog(program);
            GL20.glDeleteProgram(program);
            throw new IllegalStateException("link failed: " + log);
        }
        return program;
    }

    private static int compile(int type, String source) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            String log = GL20.glGetShaderInfoLog(shader);
            GL20.glDeleteShader(shader);
            throw new IllegalStateException("compile failed: " + log);
        }
        return shader;
    }

    private static void fail(Throwable t) {
        active = false;
        // Permanent: begin() and ensureGl() check this flag, and only the first failure is logged.
        glFailed = true;
        if (!loggedFailure) {
            loggedFailure = true;
            SuperbHorizons.LOGGER.warn("[Superb Horizons] shader mode: LOD occlusion disabled because of an error", t);
        }
    }

    /** Snapshot of the GL state the temporary depth passes change. */
    private static final class SavedState {
        private static final int UNITS = 3;
        int drawFbo;
        int readFbo;
        int program;
        int vertexArray;
        int activeTexture;
        final int[] textures = new int[UNITS];
        final int[] samplers = new int[UNITS];
        boolean depthTest;
        boolean blend;
        boolean cull;
        boolean scissor;
        boolean stencil;
        int depthFunc;
        boolean depthMask;
        final boolean[] colorMask = new boolean[4];
        final int[] viewport = new int[4];

        // Original compare modes of the textures changed by bindDepthSampler.
        private static final int[] COMPARE_TEX = new int[UNITS];
        private static final int[] COMPARE_MODE = new int[UNITS];
        private static int compareCount = 0;

        static SavedState capture() {
            SavedState s = new SavedState();
            // The compare-mode record is static and belongs to a single pass, so each capture
            // starts it empty.
            compareCount = 0;
            s.drawFbo = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
            s.readFbo = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
            s.program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
            s.vertexArray = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
            s.activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
            for (int i = 0; i < UNITS; i++) {
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + i);
                s.textures[i] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
                s.samplers[i] = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
            }
            // The loop above changed the active unit.
            GL13.glActiveTexture(s.activeTexture);
            s.depthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
            s.blend = GL11.glIsEnabled(GL11.GL_BLEND);
            s.cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
            s.scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
            s.stencil = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
            s.depthFunc = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
            s.depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
            ByteBuffer mask = BufferUtils.createByteBuffer(16);
            GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, mask);
            for (int i = 0; i < 4; i++) s.colorMask[i] = mask.get(i) != 0;
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, s.viewport);
            return s;
        }

        /** Record the original compare mode of the bound texture we're about to touch. */
        static void rememberCompareMode(int tex) {
            // origTex and the DH texture are bound in both passes but recorded only once, so the
            // first, original mode is the one restored. The cap matches the three units end()
            // uses; textures beyond it are not recorded.
            for (int i = 0; i < compareCount; i++) if (COMPARE_TEX[i] == tex) return;
            if (compareCount >= UNITS) return;
            COMPARE_TEX[compareCount] = tex;
            COMPARE_MODE[compareCount] = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE);
            compareCount++;
        }

        void restore() {
            try {
                // Each remembered texture is rebound on whatever unit is active at this point. The
                // loop below then rebinds every unit's original texture, so this must run first.
                for (int i = 0; i < compareCount; i++) {
                    GL11.glBindTexture(GL11.GL_TEXTURE_2D, COMPARE_TEX[i]);
                    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, COMPARE_MODE[i]);
                }
                compareCount = 0;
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
                setEnabled(GL11.GL_DEPTH_TEST, depthTest);
                setEnabled(GL11.GL_BLEND, blend);
                setEnabled(GL11.GL_CULL_FACE, cull);
                setEnabled(GL11.GL_SCISSOR_TEST, scissor);
                setEnabled(GL11.GL_STENCIL_TEST, stencil);
                GL11.glDepthFunc(depthFunc);
                GL11.glDepthMask(depthMask);
                GL11.glColorMask(colorMask[0], colorMask[1], colorMask[2], colorMask[3]);
                GL11.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            } catch (Throwable ignored) {
                // best effort
            }
        }

        private static void setEnabled(int cap, boolean enabled) {
            if (enabled) GL11.glEnable(cap); else GL11.glDisable(cap);
        }
    }
}
