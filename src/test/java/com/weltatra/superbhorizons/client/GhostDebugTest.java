/*
 * Tests GhostDebug's per-frame overlay state and GhostRenderer's sideways offset for the debug
 * ghost. The state helper records a vanilla result and a DH result for a fresh ghost and reads
 * back the merged state, and endFrame drops every record of the frame. The offset tests go from
 * pure calls to a real frame in which a near tank's dummy is drawn beside it.
 */
package com.weltatra.superbhorizons.client;

import static org.junit.jupiter.api.Assertions.*;

import com.atsuishio.superbwarfare.init.ModEntities;
import com.weltatra.superbhorizons.Config;

import example.Host;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher.Draw;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GhostDebugTest {
    static Host host;

    @BeforeAll
    static void start() {
        Host.loadMod(false);
        host = new Host();
        host.joinClient(true);
    }

    /**
     * The tank's registry id is used as the type id, with the ghost placed at 0, 64, 0; the
     * projectile flag is the only part that varies.
     */
    static GhostVehicle ghost(int id, boolean projectile) {
        return new GhostVehicle(id, BuiltInRegistries.ENTITY_TYPE.getId(ModEntities.TANK), projectile,
                0, 64, 0, 0, 0, 0, null);
    }

    /**
     * The DH result is recorded after the vanilla result, so each case below shows how a later DH
     * record combines with an earlier vanilla one.
     */
    static String state(int id, String vanilla, String dh) {
        GhostVehicle g = ghost(id, false);
        if (vanilla != null) GhostDebug.vanilla(g, vanilla);
        if (dh != null) GhostDebug.dh(g, dh);
        return GhostDebug.overlayState(id);
    }

    @Test
    void overlayStateJoinsBothPaths() {
        Config.DEBUG_LOG.set(true);
        // Merged states work like this: a drawn result from either path gives drawn, real-shown
        // from either gives real, and far-dh followed by nearby gives skip.
        assertEquals("drawn", state(1, "drawn", null));
        assertEquals("drawn", state(2, "far-dh", "drawn"));
        assertEquals("real", state(3, "real-shown", null));
        assertEquals("real", state(4, "far-dh", "real-shown"));
        assertEquals("skip", state(5, "far-dh", "nearby"));
        // the frame's records end with the frame
        GhostDebug.endFrame(null, null, null);
        assertEquals("skip", GhostDebug.overlayState(1));
        Config.DEBUG_LOG.set(false);
    }

    @Test
    void debugGhostLiesBesideTheRealVehicleToItsRight() {
        GhostVehicle g = ghost(99, false);
        // With the flag off, the offset is 0 at any yaw.
        assertEquals(0, GhostRenderer.debugSideX(g, host.clientLevel, 0), 1e-9);
        Config.DEBUG_GHOST_BESIDE_REAL.set(true);
        // offset 5 plus the tank's width 4
        assertEquals(-9, GhostRenderer.debugSideX(g, host.clientLevel, 0), 1e-9);
        assertEquals(0, GhostRenderer.debugSideZ(g, host.clientLevel, 0), 1e-9);
        // At yaw 90 the same 9-block offset moves from x to z, following the vehicle's facing.
        assertEquals(0, GhostRenderer.debugSideX(g, host.clientLevel, 90), 1e-9);
        assertEquals(-9, GhostRenderer.debugSideZ(g, host.clientLevel, 90), 1e-9);
        // A projectile ghost gets no offset even with the flag on.
        assertEquals(0, GhostRenderer.debugSideZ(ghost(98, true), host.clientLevel, 90), 1e-9);

        // a near tank facing east: its ghost is drawn too, 9 to the south
        Entity tank = host.spawn(ModEntities.TANK, 120, 64, 0, -90f);
        host.tick(8);
        Minecraft.getInstance().getEntityRenderDispatcher().clearDraws();
        host.frame(-90f);
        List<Draw> draws = Minecraft.getInstance().getEntityRenderDispatcher().draws();
        Entity dummy = GhostVehicleStore.get(tank.getId()).getDummy(host.clientLevel);
        Draw d = draws.stream().filter(x -> x.entity() == dummy).findFirst().orElseThrow();
        // The draw is camera-relative and the camera sits at x 0, z 0, so the dummy lands at 120,
        // 9 while the real tank stays at 120, 0.
        assertEquals(120, d.x(), 1e-3);
        assertEquals(9, d.z(), 1e-3);
        Config.DEBUG_GHOST_BESIDE_REAL.set(false);
    }
}
