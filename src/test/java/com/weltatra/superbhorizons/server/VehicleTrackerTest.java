/*
 * Covers the server's choice of what goes into each ghost snapshot. This includes which vehicles
 * are sent by distance band and cap, what animation they carry, when gun data is resent, and which
 * owned projectiles are included. round ticks exactly one sync round, fails on more than one
 * packet and returns null when none came. ids, entry and gunData read parts of a snapshot by
 * entity id. Each test gets a fresh host, and stop restores every config value the tests change
 * and empties the client store that the snapshots fill, so nothing carries into the next test.
 */
package com.weltatra.superbhorizons.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atsuishio.superbwarfare.entity.projectile.CannonShellEntity;
import com.atsuishio.superbwarfare.entity.projectile.ProjectileEntity;
import com.atsuishio.superbwarfare.entity.vehicle.HelicopterEntity;
import com.atsuishio.superbwarfare.entity.vehicle.TankEntity;
import com.atsuishio.superbwarfare.init.ModEntities;
import com.mojang.authlib.GameProfile;
import com.weltatra.superbhorizons.Config;
import com.weltatra.superbhorizons.client.GhostVehicleStore;
import com.weltatra.superbhorizons.network.GhostAnimation;
import com.weltatra.superbhorizons.network.GhostSnapshotPacket;
import com.weltatra.superbhorizons.network.GhostSnapshotPacket.Entry;

