// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.platform.Lighting: picks the two entity light
// directions for overworld-style and nether-style levels.
package com.mojang.blaze3d.platform;

import com.mojang.blaze3d.systems.RenderSystem;

import org.joml.Vector3f;

public class Lighting {
    // Overworld: two lights from high above, on opposite sides.
    private static final Vector3f LEVEL_LIGHT_0 = new Vector3f(0.3f, 1.0f, -0.6f).normalize();
    private static final Vector3f LEVEL_LIGHT_1 = new Vector3f(-0.3f, 1.0f, 0.6f).normalize();
    // Constant ambient light (nether): one light from above, the other from below.
    private static final Vector3f NETHER_LIGHT_0 = new Vector3f(0.3f, 1.0f, -0.6f).normalize();
    private static final Vector3f NETHER_LIGHT_1 = new Vector3f(-0.3f, -1.0f, 0.6f).normalize();

    public static void setupLevel() {
        RenderSystem.setShaderLights(LEVEL_LIGHT_0, LEVEL_LIGHT_1);
    }

    public static void setupNetherLevel() {
        RenderSystem.setShaderLights(NETHER_LIGHT_0, NETHER_LIGHT_1);
    }
}
