// Stand-in for NeoForge 21.1's net.neoforged.neoforge.server.ServerLifecycleHooks: which server is running, and the
// stopped event.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

public final class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    public static void handleServerAboutToStart(MinecraftServer server) {
        currentServer = server;
    }

    public static void handleServerStopped(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent());
        // Posts an event that carries no server, and clears only a matching server, whereas
        // NeoForge always clears it.
        if (currentServer == server) {
            currentServer = null;
        }
    }
}
