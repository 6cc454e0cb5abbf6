/*
 * Draws ghost vehicle models with the projection matrix that DhDepthHook captured from Distant
 * Horizons (DH), so the ghosts share a depth range with DH's LOD geometry and are hidden behind
 * its buildings. render first filters the ghost store into a list to draw. It then derives one
 * projection from the DH matrix and swaps RenderSystem, GL and compat-layer state. It draws each
 * ghost at camera-relative coordinates and restores all of that state in a finally block. When a
 * late-apply hook is registered, ghosts are split between an early call (latePass false) and a
 * late call by vanilla range. The early call caches the depth direction for the late one and
 * publishes drawn ids, which the late call extends.
 */
package com.weltatra.superbhorizons.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;
import com.weltatra.superbhorizons.Config;
import com.weltatra.superbhorizons.SuperbHorizons;
import com.weltatra.superbhorizons.network.GhostAnimation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.lwjgl.opengl.GL11;

/**
 * DH のバッファへゴーストのモデルを入れる。
 * DH のデータに近い深さなので、建物の裏が透けず、前に来たものは隠れる。
 */
public class DhModelRenderer {

    /**
     * Each flag lets its log message be written once, until reset clears it.
     */
    private static boolean loggedFirst = false;
    private static boolean loggedNoMatrix = false;
    private static boolean loggedFailure = false;

    // いま（このフレームに）画面に出ているゴーストの id
    private static volatile Set<Integer> rendered = new HashSet<>();
    /**
     * render never mutates a set after it has been published here. It only assigns a new one, so a
     * caller holding the returned set sees a fixed snapshot.
     */
    public static Set<Integer> renderedLastFrame() {
        return rendered;
    }

    /**
     * Depth direction found by the early pass. The late pass reuses it only while valid is true
     * and then clears it, so a late pass with no early pass before it detects the direction again.
     */
    private static boolean earlyDepthReversed = false;
    private static boolean earlyDepthValid = false;

