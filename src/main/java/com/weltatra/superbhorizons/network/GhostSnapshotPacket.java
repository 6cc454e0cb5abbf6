/*
 * Carries a list of ghost entries from server to client and defines their byte layout. Each entry
 * writes id, type, kind, position and three packed rotations. Projectile entries then add
 * velocity, owner and an optional color. Every entry ends with an optional GhostAnimation, up to
 * 32 shots and optional gun data. decode must read fields in the same order and under the same
 * conditions as encode, because the stream carries no field tags. Received packets are passed to
 * GhostVehicleStore on the game thread.
 */
package com.weltatra.superbhorizons.network;

import com.weltatra.superbhorizons.SuperbHorizons;
import com.weltatra.superbhorizons.client.GhostVehicleStore;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Snapshot of ghost states: client-bound only. */
public class GhostSnapshotPacket implements CustomPacketPayload {

    /**
     * NetworkHandler registers this id together with STREAM_CODEC and handle.
     */
    public static final CustomPacketPayload.Type<GhostSnapshotPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath(SuperbHorizons.MODID, "snapshot"));

    /**
     * ofMember takes the encoder as (packet, buffer) and the decoder as a function from buffer to
     * packet, matching the static methods below.
     */
    public static final StreamCodec<FriendlyByteBuf, GhostSnapshotPacket> STREAM_CODEC = StreamCodec.ofMember(
            GhostSnapshotPacket::encode, GhostSnapshotPacket::decode);

    // Entry kinds: projectiles additionally carry velocity, owner and color.
    public static final int KIND_VEHICLE = 0;
    /**
     * The kind travels as one byte. decode treats any value other than KIND_PROJECTILE as the
     * vehicle layout, with no velocity, owner or color.
     */
    public static final int KIND_PROJECTILE = 1;

    // Muzzle-flash tier of a shot. Only non-NONE shots carry origin + direction.
    public static final int MUZZLE_NONE = 0;
    public static final int MUZZLE_MEDIUM = 1;
    /**
     * Any nonzero muzzle value, not only these two, makes a shot carry six extra floats.
     */
    public static final int MUZZLE_BIG = 2;

    // Hard caps shared by the encoder and decoder.
    private static final int MAX_SHOTS = 32;
    private static final int MAX_NAME = 64;
    /**
     * The encoder sends gun data over this size as absent. The decoder's readByteArray uses the
     * same limit.
     */
    private static final int MAX_GUN_DATA = 32768;

    /**
     * One fired shot. When muzzle is MUZZLE_NONE, the position and direction fields are zero and
     * are not written.
     */
    public static final class Shot {

        public final String weaponName;
        public final int index;

        /** Muzzle-flash tier, one of the MUZZLE_* constants. */
        public final int muzzle;
        public final float px, py, pz;
        public final float dx, dy, dz;

        /**
         * Shorthand for a shot without a muzzle flash.
         */
        public Shot(String weaponName, int index) {
            this(weaponName, index, MUZZLE_NONE, 0, 0, 0, 0, 0, 0);
        }

        public Shot(String weaponName, int index, int muzzle,
                float px, float py, float pz, float dx, float dy, float dz) {
            this.weaponName = weaponName;
            this.index = index;
            this.muzzle = muzzle;
            this.px = px;
            this.py = py;
            this.pz = pz;
            this.dx = dx;
            this.dy = dy;
            this.dz = dz;
        }
    }

    /**
     * One ghost per entry. Position goes over the wire as doubles, while rotations are packed to
     * shorts and come back in steps of about 0.0055 degrees.
     */
    public static class Entry {
        public final int entityId;
        public final int typeId;
        public final int kind;
        public final double x, y, z;
        public final float yRot, xRot, roll;
        /** Projectiles only: the server's velocity. */
        public final float vx, vy, vz;
        public final GhostAnimation animation;
        public final List<Shot> shots;
        /** Projectiles only: the owner's entity id; -1 when none. */
        public final int ownerId;
        /** Optional serialized gun data; not sent when null or larger than
         *  {@link #MAX_GUN_DATA} bytes. */
        public byte[] gunData;
        /** Projectiles only on the wire: RGB color (0–1), or null. */
        public float[] color;

        /**
         * Vehicle shorthand: velocity is zero and the owner is -1.
         */
        public Entry(int entityId, int typeId, double x, double y, double z,
                float yRot, float xRot, float roll, GhostAnimation animation, List<Shot> shots) {
            this(entityId, typeId, KIND_VEHICLE, x, y, z, yRot, xRot, roll, 0, 0, 0,
                    animation, shots, -1);
        }

        public Entry(int entityId, int typeId, int kind, double x, double y, double z,
                float yRot, float xRot, float roll, float vx, float vy, float vz,
                GhostAnimation animation, List<Shot> shots, int ownerId) {
            this.entityId = entityId;
            this.typeId = typeId;
            this.kind = kind;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yRot = yRot;
            this.xRot = xRot;
            this.roll = roll;
            this.vx = vx;
            this.vy = vy;
            this.vz = vz;
            this.animation = animation;
            // Null shots become an empty immutable list, so encode can call size without a null
            // check.
            this.shots = shots != null ? shots : List.of();
            this.ownerId = ownerId;
        }

        public boolean isProjectile() {
            return kind == KIND_PROJECTILE;
        }
    }

    /**
     * Kept as given, not copied; encode writes the entries in list order.
     */
    public final List<Entry> entries;

    public GhostSnapshotPacket(List<Entry> entries) {
        this.entries = entries;
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void encode(GhostSnapshotPacket pkt, FriendlyByteBuf buf) {
        buf.writeVarInt(pkt.entries.size());
        for (Entry e : pkt.entries) {
            buf.writeVarInt(e.entityId);
            buf.writeVarInt(e.typeId);
            buf.writeByte(e.kind);
            buf.writeDouble(e.x);
            buf.writeDouble(e.y);
            buf.writeDouble(e.z);
            // Rotations use GhostAnimation's packing, which wraps each value to [-180, 180) first.
            buf.writeShort(GhostAnimation.packAngle(e.yRot));
            buf.writeShort(GhostAnimation.packAngle(e.xRot));
            buf.writeShort(GhostAnimation.packAngle(e.roll));
            if (e.isProjectile()) {
                buf.writeFloat(e.vx);
                buf.writeFloat(e.vy);
                buf.writeFloat(e.vz);
                buf.writeVarInt(e.ownerId + 1); // 0 = no owner on the wire
                // An array shorter than three is sent as no color; elements past the third are
                // ignored.
                boolean hasColor = e.color != null && e.color.length >= 3;
                buf.writeBoolean(hasColor);
                if (hasColor) {
                    buf.writeByte(colorByte(e.color[0]));
                    buf.writeByte(colorByte(e.color[1]));
                    buf.writeByte(colorByte(e.color[2]));
                }
            }
            buf.writeBoolean(e.animation != null);
            if (e.animation != null) {
                e.animation.encode(buf);
            }
            // At most 32 shots are written; any later shots in the list are dropped.
            int shotCount = Math.min(e.shots.size(), MAX_SHOTS);
            buf.writeVarInt(shotCount);
            for (int i = 0; i < shotCount; i++) {
                Shot s = e.shots.get(i);
                buf.writeUtf(s.weaponName, MAX_NAME);
                buf.writeVarInt(s.index);
                buf.writeByte(s.muzzle);
                if (s.muzzle != MUZZLE_NONE) {
                    buf.writeFloat(s.px);
                    buf.writeFloat(s.py);
                    buf.writeFloat(s.pz);
                    buf.writeFloat(s.dx);
                    buf.writeFloat(s.dy);
                    buf.writeFloat(s.dz);
                }
            }
            // Null or oversized gun data is sent as absent, so the client sees null.
            boolean hasGunData = e.gunData != null && e.gunData.length <= MAX_GUN_DATA;
            buf.writeBoolean(hasGunData);
            if (hasGunData) {
                buf.writeByteArray(e.gunData);
            }
        }
    }

    public static GhostSnapshotPacket decode(FriendlyByteBuf buf) {
        int size = buf.readVarInt();
        List<Entry> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            int id = buf.readVarInt();
            int typeId = buf.readVarInt();
            // readByte is signed, which makes no difference for kinds 0 and 1.
            int kind = buf.readByte();
            double x = buf.readDouble();
            double y = buf.readDouble();
            double z = buf.readDouble();
            float yRot = GhostAnimation.unpackAngle(buf.readShort());
            float xRot = GhostAnimation.unpackAngle(buf.readShort());
            float roll = GhostAnimation.unpackAngle(buf.readShort());
            float vx = 0, vy = 0, vz = 0;
            int ownerId = -1;
            float[] color = null;
            if (kind == KIND_PROJECTILE) {
                vx = buf.readFloat();
                vy = buf.readFloat();
                vz = buf.readFloat();
                // Undoes the +1 shift, so a wire value of 0 becomes -1.
                ownerId = buf.readVarInt() - 1;
                if (buf.readBoolean()) {
                    // The & 0xFF mask undoes sign extension. A channel written as 200 reads back
                    // as -56, masks back to 200, and becomes about 0.784.
                    color = new float[] {
                            (buf.readByte() & 0xFF) / 255f,
                            (buf.readByte() & 0xFF) / 255f,
                            (buf.readByte() & 0xFF) / 255f };
                }
            }
            GhostAnimation anim = buf.readBoolean() ? GhostAnimation.decode(buf) : null;
            int shotCount = Math.min(buf.readVarInt(), MAX_SHOTS);
            // A zero count shares the immutable List.of(); add is only reached when the count is
            // above zero.
            List<Shot> shots = shotCount == 0 ? List.of() : new ArrayList<>(shotCount);
            for (int j = 0; j < shotCount; j++) {
                String name = buf.readUtf(MAX_NAME);
                int index = buf.readVarInt();
                int muzzle = buf.readByte();
                if (muzzle != MUZZLE_NONE) {
                    shots.add(new Shot(name, index, muzzle,
                            buf.readFloat(), buf.readFloat(), buf.readFloat(),
                            buf.readFloat(), buf.readFloat(), buf.readFloat()));
                } else {
                    shots.add(new Shot(name, index));
                }
            }
            Entry entry = new Entry(id, typeId, kind, x, y, z, yRot, xRot, roll, vx, vy, vz,
                    anim, shots, ownerId);
            // color and gunData are not constructor parameters, so they are set after the entry is
            // built.
            entry.color = color;
            if (buf.readBoolean()) {
                entry.gunData = buf.readByteArray(MAX_GUN_DATA);
            }
            list.add(entry);
        }
        return new GhostSnapshotPacket(list);
    }

    // Converts a 0–1 color channel to a wire byte value, rounded and
    // clamped to [0,255].
    private static int colorByte(float v) {
        if (!(v > 0f)) return 0; // NaN / negative -> 0
        if (v >= 1f) return 255;
        // Example: 0.5 gives 127.5, which rounds to 128; any value at or above 1 has already
        // returned 255.
        return Math.round(v * 255f);
    }

    public static void handle(GhostSnapshotPacket pkt, IPayloadContext ctx) {
        // enqueueWork runs applySnapshot on the game's main thread rather than on the network
        // thread that decoded the packet.
        ctx.enqueueWork(() -> GhostVehicleStore.applySnapshot(pkt));
    }
}
