/*
 * Covers how the server records vehicle shots and sends them in the next ghost snapshot. Each shot
 * carries a weapon name, a barrel index and a muzzle tier, and the main gun's muzzle pose is given
 * relative to the vehicle. round ticks one sync round, takes the first packet the player received,
 * clears the queue and picks each vehicle's shot list by entity id. Each test gets a fresh host
 * that is stopped afterwards, and the medium-tier class list is restored to its default, which
 * keeps the tests apart.
 */
package com.weltatra.superbhorizons.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atsuishio.superbwarfare.api.event.ShootEvent;
import com.atsuishio.superbwarfare.api.event.ShootParameters;
import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.ProjectileInfo;
import com.atsuishio.superbwarfare.data.gun.ShootPos;
import com.atsuishio.superbwarfare.entity.projectile.ProjectileEntity;
import com.atsuishio.superbwarfare.entity.vehicle.HelicopterEntity;
import com.atsuishio.superbwarfare.entity.vehicle.TankEntity;
import com.atsuishio.superbwarfare.init.ModEntities;
import com.weltatra.superbhorizons.Config;
import com.weltatra.superbhorizons.network.GhostSnapshotPacket;
import com.weltatra.superbhorizons.network.GhostSnapshotPacket.Shot;

import example.Host;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FireTrackerTest {
    /**
     * In Minecraft, a yaw of -90 faces +x.
     */
    private static final float EAST = -90f;
    private Host host;

    @BeforeAll
    static void load() {
        Host.loadMod(false);
    }

    @BeforeEach
    void start() {
        host = new Host();
    }

    @AfterEach
    void stop() {
        host.server.stopServer();
        // mediumTierFromItsClassList changes this list, so it is restored after each test.
        Config.MUZZLE_MEDIUM_CLASSES.set(Config.MUZZLE_MEDIUM_CLASSES.getDefault());
    }

    /** Runs one sync round (four ticks at updateIntervalTicks 4) and returns the shots sent per vehicle. */
    private List<List<Shot>> round(Entity... vehicles) {
        host.tick(4);
        var received = host.player.connection.received();
        // The snapshot is taken as the first received packet. orElseThrow below fails the test if
        // a vehicle has no entry.
        GhostSnapshotPacket snapshot = (GhostSnapshotPacket) received.get(0);
        received.clear();
        return List.of(vehicles).stream().map(v -> snapshot.entries.stream()
                .filter(e -> e.entityId == v.getId()).findFirst().orElseThrow().shots).toList();
    }

    private static List<Integer> indices(List<Shot> shots) {
        return shots.stream().map(s -> s.index).toList();
    }

    @Test
    void shotNamesBarrelIndicesAndMuzzleTiers() {
        TankEntity tank = host.spawn(ModEntities.TANK, 300, 64, -20, EAST);
        HelicopterEntity heli = host.spawn(ModEntities.HELICOPTER, 600, 80, 30, EAST);
        tank.shoot("MainGun", null);
        tank.shoot("MachineGun", null);
        // Gun data that is not one of the vehicle's own instances gives no shot.
        GunData stranger = new GunData(new ShootPos(List.of(Vec3.ZERO), false),
                new ProjectileInfo("superbwarfare:cannon_shell", 1f), 1);
        NeoForge.EVENT_BUS.post(new ShootEvent.Post(new ShootParameters(tank, null, stranger, tank.position(),
                new Vec3(1, 0, 0))));
        // Ten wing shots are fired, but only eight are expected in the round, alternating between
        // barrels 0 and 1.
        for (int i = 0; i < 10; i++) heli.shoot("WingGun", null);

        List<List<Shot>> shots = round(tank, heli);
        List<Shot> tankShots = shots.get(0), wing = shots.get(1);
        assertEquals(List.of("MainGun", "MachineGun"), tankShots.stream().map(s -> s.weaponName).toList());
        Shot main = tankShots.get(0);
        // Cannon shells are in muzzleEffectBigClasses; the muzzle is stored relative to the vehicle.
        assertEquals(GhostSnapshotPacket.MUZZLE_BIG, main.muzzle);
        // Facing +x, the main gun's muzzle is expected at 4.5, 2.2, 0 from the tank, pointing
        // along 1, 0, 0, within 1e-4.
        assertArrayEquals(new float[] {4.5f, 2.2f, 0f, 1f, 0f, 0f},
                new float[] {main.px, main.py, main.pz, main.dx, main.dy, main.dz}, 1e-4f);
        assertEquals(GhostSnapshotPacket.MUZZLE_NONE, tankShots.get(1).muzzle);
        // Two wing barrels fire in turn; at most 8 shots a vehicle are queued per round.
        assertEquals(List.of(0, 1, 0, 1, 0, 1, 0, 1), indices(wing));
        // Wing gun shots compare their muzzle with the literal 0.
        assertTrue(wing.stream().allMatch(s -> s.weaponName.equals("WingGun") && s.muzzle == 0));

        // The rocket pod's barrel follows the rounds left (4, then 3).
        heli.shoot("RocketPod", null);
        heli.shoot("RocketPod", null);
        List<Shot> rockets = round(heli).get(0);
        // With 4 rounds left the first shot gets index 3, and with 3 left the second gets 2, so
        // each index is one less than the rounds left.
        assertEquals(List.of(3, 2), indices(rockets));
        // Rocket pod shots are also expected in the big muzzle tier.
        assertEquals(GhostSnapshotPacket.MUZZLE_BIG, rockets.get(0).muzzle);
    }

    @Test
    void mediumTierFromItsClassList() {
        // Putting the ProjectileEntity base class in the medium list moves the machine gun's shot
        // from MUZZLE_NONE, as seen in the first test, to MUZZLE_MEDIUM.
        Config.MUZZLE_MEDIUM_CLASSES.set(List.of(ProjectileEntity.class.getName()));
        TankEntity tank = host.spawn(ModEntities.TANK, 300, 64, -20, EAST);
        tank.shoot("MachineGun", null);
        assertEquals(GhostSnapshotPacket.MUZZLE_MEDIUM, round(tank).get(0).get(0).muzzle);
    }
}
