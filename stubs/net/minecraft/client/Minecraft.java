// Stand-in for Minecraft 1.21.1's net.minecraft.client.Minecraft: the client singleton (made without GL; the host
// opens the window with initRender), its task queue, client tick and one level frame.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.methods.events.DhApiEventRegister;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;
import com.seibel.distanthorizons.core.render.LodRenderProxy;

import net.irisshaders.iris.uniforms.CapturedRenderingState;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Minecraft {
    /**
     * Fixed field of view, unlike Minecraft, which reads it from the options (default 70) and
     * adjusts it each frame.
     */
    private static final double FOV = 70.0;
    // DH draws its LODs from half the vanilla render distance out to 256 chunks
    private static final float DH_NEAR_FRACTION = 0.5f;
    private static final float DH_FAR = 256 * 16f;
    private static Minecraft instance;

    public ClientLevel level;
    public final Options options = new Options();
    public final GameRenderer gameRenderer = new GameRenderer(this);
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    public final LevelRenderer levelRenderer = new LevelRenderer(this, entityRenderDispatcher, renderBuffers);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private boolean paused;
    private Window window;
    private RenderTarget mainRenderTarget;

    private Minecraft() {}

    public static synchronized Minecraft getInstance() {
        // Created lazily on first call here, unlike Minecraft, where the constructor sets the
        // instance and getInstance only returns it.
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public Window getWindow() {
        return window;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    /** Queues a task for the client thread; the next client tick runs it. */
    public void execute(Runnable task) {
        // Always queued, unlike Minecraft, which runs the task at once when called on the client
        // thread outside another task.
        tasks.add(task);
    }

    /** Host side: opens the hidden window (GL current on this thread) and the main render target. */
    public void initRender(int width, int height) {
        window = new Window(width, height);
        mainRenderTarget = new RenderTarget(window.getWidth(), window.getHeight());
    }

    /** Host side: the player joins a world. */
    public void joinLevel(ClientLevel level) {
        this.level = level;
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
    }

    /** Host side: the player leaves the world. */
    public void disconnect() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        level = null;
    }

    /** Host side: one client tick. */
    public void tick() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        if (level != null && !paused) level.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** Host side: one level frame into the main render target. */
    public void renderFrame(float partialTick) {
        if (window == null) throw new IllegalStateException("initRender was not called");
        mainRenderTarget.clear();
        if (level == null) return;

        Camera camera = gameRenderer.getMainCamera();
        Vec3 cam = camera.getPosition();
        Matrix4f projection = gameRenderer.getProjectionMatrix(FOV);
        Matrix4f modelView = new Matrix4f()
                .rotationX((float) Math.toRadians(camera.getXRot()))
                .rotateY((float) Math.toRadians(camera.getYRot() + 180.0f));
        RenderSystem.setProjectionMatrix(projection, VertexSorting.DISTANCE_TO_ORIGIN);
        Matrix4fStack stack = RenderSystem.getModelViewStack();
        stack.pushMatrix();
        stack.mul(modelView);
        RenderSystem.applyModelViewMatrix();
        CapturedRenderingState.INSTANCE.setGbufferModelView(modelView);
        CapturedRenderingState.INSTANCE.setGbufferProjection(projection);

        Frustum frustum = new Frustum(modelView, projection);
        frustum.prepare(cam.x, cam.y, cam.z);
        try {
            levelRenderer.renderLevel(camera, frustum, partialTick);
            if (ModList.get().isLoaded("distanthorizons")) renderDistantHorizons(camera);
            // Only these two stages are posted, unlike NeoForge's level render, which also posts
            // earlier stages such as AFTER_SKY and AFTER_ENTITIES.
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_WEATHER, camera, frustum));
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_LEVEL, camera, frustum));
        } finally {
            stack.popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    private void renderDistantHorizons(Camera camera) {
        LodRenderProxy proxy = DhApi.Delayed.renderProxy;
        if (proxy == null) return;
        Vec3 cam = camera.getPosition();
        float aspect = (float) window.getWidth() / Math.max(1, window.getHeight());
        float near = options.getEffectiveRenderDistance() * 16f * DH_NEAR_FRACTION;
        DhApiRenderParam param = proxy.renderLods(cam.x, cam.y, cam.z, camera.getXRot(), camera.getYRot(),
                (float) FOV, aspect, near, DH_FAR, mainRenderTarget.width, mainRenderTarget.height);
        DhApiEventRegister.fireBeforeRender(param);
        DhApiEventRegister.fireBeforeApplyShader(param);
    }
}
