// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.DimensionSpecialEffects: only the ambient-light flag.
package net.minecraft.client.renderer;

public class DimensionSpecialEffects {
    private final boolean constantAmbientLight;

    public DimensionSpecialEffects(boolean constantAmbientLight) {
        this.constantAmbientLight = constantAmbientLight;
    }

    public boolean constantAmbientLight() {
        return constantAmbientLight;
    }
}
