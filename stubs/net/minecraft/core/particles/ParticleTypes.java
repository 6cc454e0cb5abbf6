// Stand-in for Minecraft 1.21.1's net.minecraft.core.particles.ParticleTypes: the two vanilla particles the mod spawns.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

public final class ParticleTypes {
    public static final SimpleParticleType LARGE_SMOKE = new SimpleParticleType(
            ResourceLocation.fromNamespaceAndPath("minecraft", "large_smoke"));
    public static final SimpleParticleType FLASH = new SimpleParticleType(
            ResourceLocation.fromNamespaceAndPath("minecraft", "flash"));

    private ParticleTypes() {
    }
}
