// Stand-in for Superb Warfare's com.atsuishio.superbwarfare.client.particle.CustomCloudOption: the options of a smoke
// cloud particle; toString names the kind and its values.
package com.atsuishio.superbwarfare.client.particle;

import java.util.Locale;

import net.minecraft.core.particles.ParticleOptions;

/**
 * No getType here, unlike the mod's ParticleOptions, which returns its particle type; these values
 * only feed toString.
 */
public class CustomCloudOption implements ParticleOptions {
    private final int color;
    private final int lifetime;
    private final float size;
    private final float gravity;
    private final boolean collision;
    private final boolean glowing;

    public CustomCloudOption(int color, int lifetime, float size, float gravity, boolean collision, boolean glowing) {
        this.color = color;
        this.lifetime = lifetime;
        this.size = size;
        this.gravity = gravity;
        this.collision = collision;
        this.glowing = glowing;
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "superbwarfare:custom_cloud[color=#%06x lifetime=%d size=%.2f gravity=%.2f collision=%b glowing=%b]",
                color, lifetime, size, gravity, collision, glowing);
    }
}