    /**
     * ゴーストを DH の深さバッファへ描く。latePass のときは前のパスで描いた分に足す。
     */
    public static void render(boolean latePass) {
        final boolean split = DhApplyShaderLateHook.isRegistered();
        GhostDebug.dhCall();

        // Clearing here makes renderedLastFrame report nothing while DH model drawing is off.
        if (!isEnabled()) {
            GhostDebug.dhNote("disabled");
            rendered = new HashSet<>();
            return;
        }

        // 行列を DhDepthHook から借りる
        float[] m = DhDepthHook.mvmProj;
        // Unlike the disabled and no-ghost cases, this return leaves rendered as it was.
        if (m == null || m.length < 16) {
            GhostDebug.dhNote("no-matrix");
            // DH の行列がまだ取れていない
            if (!loggedNoMatrix) {
                loggedNoMatrix = true;
                SuperbHorizons.LOGGER.warn("[Superb Horizons] DH の行列をまだ受け取れていません。"
                        + " 描画イベントの登録に失敗している可能性があります。");
            }
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            GhostDebug.dhNote("no-level");
            return;
        }
        Collection<GhostVehicle> ghosts = GhostVehicleStore.all();
        if (ghosts.isEmpty()) {
            GhostDebug.dhNote("no-ghosts");
            rendered = new HashSet<>();
            return;
        }

        Camera camera = mc.gameRenderer.getMainCamera();
        Vec3 cam = camera.getPosition();
        Set<Integer> drawn = new HashSet<>();

        // 描画するゴーストを先に選ぶ
        List<GhostVehicle> todo = new ArrayList<>();
        // Filters run in this order: the real entity draws itself (ignored while fading or in
        // debug-beside mode), inside loaded terrain, wrong pass for a split, removed by SBW. The
        // first filter that matches skips the ghost.
        for (GhostVehicle ghost : ghosts) {
            boolean faded = GhostRenderer.inDhFadeZone(ghost, cam);
            if (!faded && !GhostRenderer.debugBeside(ghost)
                    && GhostRenderer.realEntityDrawsItself(level, ghost, cam)) {
                GhostDebug.dh(ghost, "real-shown");
                continue;
            }
            // 読み込まれた地形の範囲内では、フェード中でなければ描かない
            boolean nearby = GhostRenderer.insideLoadedTerrain(level, ghost, cam);
            if (!faded && nearby) {
                GhostDebug.dh(ghost, "nearby");
                continue;
            }
            // 分割描画のときは、バニラ範囲の内側を後のパス、外側を前のパスで描く
            boolean inVanilla = GhostRenderer.insideVanillaRange(ghost, cam);
            // Example: in split mode a ghost inside vanilla range has inVanilla true, so the early
            // pass (latePass false) skips it and the late pass draws it.
            if (split && inVanilla != latePass) {
                continue;
            }
            if (GhostRenderer.removedBySbw(level, ghost, cam)) {
                // SBW 側で取り除かれたものは描かない
                GhostDebug.dh(ghost, "sbw-removed");
                continue;
            }
            todo.add(ghost);
        }

        if (todo.isEmpty()) {
            GhostDebug.dhNote("nothing-to-draw");
            // Only the early pass clears the set, so an empty late pass keeps the ids drawn
            // earlier in the frame.
            if (!latePass) rendered = new HashSet<>();
            return;
        }

        // 現在の投影行列と並び順を控える。あとで同じに戻す
        Matrix4f previousProjection = RenderSystem.getProjectionMatrix();
        VertexSorting previousSorting = RenderSystem.getVertexSorting();
        Matrix4fStack modelViewStack = RenderSystem.getModelViewStack();

        EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();

        // With a shader pack, ShaderDhOcclusion's LOD matrix is tried first. If it returns null,
        // the raw DH array is converted instead.
        boolean shaderMode = ShaderDhOcclusion.isShaderPackInUse();
        Matrix4f dhMatrix = null;
        if (shaderMode) {
            dhMatrix = ShaderDhOcclusion.lodMatrix(DhDepthHook.nearClip,
                    DhDepthHook.farClip);
        }
        if (dhMatrix == null) {
            dhMatrix = toMatrix(m);
        }

        boolean depthReversed = false;
        try {
            // Any exception from detection is swallowed, which leaves depthReversed false and the
            // test in normal LEQUAL mode.
            if (latePass && earlyDepthValid) {
                depthReversed = earlyDepthReversed;
            } else {
                depthReversed = DhDepthDirection.isReversed(dhMatrix, camera, !shaderMode, !latePass);
            }
            if (!latePass) {
                earlyDepthReversed = depthReversed;
                earlyDepthValid = true;
            } else {
                earlyDepthValid = false;
            }
        } catch (Throwable ignored) {
        }
        GhostDebug.dhInfo(shaderMode, depthReversed);

        // ワールドの描画と同じカメラの向き・揺れ
        Matrix4f viewRotation = new Matrix4f()
                .rotation(Axis.XP.rotationDegrees(camera.getXRot()))
                .rotate(Axis.YP.rotationDegrees(camera.getYRot() + 180.0F));
        // passProjection is dhMatrix × (viewBob × viewRotation)⁻¹. The model-view stack below
        // applies viewBob × rotation, so the two cancel and a camera-relative vertex is
        // transformed by dhMatrix alone.
        Matrix4f viewBob = GhostRenderer.viewBob(camera, shaderMode);
        Matrix4f passProjection = new Matrix4f(dhMatrix)
                .mul(new Matrix4f(viewBob).mul(viewRotation).invert());

        // Accelerated Rendering のパイプラインをバニラに戻して描画し、終わったら戻す
        GlStateGuard glGuard = GlStateGuard.begin();
        // The guard and both compat switches are undone in the outer finally, in reverse order.
        boolean arVanilla = AcceleratedRenderingCompat.useVanillaPipeline();
        // SBW Optimized の他の描画を待避させ、終わったら戻す
        Object sbwStash = SbwOptimizedCompat.stashOthers();

        try {
            // Vertices are sorted by distance from the origin, which is the camera because ghosts
            // are placed relative to it.
            RenderSystem.setProjectionMatrix(passProjection, VertexSorting.DISTANCE_TO_ORIGIN);

            // Pushed once here and popped once in the outer finally.
            modelViewStack.pushMatrix();
            modelViewStack.identity();
            modelViewStack.mul(viewBob);
            modelViewStack.rotate(Axis.XP.rotationDegrees(camera.getXRot()));
            modelViewStack.rotate(Axis.YP.rotationDegrees(camera.getYRot() + 180.0F));
            RenderSystem.applyModelViewMatrix();

            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.disableBlend();
            dispatcher.setRenderShadow(false);

            GhostRenderer.setupWorldLighting(level);
            GhostDebug.dhFog(RenderSystem.getShaderFogStart(), RenderSystem.getShaderFogEnd());

            if (shaderMode) {
                ShaderDhOcclusion.begin(depthReversed);
            }

            // Applied before drawing starts, and applied again before each draw and flush below so
            // that GEQUAL is in effect whenever vertices reach GL.
            if (depthReversed) {
                useReversedDepthTest();
            }

            // The config value is in ticks of 50 ms, so for example 4 gives 200 ms, which
            // lerpFactor turns into the interpolation fraction t.
            int intervalMs = Config.UPDATE_INTERVAL.get() * 50;
            boolean fullDetail = Config.GHOST_FULL_DETAIL.get();
            PoseStack pose = new PoseStack();

            for (GhostVehicle ghost : todo) {
                Entity dummy = ghost.getDummy(level);
                if (dummy == null) {
                    GhostDebug.dh(ghost, "no-dummy");
                    continue;
                }

                // The same t is used for position, rotation, roll and animation, so they stay in
                // step. The debug side offsets shift only x and z.
                float t = ghost.lerpFactor(intervalMs);
                double gx = ghost.lerpX(t) + GhostRenderer.debugSideX(ghost, level, ghost.lerpYRot(t));
                double gy = ghost.lerpY(t);
                double gz = ghost.lerpZ(t) + GhostRenderer.debugSideZ(ghost, level, ghost.lerpYRot(t));
                float gyRot = ghost.lerpYRot(t);
                float gxRot = ghost.lerpXRot(t);
                float gRoll = ghost.lerpRoll(t);

                dummy.setPos(gx, gy, gz);
                dummy.setYRot(gyRot);
                dummy.setXRot(gxRot);
                // Copying the current values into the old ones means a renderer interpolating with
                // any partial tick sees no motion between them.
                dummy.setOldPosAndRot();
                dummy.setYRot(gyRot);
                dummy.setXRot(gxRot);
                VehicleAnimationWriter.applyRoll(dummy, gRoll);

                GhostAnimation anim = ghost.lerpAnimation(t);
                if (anim != null && ghost.supportsAnimation(dummy)) {
                    VehicleAnimationWriter.apply(dummy, anim);
                    VehicleAnimationWriter.syncGear(dummy, ghost, anim);
                }
                if (ghost.projectile) {
                    VehicleAnimationWriter.prepareProjectile(dummy, ghost.vx, ghost.vy, ghost.vz);
                }

                // Example: a ghost at x = 1000 with the camera at x = 990 gives rx = 10. This
                // keeps float precision near the camera.
                double rx = gx - cam.x;
                double ry = gy - cam.y;
                double rz = gz - cam.z;

                // In this path each ghost is moved on the model-view stack and its buffers are
                // flushed at once, before the next ghost.
                if (fullDetail && !ghost.projectile && GhostRenderer.legacyFullDetail()) {
                    // 1 台ずつモデルビューを動かして描き、すぐにバッファを流す
                    if (depthReversed) useReversedDepthTest();
                    buffers.endBatch();
                    modelViewStack.pushMatrix();
                    modelViewStack.translate((float) rx, (float) ry, (float) rz);
                    RenderSystem.applyModelViewMatrix();
                    // 頂点の並びを、このゴーストの位置から見た距離にする
                    RenderSystem.setProjectionMatrix(passProjection,
                            VertexSorting.byDistance((float) -rx, (float) -ry, (float) -rz));
                    try {
                        if (depthReversed) useReversedDepthTest();
                        // Rendered at 0, 0, 0 because the translation is already on the model-view
                        // stack.
                        dispatcher.render(dummy, 0.0, 0.0, 0.0, gyRot, 1.0F,
                                pose, buffers,
                                GhostRenderer.lightFor(dispatcher, ghost, dummy, false));
                        if (depthReversed) useReversedDepthTest();
                        buffers.endBatch();
                        if (depthReversed) useReversedDepthTest();
                        // SBW Optimized が溜めたモデルもここで流す
                        SbwOptimizedCompat.flushQueuedModels();
                        drawn.add(ghost.entityId);
                        GhostDebug.dh(ghost, "drawn");
                    } catch (Throwable e) {
                        // 1台の描画に失敗しても他を描く。失敗したダミーは捨てる
                        GhostDebug.dh(ghost, "error");
                        GhostDebug.error("dh", ghost, e);
                        // One failed ghost drops its dummy and the loop goes on to the next ghost.
                        ghost.discardDummy();
                    } finally {
                        // Undoes this ghost's push and sorting, so the next ghost starts from the
                        // pass's base state.
                        modelViewStack.popMatrix();
                        RenderSystem.applyModelViewMatrix();
                        RenderSystem.setProjectionMatrix(passProjection, VertexSorting.DISTANCE_TO_ORIGIN);
                    }
                } else {
                    // fullDetail のときは SBW の LOD を外して描く
                    long lod = (fullDetail && !ghost.projectile)
                            ? SbwLodBypass.begin() : SbwLodBypass.NOT_USED;
                    pose.pushPose();
                    pose.translate(rx, ry, rz);
                    if (depthReversed) useReversedDepthTest();
                    try {
                        dispatcher.render(dummy, 0.0, 0.0, 0.0, gyRot, 1.0F,
                                pose, buffers,
                                GhostRenderer.lightFor(dispatcher, ghost, dummy, false));
                        drawn.add(ghost.entityId);
                        GhostDebug.dh(ghost, "drawn");
                    } catch (Throwable e) {
                        // 1台の描画に失敗しても他を描く。失敗したダミーは捨てる
                        GhostDebug.dh(ghost, "error");
                        GhostDebug.error("dh", ghost, e);
                        ghost.discardDummy();
                    } finally {
                        SbwLodBypass.end(lod);
                    }
                    pose.popPose();
                }
            }

            // Flushes everything batched by the PoseStack path, still under the reversed test.
            if (depthReversed) useReversedDepthTest();
            buffers.endBatch();
            if (depthReversed) useReversedDepthTest();
            SbwOptimizedCompat.flushQueuedModels();

            ShaderDhOcclusion.end();

            // Logged once, only after at least one ghost has actually been drawn.
            if (!loggedFirst && !drawn.isEmpty()) {
                loggedFirst = true;
                SuperbHorizons.LOGGER.info("[Superb Horizons] DH のバッファへゴーストを描画しています ({}台)", drawn.size());
            }
        } catch (Throwable e) {
            // A failure of the whole pass is logged once and swallowed. drawn keeps whatever was
            // added before the failure.
            if (!loggedFailure) {
                loggedFailure = true;
                SuperbHorizons.LOGGER.warn("[Superb Horizons] DH のバッファへの描画に失敗", e);
            }
        } finally {
            ShaderDhOcclusion.end();
            // Both the cached and the real GL depth func go back to LEQUAL.
            if (depthReversed) {
                RenderSystem.depthFunc(GL11.GL_LEQUAL);
                GL11.glDepthFunc(GL11.GL_LEQUAL);
            }
            dispatcher.setRenderShadow(true);
            modelViewStack.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(previousProjection, previousSorting);
            SbwOptimizedCompat.restoreOthers(sbwStash);
            AcceleratedRenderingCompat.restore(arVanilla);
            glGuard.end();
        }

        // 後のパスは、前のパスで描いた id に足す
        if (latePass) {
            // The late pass publishes the union of the early pass's ids and its own.
            Set<Integer> merged = new HashSet<>(rendered);
            merged.addAll(drawn);
            rendered = merged;
        } else {
            // The early pass replaces the set, which drops ids from the previous frame.
            rendered = drawn;
        }
    }

