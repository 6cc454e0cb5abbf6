// Stand-in for Minecraft 1.21.1's net.minecraft.client.multiplayer.ClientChunkCache: the chunks within the render
// distance of the chunk the player stands in count as loaded.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;

public class ClientChunkCache {
    private int centerX;
    private int centerZ;

    void setCenter(int chunkX, int chunkZ) {
        this.centerX = chunkX;
        this.centerZ = chunkZ;
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        int radius = Minecraft.getInstance().options.getEffectiveRenderDistance();
        return Math.abs(chunkX - centerX) <= radius && Math.abs(chunkZ - centerZ) <= radius;
    }
}
