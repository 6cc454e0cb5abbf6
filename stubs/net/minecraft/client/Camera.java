// Stand-in for Minecraft 1.21.1's net.minecraft.client.Camera: position and rotation set by the host, look vector from them.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class Camera {
    private Vec3 position = new Vec3(0, 0, 0);
    private float xRot;
    private float yRot;
    private final Vector3f look = new Vector3f(0, 0, 1);

    /** Host side: places the camera; xRot is the pitch (down positive), yRot the yaw (degrees). */
    public void setup(Vec3 position, float xRot, float yRot) {
        this.position = position;
        this.xRot = xRot;
        this.yRot = yRot;
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(yRot);
        // yaw 0 looks toward +z, yaw 90 toward -x; positive pitch looks down
        look.set((float) (-Math.sin(yaw) * Math.cos(pitch)), (float) -Math.sin(pitch),
                (float) (Math.cos(yaw) * Math.cos(pitch)));
    }

    public Vec3 getPosition() {
        return position;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public Vector3f getLookVector() {
        return look;
    }
}
