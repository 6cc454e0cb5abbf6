package com.weltatra.superbhorizons.client;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;
import com.weltatra.superbhorizons.Config;
import com.weltatra.superbhorizons.SuperbHorizons;
import com.weltatra.superbhorizons.network.GhostAnimation;

import java.lang.reflect.Method;
import java.util.Collection;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.lwjgl.opengl.GL11;

/**
 * The ghost render pass. Renders a ghost only when its real entity is not
 * drawing itself this frame.
 *
 * Modes:
 *  - vanilla real-model pass (AFTER_WEATHER)
 *  - with Distant Horizons in a non-"model" ghost style, ghosts outside the
 *    loaded terrain or inside the DH fade zone are left to the DH model pass.
 */
@EventBusSubscriber(modid = SuperbHorizons.MODID, value = Dist.CLIENT)
public class GhostRenderer {

    private static int debugFrameCounter = 0;
    public static final int GHOST_LIGHT = LightTexture.pack(0, 15);

    private static Method dhNearClipMethod;
    private static boolean dhNearClipLookedUp;

    /** True when Distant Horizons is loaded and the ghost style is not "model". */
    public static boolean useDhModel() {
        if (!ModList.get().isLoaded("distanthorizons")) return false;
        return !Config.GHOST_STYLE.get().trim().equalsIgnoreCase("model");
    }

    /** Whether the ghost sits in a client-loaded chunk, within one chunk less than
     *  the render distance, in a compiled render section. */
    public static boolean insideLoadedTerrain(ClientLevel level, GhostVehicle ghost, Vec3 cam) {
        if (!level.getChunkSource().hasChunk(Mth.floor(ghost.x) >> 4, Mth.floor(ghost.z) >> 4)) return false;
        // The radius is one chunk short of the render distance and never negative; at render
        // distance 8 it is 7 * 16 = 112 blocks, compared on the horizontal plane only.
        double r = Math.max(0, Minecraft.getInstance().options.getEffectiveRenderDistance() - 1) * 16.0;
        double dx = ghost.x - cam.x;
        double dz = ghost.z - cam.z;
        if (dx * dx + dz * dz > r * r) return false;
        // The section is checked one block above the ghost's feet, so a ghost resting on a section
        // boundary tests the section it stands in.
        return sectionCompiled(BlockPos.containing(ghost.x, ghost.y + 1.0, ghost.z));
    }

    /**
     * @return the distance (blocks) at which rendering is handed off to the DH LOD model.
     */
    public static double dhFadeStartDistance() {
        float near = -1f;
        // The lookup flag is set before trying, so a missing class or method is never searched for
        // again in this session.
        if (!dhNearClipLookedUp) { // reflective lookup is attempted only once
            dhNearClipLookedUp = true;
            try {
                Class<?> c = Class.forName("com.seibel.distanthorizons.core.util.RenderUtil",
                        false, GhostRenderer.class.getClassLoader());
                dhNearClipMethod = c.getMethod("getNearClipPlaneInBlocks");
            } catch (Throwable ignored) {
                dhNearClipMethod = null;
            }
        }
        if (dhNearClipMethod != null) {
            try {
                near = ((Number) dhNearClipMethod.invoke(null)).floatValue();
            } catch (Throwable t) {
                // A failing call clears the method, so later frames go straight to the estimate
                // instead of retrying the reflective call.
                dhNearClipMethod = null;
            }
        }
        // no usable value from DH: estimate it
        if (!(near > 0)) near = estimateDhNearClip();
        // Fade distance is the near clip plus one chunk, scaled by 1.5; e.g. a near clip of 64
        // blocks gives (64 + 16) * 1.5 = 120 blocks.
        return (near + 16.0) * 1.5;
    }

    public static boolean dhNearClipReflected() { return dhNearClipMethod != null; }

    /** Whether the ghost is drawn beside its real vehicle for debugging (vehicles only). */
    public static boolean debugBeside(GhostVehicle ghost) {
        return Config.DEBUG_GHOST_BESIDE_REAL.get() && !ghost.projectile;
    }

    /** X of the debug shift to the vehicle's right side (yaw θ: right is (-cos θ, -sin θ)); 0 unless debugBeside. */
    public static double debugSideX(GhostVehicle ghost, ClientLevel level, float yRot) {
        if (!debugBeside(ghost)) return 0;
        return -Math.cos(Math.toRadians(yRot)) * debugSideDistance(ghost, level);
    }