import example.Host;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class VehicleTrackerTest {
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
        GhostVehicleStore.clear();
        Config.MAX_VEHICLES.set(Config.MAX_VEHICLES.getDefault());
        Config.DEBUG_GHOST_BESIDE_REAL.set(false);
        Config.ANIMATION_MAX_DISTANCE.set(Config.ANIMATION_MAX_DISTANCE.getDefault());
        Config.GHOST_PROJECTILES.set(false);
        Config.MAX_PROJECTILES.set(Config.MAX_PROJECTILES.getDefault());
    }

    /**
     * Every tank stands at y 64 facing +x, so only x and z vary between them.
     */
    private TankEntity tank(double x, double z) {
        return host.spawn(ModEntities.TANK, x, 64, z, EAST);
    }

    /** Four ticks: exactly one sync round at updateIntervalTicks 4. Returns its snapshot, or null if none came. */
    private GhostSnapshotPacket round() {
        host.tick(4);
        var received = host.player.connection.received();
        assertTrue(received.size() <= 1, "one snapshot per round");
        // A null here means the server sent nothing that round, which is what the last check of
        // the distance test expects.
        GhostSnapshotPacket snapshot = received.isEmpty() ? null : (GhostSnapshotPacket) received.get(0);
        received.clear();
        return snapshot;
    }

    private static Set<Integer> ids(GhostSnapshotPacket snapshot) {
        // Comparing as a set ignores entry order.
        return Set.copyOf(snapshot.entries.stream().map(e -> e.entityId).toList());
    }

    private static Entry entry(GhostSnapshotPacket snapshot, Entity e) {
        // Unlike in FireTrackerTest, a missing entity gives null here instead of failing, so
        // absence can be asserted.
        return snapshot.entries.stream().filter(x -> x.entityId == e.getId()).findFirst().orElse(null);
    }

    private static boolean gunData(GhostSnapshotPacket snapshot, Entity e) {
        Entry entry = entry(snapshot, e);
        return entry != null && entry.gunData != null;
    }

    @Test
    void distanceBandNearestCapAndOneEmptySnapshot() {
        // Measured from the player at the origin, the tanks lie about 40, 120, 150 and 5000 blocks
        // away horizontally. Only 120 and 150 fall inside the band, and with a cap of 1 the
        // nearest, at 120, is kept.
        TankEntity close = tank(40, 5), near = tank(120, 0), mid = tank(150, 10);
        tank(5000, 0);
        assertEquals(Set.of(near.getId(), mid.getId()), ids(round()));
        Config.MAX_VEHICLES.set(1);
        assertEquals(Set.of(near.getId()), ids(round()));
        // debugGhostBesideReal lowers the band's lower bound to 0.
        Config.DEBUG_GHOST_BESIDE_REAL.set(true);
        // With the lower bound at 0, the 40-block tank becomes the nearest and takes the single
        // slot.
        assertEquals(Set.of(close.getId()), ids(round()));
        close.discard();
        near.discard();
        mid.discard();
        // Once all tracked tanks are gone, one snapshot with no entries is sent, then none at all.
        assertEquals(Set.of(), ids(round()));
        assertNull(round());
    }

    @Test
    void animationReadFromTheVehicleReachesTheGhost() {
        HelicopterEntity heli = host.spawn(ModEntities.HELICOPTER, 600, 80, 30, EAST);
        heli.setTurretYRot(30f);
        heli.setGunXRot(-5f);
        heli.setRoll(12f);
        // The engine start, start-over and gear flags set here are expected back as engineRunning
        // and gearUp on the client ghost.
        heli.setEngineStart(true);
        heli.setEngineStartOver(true);
        heli.setGearUp(true);
        // The gear travels 0.1 a tick, so it is fully up by the fourth round.
        for (int i = 0; i < 4; i++) round();
        GhostAnimation a = GhostVehicleStore.get(heli.getId()).animation;
        assertEquals(30f, a.turretYaw, 0.01f);
        assertEquals(-5f, a.gunPitch, 0.01f);
        assertEquals(1f, a.gearRot, 0.01f);
        assertTrue(a.engineRunning() && a.gearUp() && !a.firing());
        assertEquals(12f, GhostVehicleStore.get(heli.getId()).roll, 0.01f);
        // The helicopter is about 600 blocks away horizontally, beyond 500, so its entry keeps its
        // place but drops the animation.
        Config.ANIMATION_MAX_DISTANCE.set(500.0);
        assertNull(entry(round(), heli).animation);
    }

    @Test
    void gunDataFirstThenOnChangeAtMostEvery20TicksAndAgainAfterTheCap() {
        TankEntity tank = tank(120, 0), other = tank(150, 10);
        // The first round always carries gun data for a newly tracked vehicle.
        assertTrue(gunData(round(), tank));
        // Five rounds, or 20 ticks, with no change send no gun data.
        for (int i = 0; i < 5; i++) assertFalse(gunData(round(), tank), "unchanged");
        tank.shoot("MachineGun", null);
        assertTrue(gunData(round(), tank), "changed, last send 24 ticks ago");
        // A change right after a send is held through the rounds 4 to 16 ticks later and sent in
        // the round 20 ticks after the last send.
        tank.shoot("MachineGun", null);
        for (int i = 0; i < 4; i++) assertFalse(gunData(round(), tank), "changed within 20 ticks");
        assertTrue(gunData(round(), tank), "20 ticks after the last send");
        // A vehicle cut by the cap loses its record and gets a first send when it comes back.
        Config.MAX_VEHICLES.set(1);
        assertEquals(Set.of(tank.getId()), ids(round()));
        Config.MAX_VEHICLES.set(Config.MAX_VEHICLES.getDefault());
        GhostSnapshotPacket back = round();
        assertTrue(gunData(back, other));
        assertFalse(gunData(back, tank));
    }

    @Test
    void projectilesOfTrackedVehiclesMovingOutsideVanillaRange() {
        Config.GHOST_PROJECTILES.set(true);
        TankEntity tank = tank(300, -20);
        // The bullet is fired with a riding gunner as shooter, yet its entry is expected to name
        // the tank as owner.
        ServerPlayer gunner = new ServerPlayer(host.level, new GameProfile(UUID.randomUUID(), "Gunner"));
        gunner.startRiding(tank);
        Entity shell = tank.shoot("MainGun", null);
        ProjectileEntity bullet = (ProjectileEntity) tank.shoot("MachineGun", gunner);
        bullet.setRGB(new float[] {1f, 0.5f, 0f});
        // A shell that is owned but not moving is expected to be left out.
        CannonShellEntity still = host.spawn(ModEntities.CANNON_SHELL, 400, 64, 0, 0f);
        still.setOwner(tank);
        // Straight above the player: 136 blocks away, but inside the vanilla tracking range horizontally.
        CannonShellEntity overhead = host.spawn(ModEntities.CANNON_SHELL, 0, 200, 0, 0f);
        overhead.setOwner(tank);
        overhead.setDeltaMovement(0, 1, 0);

        GhostSnapshotPacket snapshot = round();
        Entry s = entry(snapshot, shell), b = entry(snapshot, bullet);
        assertTrue(s.isProjectile() && b.isProjectile());
        assertEquals(List.of(tank.getId(), tank.getId()), List.of(s.ownerId, b.ownerId));
        // The shell's x velocity of 8 per tick comes through; it has no colour, while the bullet's
        // green channel keeps 0.5 within a byte's precision.
        assertEquals(8f, s.vx, 1e-4f);
        assertNull(s.color);
        assertEquals(0.5f, b.color[1], 0.005f);
        assertNull(entry(snapshot, still));
        assertNull(entry(snapshot, overhead));
        // The shell is slower than the bullet, so it stays the nearer one.
        Config.MAX_PROJECTILES.set(1);
        snapshot = round();
        assertNotNull(entry(snapshot, shell));
        assertNull(entry(snapshot, bullet));
    }
}
