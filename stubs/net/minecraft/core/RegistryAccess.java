// Stand-in for Minecraft 1.21.1's net.minecraft.core.RegistryAccess: an empty marker, as no codec here reads a
// registry through the buffer.
package net.minecraft.core;

public interface RegistryAccess {
    RegistryAccess EMPTY = new RegistryAccess() {
    };
}
