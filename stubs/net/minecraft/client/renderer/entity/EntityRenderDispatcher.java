// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.entity.EntityRenderDispatcher: draws no model; each
// render call is recorded (entity, camera-relative position, yaw, light, shadow flag) for the host to read.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EntityRenderDispatcher {
    /** One recorded draw; x/y/z are relative to the camera. */
    public record Draw(Entity entity, double x, double y, double z, float yRot, int light, boolean shadow) {}

    private final List<Draw> draws = new ArrayList<>();
    private boolean renderShadow = true;

    public <E extends Entity> boolean shouldRender(E entity, Frustum frustum, double camX, double camY, double camZ) {
        return entity.shouldRender(camX, camY, camZ) && frustum.isVisible(entity.getBoundingBox());
    }

    public <E extends Entity> void render(E entity, double x, double y, double z, float yRot, float partialTick,
                                          PoseStack poseStack, MultiBufferSource bufferSource, int light) {
        // Placed as the GPU would (model-view × pose), then turned back from view space to world axes.
        Vector3f at = RenderSystem.getModelViewMatrix().transformPosition(
                poseStack.last().pose().transformPosition(new Vector3f((float) x, (float) y, (float) z)));
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        new Matrix4f().rotationX((float) Math.toRadians(camera.getXRot()))
                .rotateY((float) Math.toRadians(camera.getYRot() + 180.0f)).invert().transformPosition(at);
        draws.add(new Draw(entity, at.x, at.y, at.z, yRot, light, renderShadow));
    }

    public void setRenderShadow(boolean renderShadow) {
        this.renderShadow = renderShadow;
    }

    /** Packed light of the client level at the entity's block. */
    public <E extends Entity> int getPackedLightCoords(E entity, float partialTick) {
        return Minecraft.getInstance().level.getLightColor(entity.blockPosition());
    }

    /** Host side: the draws recorded since the last clear. */
    public List<Draw> draws() {
        return Collections.unmodifiableList(draws);
    }

    public void clearDraws() {
        draws.clear();
    }
}
