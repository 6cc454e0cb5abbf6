/*
 * Holds one ghost's animation values, writes them to a byte buffer in a fixed field order,
 * rebuilds them from it, and blends two states for playback between snapshots. encode and decode
 * must keep the same order, because nothing in the stream marks where one field ends. Angles and
 * the gear value pass through packAngle and unpackAngle and come back in steps of about 0.0055.
 * The two int fields are copied exactly and are never interpolated.
 */
package com.weltatra.superbhorizons.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;

/**
 * Compact animation state of one ghost, sent with each snapshot. Angles
 * (and the gear value) travel packed into shorts, everything else as
 * floats or var-ints.
 */
public class GhostAnimation {

    /**
     * Every field is zero, so all five flag getters return false.
     */
    public static final GhostAnimation EMPTY = new GhostAnimation();

    public float absoluteSpeed;
    public float targetSpeed;

    public float power;
    public float planeBreak;
    public float cannonRecoilForce;

    public float turretYaw;
    public float turretPitch;
    public float gunYaw;
    public float gunPitch;
    /** SBW gear rotation, 0–1. */
    public float gearRot;

    public float leftWheelRot;
    public float rightWheelRot;
    public float leftTrack;
    public float rightTrack;

    public float propellerRot;

    public int cannonRecoilTime;

    /**
     * Bit set read by the getters below; it is sent as a var-int.
     */
    public int flags;

    // bit 0 engineRunning, 1 gearUp, 2 firing, 3 hoverMode, 4 wreck

    public boolean engineRunning() { return (flags & 0b1) != 0; }

    public boolean gearUp() { return (flags & 0b10) != 0; }

    public boolean firing() { return (flags & 0b100) != 0; }

    public boolean hoverMode() { return (flags & 0b1000) != 0; }

    public boolean wreck() { return (flags & 0b10000) != 0; }

    /**
     * Writes five floats, five packed shorts, five floats, then two var-ints; decode must read
     * this exact sequence.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.writeFloat(absoluteSpeed);
        buf.writeFloat(targetSpeed);
        buf.writeFloat(power);
        buf.writeFloat(planeBreak);
        buf.writeFloat(cannonRecoilForce);
        buf.writeShort(packAngle(turretYaw));
        buf.writeShort(packAngle(turretPitch));
        buf.writeShort(packAngle(gunYaw));
        buf.writeShort(packAngle(gunPitch));
        buf.writeShort(packAngle(gearRot));
        buf.writeFloat(leftWheelRot);
        buf.writeFloat(rightWheelRot);
        buf.writeFloat(leftTrack);
        buf.writeFloat(rightTrack);
        buf.writeFloat(propellerRot);
        buf.writeVarInt(cannonRecoilTime);
        buf.writeVarInt(flags);
    }

    public static GhostAnimation decode(FriendlyByteBuf buf) {
        GhostAnimation a = new GhostAnimation();
        a.absoluteSpeed = buf.readFloat();
        a.targetSpeed = buf.readFloat();
        a.power = buf.readFloat();
        a.planeBreak = buf.readFloat();
        a.cannonRecoilForce = buf.readFloat();
        a.turretYaw = unpackAngle(buf.readShort());
        a.turretPitch = unpackAngle(buf.readShort());
        a.gunYaw = unpackAngle(buf.readShort());
        a.gunPitch = unpackAngle(buf.readShort());
        // gearRot comes back quantized: a sent 1.0 packs to 182 and unpacks to about 0.9998, so it
        // is not exactly 1.
        a.gearRot = unpackAngle(buf.readShort());
        a.leftWheelRot = buf.readFloat();
        a.rightWheelRot = buf.readFloat();
        a.leftTrack = buf.readFloat();
        a.rightTrack = buf.readFloat();
        a.propellerRot = buf.readFloat();
        a.cannonRecoilTime = buf.readVarInt();
        a.flags = buf.readVarInt();
        return a;
    }

    /**
     * Wraps to [-180, 180) first, then scales so that ±180 lands near ±32767 and always fits in a
     * short. Example: 90 gives about 16383.5, which rounds to 16384; 370 wraps to 10 and packs to
     * 182.
     */
    public static short packAngle(float degrees) {
        return (short) Math.round(Mth.wrapDegrees(degrees) * 182.0389F);
    }

