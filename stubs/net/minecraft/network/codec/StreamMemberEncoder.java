// Stand-in for Minecraft 1.21.1's net.minecraft.network.codec.StreamMemberEncoder: an encoder written as a
// member of the value (value first, buffer second).
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buf);
}
