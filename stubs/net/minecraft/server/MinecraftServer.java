// Stand-in for Minecraft 1.21.1's net.minecraft.server.MinecraftServer: its levels, player list and tick loop,
// driven step by step by the example host.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private int tickCount;

    /** A new server becomes the running one. */
    public MinecraftServer() {
        ServerLifecycleHooks.handleServerAboutToStart(this);
    }

    /** Host side: adds a dimension. */
    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return Collections.unmodifiableCollection(levels.values());
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public int getTickCount() {
        return tickCount;
    }

    /** One server tick: every entity of every level ticks, then ServerTickEvent.Post is posted. */
    public void tickServer() {
        tickCount++;
        for (ServerLevel level : levels.values()) {
            // A copy, as ticking entities may add or discard entities.
            for (Entity entity : new ArrayList<>(level.getAllEntities())) {
                if (!entity.isRemoved()) {
                    entity.tick();
                }
            }
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Posts ServerStoppedEvent; the server is no longer the running one. */
    public void stopServer() {
        ServerLifecycleHooks.handleServerStopped(this);
    }
}
