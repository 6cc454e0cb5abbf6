/*
 * Covers the client store of ghost vehicles, keyed by entity id. The store is fed both by the
 * host's own server sync over ticks and by snapshots pushed directly through send. One test
 * follows a tank ghost through creation, interpolation between rounds, replacement by another type
 * at the same id, and removal once a snapshot leaves it out. The other expects projectile ghosts
 * to time out while vehicles stay, and expects both joining a level and disconnecting to empty the
 * store. The host and the client join in start are shared by both tests.
 */
package com.weltatra.superbhorizons.client;

import static org.junit.jupiter.api.Assertions.*;

import com.atsuishio.superbwarfare.entity.vehicle.TankEntity;
import com.atsuishio.superbwarfare.init.ModEntities;
import com.weltatra.superbhorizons.network.GhostSnapshotPacket;
import com.weltatra.superbhorizons.network.GhostSnapshotPacket.Entry;
import com.weltatra.superbhorizons.network.NetworkHandler;

import example.Host;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GhostVehicleStoreTest {
    static Host host;

    @BeforeAll
    static void start() {
        Host.loadMod(false);
        host = new Host();
        host.joinClient(false);
    }

    // A snapshot through the codec and the connection; the client tick runs the enqueued work.
    static void send(Entry... entries) {
        // sendTo only queues the work for the client thread; the tick runs it, so store reads
        // right after send already see the result.
        NetworkHandler.sendTo(host.player, new GhostSnapshotPacket(List.of(entries)));
        Minecraft.getInstance().tick();
    }

    static Entry vehicle(int id, EntityType<?> type, double x) {
        // This ten-argument form builds a vehicle entry at y 64 with zero rotations, no animation
        // and no shots.
        return new Entry(id, BuiltInRegistries.ENTITY_TYPE.getId(type), x, 64, 0, 0, 0, 0, null, null);
    }

    @Test
    void snapshotsCreateUpdateReplaceAndDrop() {
        TankEntity tank = host.spawn(ModEntities.TANK, 300, 64, 0, 0);
        // Four ticks give one sync round, after which the server-driven ghost sits at the tank's x
        // of 300.
        host.tick(4);
        GhostVehicle ghost = GhostVehicleStore.get(tank.getId());
        assertEquals(300, ghost.x, 1e-9);
        // After rounds at 310 and 320, the ghost keeps 310 as its previous x and 320 as its
        // current one, so lerpX(t) is 310 + t·10 and lerpX(0.5) gives 315.
        for (int x : new int[] {310, 320}) {
            tank.setPos(x, 64, 0);
            host.tick(4);
        }
        assertSame(ghost, GhostVehicleStore.get(tank.getId()));
        assertEquals(310, ghost.lerpX(0f), 1e-9);
        assertEquals(315, ghost.lerpX(0.5f), 1e-9);
        assertEquals(320, ghost.lerpX(1f), 1e-9);
        tank.discard();

        int id = tank.getId();
        // The same id now arrives with the helicopter type, so a new ghost replaces the old one,
        // and lerpX(0) is 330 rather than a blend from 320.
        send(vehicle(id, ModEntities.HELICOPTER, 330), vehicle(id + 100, ModEntities.TANK, 400));
        GhostVehicle replaced = GhostVehicleStore.get(id);
        assertNotSame(ghost, replaced);
        assertEquals(BuiltInRegistries.ENTITY_TYPE.getId(ModEntities.HELICOPTER), replaced.typeId);
        // no motion carried over from the tank
        assertEquals(330, replaced.lerpX(0f), 1e-9);
        Entity dummy = replaced.getDummy(Minecraft.getInstance().level);
        assertNotNull(dummy);
        // This snapshot leaves out id, so that ghost is removed while id + 100 is kept.
        send(vehicle(id + 100, ModEntities.TANK, 400));
        assertNull(GhostVehicleStore.get(id));
        // the dropped ghost let go of its dummy
        assertNotSame(dummy, replaced.getDummy(Minecraft.getInstance().level));
        assertNotNull(GhostVehicleStore.get(id + 100));
    }

    @Test
    void staleProjectilesDropOnTickAndLoginClears() {
        // This sixteen-argument form marks a projectile moving 8 per tick along x with owner -1.
        Entry shell = new Entry(900, BuiltInRegistries.ENTITY_TYPE.getId(ModEntities.CANNON_SHELL),
                GhostSnapshotPacket.KIND_PROJECTILE, 500, 64, 0, 0, 0, 0, 8, 0, 0, null, null, -1);
        send(shell, vehicle(901, ModEntities.TANK, 500));
        // Ageing the projectile by 2900 ms keeps it, but a further 200 ms (3100 in all) drops it,
        // so the cutoff lies between those two. The tank, aged 3100, stays.
        GhostVehicleStore.get(900).lastUpdateMs -= 2900;
        GhostVehicleStore.get(901).lastUpdateMs -= 3100;
        Minecraft.getInstance().tick();
        assertNotNull(GhostVehicleStore.get(900));
        GhostVehicleStore.get(900).lastUpdateMs -= 200;
        Minecraft.getInstance().tick();
        assertNull(GhostVehicleStore.get(900));
        // vehicles never go stale
        assertNotNull(GhostVehicleStore.get(901));

        // Joining a fresh ClientLevel and disconnecting are each expected to empty the store.
        Minecraft.getInstance().joinLevel(new ClientLevel(host.level, host.player));
        assertTrue(GhostVehicleStore.all().isEmpty());
        send(vehicle(901, ModEntities.TANK, 500));
        Minecraft.getInstance().disconnect();
        assertTrue(GhostVehicleStore.all().isEmpty());
    }
}
