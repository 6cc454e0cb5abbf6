/*
 * Checks that the vanilla ghost pass draws a far tank's dummy where the server has it, carrying
 * its turret and gun state. It also checks that a tank near enough to draw itself is drawn only
 * once, by its own renderer. The frame helper clears the dispatcher so that each returned list
 * covers a single frame.
 */
package com.weltatra.superbhorizons.client;

import static org.junit.jupiter.api.Assertions.*;

import com.atsuishio.superbwarfare.entity.vehicle.TankEntity;
import com.atsuishio.superbwarfare.init.ModEntities;

import example.Host;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher.Draw;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GhostRendererTest {
    static final float EAST = -90f;

    @BeforeAll
    static void start() {
        Host.loadMod(false);
    }

    static List<Draw> frame(Host host) {
        Minecraft.getInstance().getEntityRenderDispatcher().clearDraws();
        host.frame(EAST);
        return Minecraft.getInstance().getEntityRenderDispatcher().draws();
    }

    @Test
    void farGhostDrawnWithItsStateNearOneLeftToTheRealEntity() {
        Host host = new Host();
        TankEntity far = host.spawn(ModEntities.TANK, 300, 64, -20, EAST);
        TankEntity near = host.spawn(ModEntities.TANK, 120, 64, 0, EAST);
        // The turret and the shot are set on the server before the client joins, so the dummy can
        // only get them from the snapshots sent during tick(8).
        far.setTurretYRot(30f);
        far.shoot("MainGun", null);
        host.joinClient(true);
        host.tick(8);
        List<Draw> draws = frame(host);

        TankEntity dummy = (TankEntity) GhostVehicleStore.get(far.getId()).getDummy(host.clientLevel);
        Draw d = draws.stream().filter(x -> x.entity() == dummy).findFirst().orElseThrow();
        assertEquals(300, d.x(), 1e-3);
        // The draw is camera-relative: 64 minus the eye height 64 + 1.62 gives -1.62.
        assertEquals(-1.62, d.y(), 1e-3);
        assertEquals(-20, d.z(), 1e-3);
        assertEquals(EAST, d.yRot(), 0.01);
        assertEquals(30f, dummy.getTurretYRot(), 0.1f);
        assertEquals(19, dummy.getGunDataMap().get("MainGun").getAmmo().get());
        // the near tank is drawn once, by its own renderer
        List<Draw> at120 = draws.stream().filter(x -> Math.abs(x.x() - 120) < 1).toList();
        assertEquals(1, at120.size());
        assertSame(host.clientLevel.getEntity(near.getId()), at120.get(0).entity());
    }
}