    /**
     * Inverse of packAngle's scale; 16384 returns about 90.003, so a round trip is off by at most
     * half a step.
     */
    public static float unpackAngle(short packed) {
        return packed * 0.0054933317F;
    }

    /** Interpolates without track wrapping. */
    public static GhostAnimation lerp(GhostAnimation prev, GhostAnimation next, float t) {
        return lerp(prev, next, t, 0f);
    }

    /** {@code trackRange} is the loop length of the track values, which
     *  are interpolated the short way around it. 0 = plain lerp. Angles
     *  use wrap-aware rotLerp. */
    public static GhostAnimation lerp(GhostAnimation prev, GhostAnimation next, float t, float trackRange) {
        // A missing side returns the other state object itself, not a copy.
        if (prev == null) return next;
        if (next == null) return prev;
        GhostAnimation a = new GhostAnimation();
        a.absoluteSpeed = Mth.lerp(t, prev.absoluteSpeed, next.absoluteSpeed);
        a.targetSpeed = Mth.lerp(t, prev.targetSpeed, next.targetSpeed);
        a.power = Mth.lerp(t, prev.power, next.power);
        a.planeBreak = Mth.lerp(t, prev.planeBreak, next.planeBreak);
        a.cannonRecoilForce = Mth.lerp(t, prev.cannonRecoilForce, next.cannonRecoilForce);
        a.turretYaw = Mth.rotLerp(t, prev.turretYaw, next.turretYaw);
        a.turretPitch = Mth.rotLerp(t, prev.turretPitch, next.turretPitch);
        a.gunYaw = Mth.rotLerp(t, prev.gunYaw, next.gunYaw);
        a.gunPitch = Mth.rotLerp(t, prev.gunPitch, next.gunPitch);
        // gearRot stays within 0–1, far inside rotLerp's ±180 wrap, so this acts as a plain lerp.
        a.gearRot = Mth.rotLerp(t, prev.gearRot, next.gearRot);
        a.leftWheelRot = Mth.lerp(t, prev.leftWheelRot, next.leftWheelRot);
        a.rightWheelRot = Mth.lerp(t, prev.rightWheelRot, next.rightWheelRot);
        a.propellerRot = Mth.lerp(t, prev.propellerRot, next.propellerRot);
        a.leftTrack = lerpWrapped(t, prev.leftTrack, next.leftTrack, trackRange);
        a.rightTrack = lerpWrapped(t, prev.rightTrack, next.rightTrack, trackRange);
        // Recoil time and flags are not blended; they take the newer state's values for any t.
        a.cannonRecoilTime = next.cannonRecoilTime;
        a.flags = next.flags;
        return a;
    }

    /** Interpolate a wrapping value along the SHORT way across its loop. */
    private static float lerpWrapped(float t, float from, float to, float range) {
        // A range of zero or less turns wrapping off.
        if (range <= 0f) return Mth.lerp(t, from, to);
        float diff = to - from;
        float half = range * 0.5f;
        // Picks the shorter direction. Example with range 100, from 95 and to 5: diff -90 becomes
        // +10, so at t 0.5 the value is 100, which the modulo below maps to 0.
        if (diff > half) diff -= range;
        else if (diff < -half) diff += range;
        float v = from + diff * t;
        // Java's % keeps the sign of the dividend, so a negative result is shifted up, and the
        // result always lies in [0, range). Example: from 5 to 95 at t 1 gives diff -10 and v -5,
        // which is stored as 95.
        v %= range;
        if (v < 0) v += range;
        return v;
    }
}
