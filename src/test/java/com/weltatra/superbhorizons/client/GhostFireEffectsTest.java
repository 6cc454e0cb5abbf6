/*
 * Tests the effects a ghost plays when its vehicle's state changes: muzzle particles and a fire
 * animation for a shot, and gear animations for a helicopter. Each test spawns vehicles east of
 * the player, plays ticks with frames so that ghosts and their dummies exist, and then changes
 * server state. It reads the client level's particles and the calls the dummy's animation instance
 * recorded.
 */
package com.weltatra.superbhorizons.client;

import static org.junit.jupiter.api.Assertions.*;

import com.atsuishio.superbwarfare.entity.vehicle.HelicopterEntity;
import com.atsuishio.superbwarfare.entity.vehicle.TankEntity;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.init.ModEntities;

import example.Host;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel.Particle;
import net.minecraft.core.particles.ParticleTypes;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GhostFireEffectsTest {
    static Host host;

    @BeforeAll
    static void start() {
        Host.loadMod(false);
        host = new Host();
        host.joinClient(true);
    }

    static List<String> calls(VehicleEntity v) {
        VehicleEntity dummy = (VehicleEntity) GhostVehicleStore.get(v.getId()).getDummy(host.clientLevel);
        return dummy.getAnimationInstance().getCalls();
    }

    @Test
    void shotPlaysMuzzleParticlesAndFireAnimationUnlessTheRealTankShows() {
        TankEntity far = host.spawn(ModEntities.TANK, 300, 64, -20, -90f);
        TankEntity near = host.spawn(ModEntities.TANK, 120, 64, 0, -90f);
        host.play(8, -90f);
        // Particles from the warm-up ticks are cleared, so only those from the two shots are
        // counted.
        host.clientLevel.particles().clear();
        far.shoot("MainGun", null);
        near.shoot("MainGun", null);
        host.play(4, -90f);

        List<Particle> ps = host.clientLevel.particles();
        // Both tanks shoot, yet every particle sits at the far tank's muzzle: 12 large smoke and
        // one flash. The near tank, whose real entity shows, adds none.
        assertEquals(12, ps.stream().filter(p -> p.options() == ParticleTypes.LARGE_SMOKE).count());
        assertEquals(1, ps.stream().filter(p -> p.options() == ParticleTypes.FLASH).count());
        // at the far tank's muzzle, 4.5 ahead (east) and 2.2 up
        for (Particle p : ps) {
            assertEquals(304.5, p.x(), 1e-3);
            assertEquals(66.2, p.y(), 1e-3);
            assertEquals(-20, p.z(), 1e-3);
        }
        assertEquals(List.of("fire main_gun 0"), calls(far));
        // The near tank's ghost records no fire animation either.
        assertEquals(List.of(), calls(near));
    }

    @Test
    void gearAnimationPlaysOnEdgesOnly() {
        HelicopterEntity heli = host.spawn(ModEntities.HELICOPTER, 600, 80, 30, -90f);
        host.play(8, -90f);
        assertEquals(List.of(), calls(heli));
        heli.setGearUp(true);
        host.play(24, -90f);
        // Raising the gear first stops gear_down and then plays gear_up, to be held once it ends.
        List<String> up = List.of("stop animation.helicopter.gear_down 0",
                "play animation.helicopter.gear_up PLAY_ONCE_HOLD 0");
        assertEquals(up, calls(heli));
        heli.setGearUp(false);
        host.play(24, -90f);
        assertEquals("play animation.helicopter.gear_down PLAY_ONCE_HOLD 0", calls(heli).get(3));
        // After 24 more ticks there are exactly four calls, so each change of the gear flag adds
        // its calls once, not on every tick.
        assertEquals(4, calls(heli).size());
    }
}
