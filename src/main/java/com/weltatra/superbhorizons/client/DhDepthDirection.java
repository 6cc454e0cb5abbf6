/*
 * Decides whether the DH depth buffer is reverse-Z. A config value of normal or reversed wins
 * outright. Otherwise a projection-matrix test, the cached GL depth range and, optionally, the
 * cached clear depth are combined. GL state lives in static fields and is re-read at most once per
 * second, and only when the caller allows GL queries; callers passing mayQueryGl=false reuse
 * whatever the last querying call stored. The result is logged only when it or the clear-value
 * mode changes.
 */
package com.weltatra.superbhorizons.client;

import com.weltatra.superbhorizons.Config;
import com.weltatra.superbhorizons.SuperbHorizons;

import java.nio.FloatBuffer;

import net.minecraft.client.Camera;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/**
 * DH の深度が通常 (near が 0 側) か reverse-Z (near が 1 側) かを判定する。
 *
 * <p>設定で "normal" / "reversed" が指定されていればそれに従う。それ以外は
 * (1) DH の射影行列で 2 つの距離の NDCz を比較した結果、(2) {@code GL_DEPTH_RANGE}
 * の向き、(3) {@code GL_DEPTH_CLEAR_VALUE} を組み合わせて決める。
 */
public final class DhDepthDirection {
    private DhDepthDirection() {}

    /**
     * GL_DEPTH_RANGE writes two floats (near, far), so 16 is ample room.
     */
    private static final FloatBuffer RANGE = BufferUtils.createFloatBuffer(16);

    /** 最後の GL 再照会時刻 (ms)。1 秒に 1 回だけ再問合せする。 */
    private static long lastGlQueryMs = 0L;
    /**
     * These defaults (normal range, clear depth 1) apply before the first query and after a failed
     * one.
     */
    private static boolean glRangeReversed = false;
    private static float glClearDepth = 1.0f;

    /** 直前にログ出力した判定結果とモード。変化したときだけログを出す。 */
    private static Boolean lastLogged = null;
    private static boolean lastLoggedMode = true;

    /**
     * The shorter overloads default to using the clear value and allowing GL queries.
     */
    public static boolean isReversed(Matrix4f dhMatrix, Camera camera) {
        return isReversed(dhMatrix, camera, true);
    }

    public static boolean isReversed(Matrix4f dhMatrix, Camera camera, boolean useClearValue) {
        return isReversed(dhMatrix, camera, useClearValue, true);
    }

    /** 判定本体。mayQueryGl が true のときは GL 状態を照会するので描画スレッドで呼ぶこと。 */
    public static boolean isReversed(Matrix4f dhMatrix, Camera camera, boolean useClearValue, boolean mayQueryGl) {
        // Case and surrounding spaces are ignored; any other value falls through to detection.
        String setting = Config.DH_DEPTH_DIRECTION.get().trim().toLowerCase();
        if (setting.equals("normal")) return false;
        if (setting.equals("reversed")) return true;

        Boolean byMatrix = reversedByMatrix(dhMatrix, camera);
        if (mayQueryGl) queryGlState();
        boolean reversed;
        if (byMatrix != null) {
            // A reversed glDepthRange flips the window-space order of the NDC result. For example,
            // matrix=reversed with range (1,0) yields normal.
            reversed = byMatrix ^ glRangeReversed;
        } else {
            // With no usable matrix answer, the depth range alone decides.
            reversed = glRangeReversed;
        }
        // useClearValue のときは、クリア値が 0 寄りなら reverse-Z とみなす
        if (useClearValue && !reversed && glClearDepth < 0.5f) reversed = true;
        if (lastLogged == null || lastLogged != reversed || lastLoggedMode != useClearValue) {
            lastLogged = reversed;
            lastLoggedMode = useClearValue;
            SuperbHorizons.LOGGER.info(
                "[Superb Horizons] DH depth direction: {} (matrix={}, depthRangeReversed={}, clearDepth={}, setting={}, shaderMode={})",
                reversed ? "REVERSED" : "NORMAL",
                byMatrix == null ? "unknown" : (byMatrix ? "reversed" : "normal"),
                glRangeReversed, glClearDepth, setting, !useClearValue);
        }
        return reversed;
    }

    /** ログ状態と GL 照会のタイマーをリセットする。 */
    public static void reset() {
        // Forces the next call to log, and the next querying call to re-read GL state immediately.
        lastLogged = null;
        lastGlQueryMs = 0L;
    }

    /** 視線方向の 2 つの距離で NDCz を比べ、近い方が大きければ reversed。
     *  判定できなければ null。near/far が未取得なら 16/4096 を使う。 */
    private static Boolean reversedByMatrix(Matrix4f m, Camera camera) {
        if (m == null || camera == null) return null;
        // Uses the near/far planes captured by DhDepthHook. If they were never captured or are
        // invalid, it falls back to 16 and 4096.
        float near = DhDepthHook.captured ? DhDepthHook.nearClip : 0f;
        float far  = DhDepthHook.captured ? DhDepthHook.farClip : 0f;
        if (near <= 0f || far <= near) { near = 16f; far = 4096f; }
        float d1 = near * 1.5f;
        // d1 is 1.5×near. d2 is half of far, capped at 50×near, but never less than 2×d1. With
        // near 16 and far 4096: d1=24, d2=max(48, min(2048, 800))=800.
        float d2 = Math.max(d1 * 2.0f, Math.min(far * 0.5f, near * 50f));
        // Both sample points lie along the camera's look vector, with the camera at the origin.
        Vector3f look = camera.getLookVector();
        Float z1 = ndcDepth(m, look, d1);
        Float z2 = ndcDepth(m, look, d2);
        if (z1 == null || z2 == null) return null;
        // Depths closer than 1e-7 are treated as undecidable instead of guessing a direction.
        if (Math.abs(z1 - z2) < 1.0e-7f) return null;
        // If the nearer point has the larger NDC z, near maps toward 1, which means reversed.
        return z1 > z2;
    }

    /** {@code look} 方向に {@code depth} 離れた点を {@code m} で射影した NDCz。求まらなければ null。 */
    private static Float ndcDepth(Matrix4f m, Vector3f look, float depth) {
        Vector4f v = new Vector4f(look.x() * depth, look.y() * depth, look.z() * depth, 1f);
        m.transform(v);
        // Rejects points with w ≤ 1e-6 (including NaN w) and non-finite z before dividing.
        if (!(v.w > 1e-6f) || !Float.isFinite(v.z)) return null;
        return v.z / v.w;
    }

    /** {@code GL_DEPTH_RANGE} と {@code GL_DEPTH_CLEAR_VALUE} を 1 秒に 1 回再照会。 */
    private static void queryGlState() {
        long now = System.currentTimeMillis();
        // Throttle: calls at 0 ms and 600 ms share one query, and the next re-read happens from
        // 1000 ms. After reset, lastGlQueryMs is 0, which forces an immediate query.
        if (now - lastGlQueryMs < 1000L) return;
        lastGlQueryMs = now;
        try {
            // clear() resets the position so glGetFloatv writes from index 0 on every query.
            RANGE.clear();
            GL11.glGetFloatv(GL11.GL_DEPTH_RANGE, RANGE);
            glRangeReversed = RANGE.get(0) > RANGE.get(1);
            glClearDepth = GL11.glGetFloat(GL11.GL_DEPTH_CLEAR_VALUE);
        } catch (Throwable t) {
            // On any GL error, fall back to a normal range and clear depth 1.
            glRangeReversed = false;
            glClearDepth = 1.0f;
        }
    }
}
