// Stand-in for Minecraft 1.21.1's net.minecraft.client.Options: render distance and entity distance scaling.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;

public class Options {
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12, v -> {});
    private final OptionInstance<Double> entityDistanceScaling = new OptionInstance<>(1.0, Entity::setViewScale);
    private int serverRenderDistance;

    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }

    public OptionInstance<Double> entityDistanceScaling() {
        return entityDistanceScaling;
    }

    /** The client's render distance in chunks, capped by the server's view distance once it is known. */
    public int getEffectiveRenderDistance() {
        int rd = renderDistance.get();
        return serverRenderDistance > 0 ? Math.min(rd, serverRenderDistance) : rd;
    }

    public void setServerRenderDistance(int chunks) {
        this.serverRenderDistance = chunks;
    }
}
