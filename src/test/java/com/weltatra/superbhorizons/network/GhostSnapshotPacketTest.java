/*
 * Sends a two-entry GhostSnapshotPacket through its STREAM_CODEC and checks that the fields come
 * back. One entry is a vehicle with animation, two shots and gun data; the other is a projectile
 * with velocity, owner and colour. Rotations, turret yaw and gear rotation are only expected
 * within 0.01. Ids, positions, leftTrack and recoil time must match exactly. No readable bytes
 * left after decode shows that encode and decode agree on length.
 */
package com.weltatra.superbhorizons.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weltatra.superbhorizons.network.GhostSnapshotPacket.Entry;
import com.weltatra.superbhorizons.network.GhostSnapshotPacket.Shot;

import io.netty.buffer.Unpooled;

import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.neoforged.neoforge.network.connection.ConnectionType;

import org.junit.jupiter.api.Test;

class GhostSnapshotPacketTest {

    @Test
    void vehicleAndProjectileEntriesSurviveTheCodec() {
        GhostAnimation anim = new GhostAnimation();
        anim.turretYaw = 30f;
        anim.gearRot = 0.5f;
        anim.leftTrack = 42.5f;
        anim.cannonRecoilTime = 3;
        // This flags value must read back with engineRunning, gearUp and wreck all true.
        anim.flags = 0b10011;
        // The ten-argument constructor gives the vehicle kind, checked later by isProjectile being
        // false.
        Entry vehicle = new Entry(5, 1, 300.25, 64, -20, -90f, 5f, 12f, anim, List.of(
                new Shot("MainGun", 0, GhostSnapshotPacket.MUZZLE_BIG, 4.5f, 2.2f, 0f, 1f, 0f, 0f),
                new Shot("MachineGun", 7)));
        vehicle.gunData = new byte[] {1, 2, 3};
        // The projectile form takes a kind, velocity 8, -0.5, 0, no animation or shots, and owner
        // 5.
        Entry projectile = new Entry(8, 3, GhostSnapshotPacket.KIND_PROJECTILE, 328.5, 66.2, -20, -90f, 0f, 0f,
                8f, -0.5f, 0f, null, null, 5);
        // Two channels lie outside 0..1 to exercise the clamping noted further down.
        projectile.color = new float[] {0.5f, 1.5f, -0.2f};

        // An empty registry access is enough here, as the encoded entries refer to entity types
        // only by numeric id.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY,
                ConnectionType.NEOFORGE);
        GhostSnapshotPacket.STREAM_CODEC.encode(buf, new GhostSnapshotPacket(List.of(vehicle, projectile)));
        List<Entry> out = GhostSnapshotPacket.STREAM_CODEC.decode(buf).entries;
        // Zero bytes left means decode consumed exactly what encode wrote.
        assertEquals(0, buf.readableBytes());
        assertEquals(2, out.size());

        Entry v = out.get(0);
        assertEquals(List.of(5, 1, 300.25, 64.0, -20.0), List.of(v.entityId, v.typeId, v.x, v.y, v.z));
        assertFalse(v.isProjectile());
        assertEquals(-90f, v.yRot, 0.01f);
        assertEquals(5f, v.xRot, 0.01f);
        assertEquals(12f, v.roll, 0.01f);
        assertEquals(30f, v.animation.turretYaw, 0.01f);
        assertEquals(0.5f, v.animation.gearRot, 0.01f);
        assertEquals(42.5f, v.animation.leftTrack);
        assertEquals(3, v.animation.cannonRecoilTime);
        assertTrue(v.animation.engineRunning() && v.animation.gearUp() && v.animation.wreck());
        Shot big = v.shots.get(0), plain = v.shots.get(1);
        assertEquals(List.of("MainGun", 0, GhostSnapshotPacket.MUZZLE_BIG), List.of(big.weaponName, big.index, big.muzzle));
        // The big muzzle shot's position and direction round-trip as floats.
        assertArrayEquals(new float[] {4.5f, 2.2f, 0f, 1f, 0f, 0f},
                new float[] {big.px, big.py, big.pz, big.dx, big.dy, big.dz});
        assertEquals(List.of("MachineGun", 7, GhostSnapshotPacket.MUZZLE_NONE),
                List.of(plain.weaponName, plain.index, plain.muzzle));
        assertArrayEquals(new byte[] {1, 2, 3}, v.gunData);

        Entry p = out.get(1);
        assertTrue(p.isProjectile());
        assertEquals(List.of(8, 3, 328.5, 5), List.of(p.entityId, p.typeId, p.x, p.ownerId));
        assertArrayEquals(new float[] {8f, -0.5f, 0f}, new float[] {p.vx, p.vy, p.vz});
        // Channels outside 0..1 are clamped; the others keep a byte's precision.
        assertArrayEquals(new float[] {0.5f, 1f, 0f}, p.color, 0.005f);
        // Projectile entries come back with no animation, an empty shot list rather than null, and
        // no gun data.
        assertNull(p.animation);
        assertTrue(p.shots.isEmpty());
        assertNull(p.gunData);
    }
}
