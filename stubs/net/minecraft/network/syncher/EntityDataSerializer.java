// Stand-in for Minecraft 1.21.1's net.minecraft.network.syncher.EntityDataSerializer: how one kind of synched
// entity value goes over the wire.
package net.minecraft.network.syncher;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public interface EntityDataSerializer<T> {
    StreamCodec<? super RegistryFriendlyByteBuf, T> codec();
}
