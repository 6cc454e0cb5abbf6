/*
 * Registers the snapshot payload as server-to-client only, under the VERSION string, and offers a
 * helper that sends one packet to one player.
 */
package com.weltatra.superbhorizons.network;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class NetworkHandler {

    /**
     * Both sides negotiate on this string; change it whenever the snapshot or animation byte
     * layout changes.
     */
    private static final String VERSION = "8";

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(VERSION);
        registrar.playToClient(GhostSnapshotPacket.TYPE, GhostSnapshotPacket.STREAM_CODEC,
                GhostSnapshotPacket::handle);
    }

    public static void sendTo(ServerPlayer player, GhostSnapshotPacket packet) {
        PacketDistributor.sendToPlayer(player, packet);
    }
}
