/*
 * Tests DhDepthDirection.isReversed in two ways: by detection from a DH-style camera-relative
 * projection matrix, and by the DH_DEPTH_DIRECTION config override. dhMatrix builds the matrix
 * with ordinary or swapped near and far planes. The test then forces the setting each way and
 * restores auto, because the config is shared by every test in the process.
 */
package com.weltatra.superbhorizons.client;

import static org.junit.jupiter.api.Assertions.*;

import com.weltatra.superbhorizons.Config;

import example.Host;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DhDepthDirectionTest {
    @BeforeAll
    static void start() {
        Host.loadMod(true);
    }

    // DH's camera-relative matrix for a camera looking east and a little down
    private static Matrix4f dhMatrix(Camera camera, float near, float far) {
        // Perspective comes first, then pitch, then yaw plus 180 degrees. Swapping near and far in
        // setPerspective flips the depth range, and that flip is what isReversed must detect.
        return new Matrix4f().setPerspective(1.2f, 16f / 9f, near, far)
                .rotateX((float) Math.toRadians(camera.getXRot()))
                .rotateY((float) Math.toRadians(camera.getYRot() + 180f));
    }

    @Test
    void settingOrDetectionFromTheMatrix() {
        Camera camera = new Camera();
        camera.setup(new Vec3(0, 70, 0), 20f, -90f);
        Matrix4f normal = dhMatrix(camera, 16f, 4096f);
        // swapped planes: near maps to +1, far to -1
        Matrix4f reversed = dhMatrix(camera, 4096f, 16f);

        assertFalse(DhDepthDirection.isReversed(normal, camera, false, false));
        assertTrue(DhDepthDirection.isReversed(reversed, camera, false, false));

        Config.DH_DEPTH_DIRECTION.set("normal");
        assertFalse(DhDepthDirection.isReversed(reversed, camera, false, false));
        // The padded, capitalised value still forces reversed, so the setting is matched after
        // trimming and without regard to case.
        Config.DH_DEPTH_DIRECTION.set(" Reversed ");
        assertTrue(DhDepthDirection.isReversed(normal, camera, false, false));
        Config.DH_DEPTH_DIRECTION.set("auto");
    }
}
