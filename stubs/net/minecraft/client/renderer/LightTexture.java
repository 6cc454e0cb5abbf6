// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.LightTexture: only the packed-light helpers, with the host's bit layout.
package net.minecraft.client.renderer;

public class LightTexture {
    private LightTexture() {}

    public static int pack(int block, int sky) {
        return block << 4 | sky << 20;
    }

    public static int block(int packed) {
        return (packed >>> 4) & 0xF;
    }

    public static int sky(int packed) {
        return (packed >>> 20) & 0xF;
    }
}