    public static double debugSideZ(GhostVehicle ghost, ClientLevel level, float yRot) {
        if (!debugBeside(ghost)) return 0;
        return -Math.sin(Math.toRadians(yRot)) * debugSideDistance(ghost, level);
    }

    // The configured gap plus the vehicle's width: the real entity's in the level, else the dummy's.
    private static double debugSideDistance(GhostVehicle ghost, ClientLevel level) {
        Entity real = level.getEntity(ghost.entityId);
        Entity sized = real != null ? real : ghost.getDummy(level);
        return Config.DEBUG_GHOST_OFFSET.get() + (sized != null ? sized.getBbWidth() : 0);
    }

    /** Whether the ghost lies horizontally within the effective render distance. */
    public static boolean insideVanillaRange(GhostVehicle ghost, Vec3 cam) {
        double r = Minecraft.getInstance().options.getEffectiveRenderDistance() * 16.0;
        double dx = ghost.x - cam.x;
        double dz = ghost.z - cam.z;
        return dx * dx + dz * dz <= r * r;
    }

    /**
     * The view bob applied before the camera rotation: the identity, or in shader mode Iris'
     * gbuffer model-view with the camera rotation taken out, so bob × rotation gives it back.
     */
    public static Matrix4f viewBob(Camera camera, boolean shaderMode) {
        Matrix4f modelView = shaderMode ? ShaderDhOcclusion.currentModelView() : null;
        if (modelView == null) return new Matrix4f();
        Matrix4f rotation = new Matrix4f()
                .rotation(Axis.XP.rotationDegrees(camera.getXRot()))
                .rotate(Axis.YP.rotationDegrees(camera.getYRot() + 180.0f));
        return modelView.mul(rotation.invert());
    }

    /** Full detail falls back to the per-ghost model-view path without SBW's LOD bypass. */
    public static boolean legacyFullDetail() {
        return !SbwLodBypass.available();
    }

    /** Estimates DH's near clip plane from the render distance, a fixed 70 degree
     *  vertical FOV and the window's aspect ratio. */
    private static float estimateDhNearClip() {
        Minecraft mc = Minecraft.getInstance();
        int rd = mc.options.getEffectiveRenderDistance();
        // The factor steps up with render distance: 2 or less gives 0.2, up to 4 gives 0.3, up to
        // 6 gives 0.6, up to 10 gives 0.8, and above that 0.9.
        float factor = rd <= 2 ? 0.2f : (rd <= 4 ? 0.3f : (rd <= 6 ? 0.6f : (rd <= 10 ? 0.8f : 0.9f)));
        float lodChunkBlocks = Math.max(1f, rd * 16f * factor);
        // Width and height are clamped to at least 1 so a minimized window never divides by zero.
        double w = Math.max(1, mc.getWindow().getWidth());
        double h = Math.max(1, mc.getWindow().getHeight());
        double aspect = w / h;
        double tan = Math.tan(Math.toRadians(70.0) / 2.0);
        // Distance from the eye to the frustum corner is d / sqrt(1 + tan² * (aspect² + 1)); at
        // render distance 12 (factor 0.9, 172.8 blocks), 16:9 and tan(35°) ≈ 0.70 this gives about
        // 112 blocks.
        return (float) (lodChunkBlocks / Math.sqrt(1.0 + tan * tan * (aspect * aspect + 1.0)));
    }

    public static boolean inDhFadeZone(GhostVehicle ghost, Vec3 cam) {
        if (!ModList.get().isLoaded("distanthorizons")) return false;
        double d = dhFadeStartDistance();
        double dx = ghost.x - cam.x;
        double dy = ghost.y + 1.0 - cam.y; // torso-ish point
        double dz = ghost.z - cam.z;
        return dx * dx + dy * dy + dz * dz > d * d;
    }

    /**
     * Sets up entity lighting like the world pass: nether-style lighting when the
     * dimension has constant ambient light, regular level lighting otherwise.
     */
    static void setupWorldLighting(ClientLevel level) {
        if (level.effects().constantAmbientLight()) {
            Lighting.setupNetherLevel();
        } else {
            Lighting.setupLevel();
        }
    }

    /**
     * Pass selection:
     *  - AFTER_LEVEL: debug boxes and end-of-frame bookkeeping.
     *  - AFTER_WEATHER: the ghost model pass.
     */
    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            if (GhostDebug.on()) {
                try {
                    renderDebugBoxes(event.getCamera());
                } catch (Throwable t) {
                    GhostDebug.error("debug-boxes", null, t);
                }
            }
            // End-of-frame bookkeeping runs on every frame, whether or not debug is on, so the
            // tracker's per-frame records reset.
            GhostDebug.endFrame(Minecraft.getInstance().level, event.getCamera().getPosition(), event.getFrustum());
            RealRenderTracker.endFrame();
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;

