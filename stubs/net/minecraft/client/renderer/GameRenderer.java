// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.GameRenderer: the main camera and the level projection.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

import org.joml.Matrix4f;

public class GameRenderer {
    private static final float NEAR = 0.05f;

    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    /** Perspective for the window's aspect; the far plane is four times the render distance in blocks. */
    public Matrix4f getProjectionMatrix(double fov) {
        float aspect = (float) minecraft.getWindow().getWidth() / Math.max(1, minecraft.getWindow().getHeight());
        float far = minecraft.options.getEffectiveRenderDistance() * 16f * 4f;
        return new Matrix4f().setPerspective((float) Math.toRadians(fov), aspect, NEAR, far);
    }
}
