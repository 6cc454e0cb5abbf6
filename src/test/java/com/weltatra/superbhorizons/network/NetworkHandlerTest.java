package com.weltatra.superbhorizons.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.weltatra.superbhorizons.client.GhostVehicleStore;

import example.Host;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;

class NetworkHandlerTest {

    @Test
    void startRegistersThePayloadSoASentSnapshotReachesTheStore() {
        // The start under test: the mod's constructor, then RegisterPayloadHandlersEvent on the mod bus.
        Host.loadMod(false);
        assertEquals("8", PayloadRegistrar.find(GhostSnapshotPacket.TYPE.id()).version());
        Host host = new Host();
        NetworkHandler.sendTo(host.player, new GhostSnapshotPacket(List.of(
                new GhostSnapshotPacket.Entry(42, 1, 500, 64, 0, 0f, 0f, 0f, null, null))));
        // The handler hands the store update to the client thread.
        assertNull(GhostVehicleStore.get(42));
        Minecraft.getInstance().tick();
        assertEquals(500, GhostVehicleStore.get(42).x);
    }
}