    /**
     * 深さが逆向きのとき、GL の比較を GEQUAL にする（RenderSystem 側は LEQUAL のまま）。
     */
    private static void useReversedDepthTest() {
        // RenderSystem is left at LEQUAL while GL itself gets GEQUAL.
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        GL11.glDepthFunc(GL11.GL_GEQUAL);
    }

    /** ゴーストを描く設定で、DH モデル描画を使うか。 */
    private static boolean isEnabled() {
        // Both the ghost setting and GhostRenderer's DH-model switch must be on.
        return Config.RENDER_GHOSTS.get()
                && GhostRenderer.useDhModel();
    }

    /**
     * 行優先の 16 要素配列を org.joml で使う行列へ変える。
     */
    private static Matrix4f toMatrix(float[] m) {
        // JOML's 16-float constructor takes columns, so the array's elements 0, 4, 8 and 12 become
        // column 0. For example, m[3], m[7] and m[11] end up as the translation m30, m31 and m32.
        return new Matrix4f(
                m[0], m[4], m[8],  m[12],
                m[1], m[5], m[9],  m[13],
                m[2], m[6], m[10], m[14],
                m[3], m[7], m[11], m[15]);
    }

    /** ログの印と描画済みの id を戻す。 */
    public static void reset() {
        // Also resets the depth-direction and shader occlusion helpers, so both are worked out
        // again after a reset.
        DhDepthDirection.reset();
        ShaderDhOcclusion.reset();
        loggedFirst = false;
        loggedFailure = false;
        loggedNoMatrix = false;
        rendered = new HashSet<>();
    }
}
