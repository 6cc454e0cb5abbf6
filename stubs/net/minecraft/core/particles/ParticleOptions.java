// Stand-in for Minecraft 1.21.1's net.minecraft.core.particles.ParticleOptions: what a particle spawn is given.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
