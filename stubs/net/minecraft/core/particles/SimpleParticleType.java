// Stand-in for Minecraft 1.21.1's net.minecraft.core.particles.SimpleParticleType: a particle type without options,
// usable as its own options; toString gives its id.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

public class SimpleParticleType implements ParticleOptions {
    private final ResourceLocation id;

    public SimpleParticleType(ResourceLocation id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
