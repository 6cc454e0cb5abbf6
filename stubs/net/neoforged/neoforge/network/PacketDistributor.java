// Stand-in for NeoForge 21.1's net.neoforged.neoforge.network.PacketDistributor: sends payloads down a player's connection.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * Sends each payload as its own packet, whereas NeoForge bundles several payloads into one.
 */
public final class PacketDistributor {

    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        player.connection.send(payload);
        for (CustomPacketPayload p : payloads) {
            player.connection.send(p);
        }
    }
}