        DhDepthTexture.init();
        GhostDebug.vanillaFog(RenderSystem.getShaderFogStart(),
                RenderSystem.getShaderFogEnd());
        if (!Config.RENDER_GHOSTS.get()) { GhostDebug.vanillaNote("render-ghosts-off"); return; }

        boolean dh = useDhModel();
        boolean fullDetail = Config.GHOST_FULL_DETAIL.get();
        Collection<GhostVehicle> ghosts = GhostVehicleStore.all();
        boolean logThisFrame = false;
        // With debug logging on, one summary line is written every 120 frames.
        if (Config.DEBUG_LOG.get() && ++debugFrameCounter >= 120) {
            debugFrameCounter = 0;
            logThisFrame = true;
        }

        if (ghosts.isEmpty()) {
            if (logThisFrame) SuperbHorizons.LOGGER.info("[Superb Horizons] ghosts=0");
            return;
        }

        // The interval is in ticks; times 50 ms per tick gives milliseconds, e.g. 4 ticks → 200
        // ms.
        int intervalMs = Config.UPDATE_INTERVAL.get() * 50;
        Camera camera = event.getCamera();
        Vec3 cam = camera.getPosition();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();

        // Render through a rotation-only view matrix; renderers get positions
        // relative to the camera.
        VertexSorting sorting = RenderSystem.getVertexSorting();
        Matrix4fStack modelViewStack = RenderSystem.getModelViewStack();
        modelViewStack.pushMatrix();
        modelViewStack.identity();
        modelViewStack.rotate(Axis.XP.rotationDegrees(camera.getXRot()));
        modelViewStack.rotate(Axis.YP.rotationDegrees(camera.getYRot() + 180.0f));
        RenderSystem.applyModelViewMatrix();
        PoseStack pose = new PoseStack();

        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        dispatcher.setRenderShadow(false);

        setupWorldLighting(level);

        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        int drawn = 0;
        for (GhostVehicle ghost : ghosts) {
            // a projectile whose real entity is gone within render distance was removed
            if (removedBySbw(level, ghost, cam)) {
                GhostDebug.vanilla(ghost, "sbw-removed");
                continue;
            }
            // the real entity draws itself, unless the ghost is in the DH fade zone
            boolean faded = inDhFadeZone(ghost, cam);
            // The fade test comes first, so inside the fade zone the ghost is kept even while its
            // real entity is visible.
            if (!faded && !debugBeside(ghost) && realEntityDrawsItself(level, ghost, cam)) {
                GhostDebug.vanilla(ghost, "real-shown");
                continue;
            }
            // Far/unloaded or faded ghosts: the DH model pass owns them
            boolean nearby = insideLoadedTerrain(level, ghost, cam);
            // Without DH the ghost is still drawn here when far or faded, because no other pass
            // would draw it.
            if (dh && (!nearby || faded)) {
                GhostDebug.vanilla(ghost, "far-dh");
                continue;
            }

            Entity dummy = ghost.getDummy(level);
            if (dummy == null) { GhostDebug.vanilla(ghost, "no-dummy"); continue; }

            float t = ghost.lerpFactor(intervalMs);
            float gyRot = ghost.lerpYRot(t);
            double gx = ghost.lerpX(t) + debugSideX(ghost, level, gyRot);
            double gy = ghost.lerpY(t);
            double gz = ghost.lerpZ(t) + debugSideZ(ghost, level, gyRot);
            float gxRot = ghost.lerpXRot(t);
            float gRoll = ghost.lerpRoll(t);
            dummy.setPos(gx, gy, gz);
            dummy.setYRot(gyRot);
            dummy.setXRot(gxRot);
            // Old position and rotation are set right after the new ones, so partial-tick
            // interpolation inside the renderer has nothing to blend toward; the rotations are set
            // again afterwards to be sure they stick.
            dummy.setOldPosAndRot();
            dummy.setYRot(gyRot);
            dummy.setXRot(gxRot);
            VehicleAnimationWriter.applyRoll(dummy, gRoll);
            GhostAnimation anim = ghost.lerpAnimation(t);
            // Animation is applied only when the lerp yields one and the dummy's type supports it.
            if (anim != null && ghost.supportsAnimation(dummy)) {
                VehicleAnimationWriter.apply(dummy, anim);
                VehicleAnimationWriter.syncGear(dummy, ghost, anim);
            }
            if (ghost.projectile) VehicleAnimationWriter.prepareProjectile(dummy, ghost.vx, ghost.vy, ghost.vz);

            double rx = gx - cam.x;
            double ry = gy - cam.y;
            double rz = gz - cam.z;

            int light = lightFor(dispatcher, ghost, dummy, nearby);

            try {
                if (fullDetail && !ghost.projectile) {
                    // flush pending batches, then draw at the origin with the
                    // translation on the model-view stack and vertex sorting
                    // relative to the ghost
                    buffers.endBatch();
                    modelViewStack.pushMatrix();
                    modelViewStack.translate((float) rx, (float) ry, (float) rz);
                    RenderSystem.applyModelViewMatrix();
                    RenderSystem.setProjectionMatrix(projection,
                            VertexSorting.byDistance((float) -rx, (float) -ry, (float) -rz));
                    try {
                        dispatcher.render(dummy, 0.0, 0.0, 0.0, gyRot, 1.0f, pose, buffers, light);
                        buffers.endBatch();
                    } finally {
                        // always restore the view matrix and projection
                        modelViewStack.popMatrix();
                        RenderSystem.applyModelViewMatrix();
                        RenderSystem.setProjectionMatrix(projection, sorting);
                    }
                } else {
                    pose.pushPose();
                    pose.translate(rx, ry, rz);
                    try {
                        dispatcher.render(dummy, 0.0, 0.0, 0.0, gyRot, 1.0f, pose, buffers, light);
                    } finally {
                        pose.popPose(); // never leak a half-pushed matrix
                    }
                }
                drawn++;
                GhostDebug.vanilla(ghost, "drawn");
            } catch (Throwable e) {
                SuperbHorizons.LOGGER.warn("[Superb Horizons] ghost render failed for entity {}", ghost.entityId, e);
                GhostDebug.vanilla(ghost, "error");
                GhostDebug.error("vanilla", ghost, e);
                // After a render failure the dummy is discarded, so the next frame builds a fresh
                // one rather than retrying a broken entity.
                ghost.discardDummy();
            }
        }

