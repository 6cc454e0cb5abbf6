// Stand-in for Superb Warfare's com.atsuishio.superbwarfare.client.particle.CustomFlareOption: the options of a flame
// particle; toString names the kind and its values.
package com.atsuishio.superbwarfare.client.particle;

import java.util.Locale;

import net.minecraft.core.particles.ParticleOptions;

/**
 * No getType here, unlike the mod's ParticleOptions, which returns its particle type; these values
 * only feed toString.
 */
public class CustomFlareOption implements ParticleOptions {
    private final int color;
    private final int lifetime;
    private final float alphaSpeed;
    private final float boundingRadius;
    private final int yaw;
    private final float boundingOffset;

    public CustomFlareOption(int color, int lifetime, float alphaSpeed, float boundingRadius, int yaw, float boundingOffset) {
        this.color = color;
        this.lifetime = lifetime;
        this.alphaSpeed = alphaSpeed;
        this.boundingRadius = boundingRadius;
        this.yaw = yaw;
        this.boundingOffset = boundingOffset;
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "superbwarfare:custom_flare[color=#%06x lifetime=%d alphaSpeed=%.2f radius=%.2f yaw=%d offset=%.2f]",
                color, lifetime, alphaSpeed, boundingRadius, yaw, boundingOffset);
    }
}