        // Flushing before the stack is popped draws the last batched ghosts with the rotation-only
        // view they were built under.
        buffers.endBatch();
        dispatcher.setRenderShadow(true);
        modelViewStack.popMatrix();
        RenderSystem.applyModelViewMatrix();

        if (logThisFrame) {
            SuperbHorizons.LOGGER.info("[Superb Horizons] ghosts={} drawn={} (style=model)", ghosts.size(), drawn);
        }
    }

    /** Debug overlay: line boxes for every ghost, colored by its last render
     *  state, drawn through terrain. */
    private static void renderDebugBoxes(Camera camera) {
        Collection<GhostVehicle> ghosts = GhostVehicleStore.all();
        if (ghosts.isEmpty()) return;
        Vec3 cam = camera.getPosition();
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        buffers.endBatch();
        // identity + camera rotation; box coordinates are camera-relative
        Matrix4fStack mv = RenderSystem.getModelViewStack();
        mv.pushMatrix();
        mv.identity();
        mv.rotate(Axis.XP.rotationDegrees(camera.getXRot()));
        mv.rotate(Axis.YP.rotationDegrees(camera.getYRot() + 180.0f));
        RenderSystem.applyModelViewMatrix();
        PoseStack pose = new PoseStack();
        // The vanilla depth function is set to LEQUAL so the final GL_LEQUAL restore matches
        // RenderSystem's cached state.
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        // draw through terrain
        GL11.glDepthFunc(GL11.GL_ALWAYS);
        try {
            VertexConsumer vc = buffers.getBuffer(RenderType.lines());
            for (GhostVehicle g : ghosts) {
                String state = GhostDebug.overlayState(g.entityId);
                float r = 1, gr = 0, b = 0; // default: red
                if (state.equals("drawn")) { r = 0; gr = 1; b = 0; }
                else if (state.equals("real")) { r = 0.2f; gr = 0.6f; b = 1.0f; }
                double x = g.x - cam.x;
                double y = g.y - cam.y;
                double z = g.z - cam.z;
                LevelRenderer.renderLineBox(pose, vc, new AABB(
                        x - 3.0, y, z - 3.0, x + 3.0, y + 4, z + 3.0), r, gr, b, 1.0f);
                // thin marker pillar above the box
                LevelRenderer.renderLineBox(pose, vc, new AABB(
                        x - 0.25, y + 4, z - 0.25, x + 0.25, y + 44, z + 0.25), r, gr, b, 1.0f);
            }
            // Only the lines batch is flushed here, while the always-pass depth test is still
            // active.
            buffers.endBatch(RenderType.lines());
        } finally {
            GL11.glDepthFunc(GL11.GL_LEQUAL);
            mv.popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    /**
     * A projectile ghost whose real entity is missing or removed while the ghost
     * is within render distance has been removed on the server.
     */
    public static boolean removedBySbw(ClientLevel level, GhostVehicle ghost, Vec3 cam) {
        if (!ghost.projectile) return false;
        Entity real = level.getEntity(ghost.entityId);
        // A live real entity means the projectile still exists, so the ghost stays.
        if (real != null && !real.isRemoved()) return false;
        // A missing projectile counts as removed only inside the full render distance; past that
        // its absence just means it is not loaded on the client.
        return insideVanillaRange(ghost, cam);
    }

    /** Whether the real entity would be rendered by its own renderer this frame. */
    public static boolean isRealEntityShown(ClientLevel level, GhostVehicle ghost, Vec3 cam) {
        Entity real = level.getEntity(ghost.entityId);
        if (real == null || real.isRemoved()) return false;
        try {
            return real.shouldRender(cam.x, cam.y, cam.z);
        } catch (Throwable t) {
            // On failure this answers shown, so an uncertain case skips the ghost rather than risk
            // drawing it twice.
            return true; // can't tell — assume shown so we don't draw a duplicate
        }
    }

    /**
     * Whether the real entity will actually draw itself this frame. Uses the
     * render tracker's record when it is active; otherwise the entity must be
     * shown, within one chunk less than the render distance and in a compiled
     * render section.
     */
    public static boolean realEntityDrawsItself(ClientLevel level, GhostVehicle ghost, Vec3 cam) {
        if (RealRenderTracker.isActive()) {
            // While the tracker is active its record is the only answer; the distance and section
            // tests below are not used.
            return RealRenderTracker.renderedRecently(ghost.entityId);
        }
        if (!isRealEntityShown(level, ghost, cam)) return false;
        Entity real = level.getEntity(ghost.entityId);
        if (real == null) return false;
        double r = Math.max(0, Minecraft.getInstance().options.getEffectiveRenderDistance() - 1) * 16.0;
        double dx = real.getX() - cam.x;
        double dz = real.getZ() - cam.z;
        if (dx * dx + dz * dz > r * r) return false;
        return sectionCompiled(real.blockPosition());
    }

    /** Whether the render section containing pos is compiled. */
    public static boolean sectionCompiled(BlockPos pos) {
        try {
            return Minecraft.getInstance().levelRenderer.isSectionCompiled(pos);
        } catch (Throwable t) {
            // Answering compiled when unsure sides with the real entity or nearby ghost being
            // drawable.
            return true; // assume compiled when it can't be told
        }
    }

    /**
     * Inside loaded terrain the ghost takes the world light at the dummy's
     * position. Elsewhere it gets full sky light; projectiles keep the block
     * light at their position.
     */
    public static int lightFor(EntityRenderDispatcher dispatcher, GhostVehicle ghost, Entity dummy, boolean worldLight) {
        try {
            // A failure reading world light falls back to full sky light at once, without trying
            // the projectile path.
            if (worldLight) return dispatcher.getPackedLightCoords(dummy, 1.0f);
        } catch (Throwable ignored) {
            return GHOST_LIGHT;
        }
        // Non-projectiles outside loaded terrain get the fixed full-sky light.
        if (!ghost.projectile) return GHOST_LIGHT;
        try {
            int block = LightTexture.block(dispatcher.getPackedLightCoords(dummy, 1.0f));
            // Projectiles keep their own block light but always get sky light 15.
            return LightTexture.pack(block, 15);
        } catch (Throwable ignored) {
            return GHOST_LIGHT;
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Ticking stops while paused or with no level, so dummies and trails freeze with the game.
        if (mc.level == null || mc.isPaused()) return;
        GhostVehicleStore.tickDummies();
        GhostTrails.tick(GhostVehicleStore.all());
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        cleanup();
    }

    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        // Clearing on login as well as logout drops any ghosts left over from the previous
        // connection.
        cleanup();
    }

    private static void cleanup() {
        GhostVehicleStore.clear();
        RealRenderTracker.clear();
        // The DH renderer is touched only when that mod is loaded, so its classes are never loaded
        // without it.
        if (ModList.get().isLoaded("distanthorizons")) {
            DhModelRenderer.reset();
        }
    }
}
