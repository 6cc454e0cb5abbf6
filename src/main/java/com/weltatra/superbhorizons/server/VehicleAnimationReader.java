package com.weltatra.superbhorizons.server;

import com.weltatra.superbhorizons.network.GhostAnimation;
import com.weltatra.superbhorizons.util.Reflect;

import net.minecraft.world.entity.Entity;

/**
 * Snapshots a vehicle entity's visual animation state through its getters, looked up by name.
 * Each getter is tried; missing ones fall back to 0 / false for that vehicle.
 */
public class VehicleAnimationReader {

    /**
     * Returns a fresh object on each call. Each getter is looked up by name and falls back to 0 or
     * false on its own, so a vehicle lacking some of them still yields a partial snapshot.
     */
    public static GhostAnimation read(Entity vehicle) {
        GhostAnimation animation = new GhostAnimation();
        animation.absoluteSpeed = Reflect.getFloat(vehicle, "getAbsoluteSpeed", 0f);
        animation.targetSpeed = Reflect.getFloat(vehicle, "getTargetSpeed", 0f);
        animation.power = Reflect.getFloat(vehicle, "getPower", 0f);
        animation.planeBreak = Reflect.getFloat(vehicle, "getPlaneBreak", 0f);
        animation.cannonRecoilForce = Reflect.getFloat(vehicle, "getCannonRecoilForce", 0f);
        animation.turretYaw = Reflect.getFloat(vehicle, "getTurretYRot", 0f);
        animation.turretPitch = Reflect.getFloat(vehicle, "getTurretXRot", 0f);
        animation.gunYaw = Reflect.getFloat(vehicle, "getGunYRot", 0f);
        animation.gunPitch = Reflect.getFloat(vehicle, "getGunXRot", 0f);
        animation.leftWheelRot = Reflect.getFloat(vehicle, "getLeftWheelRot", 0f);
        animation.rightWheelRot = Reflect.getFloat(vehicle, "getRightWheelRot", 0f);
        animation.leftTrack = Reflect.getFloat(vehicle, "getLeftTrack", 0f);
        animation.rightTrack = Reflect.getFloat(vehicle, "getRightTrack", 0f);
        animation.propellerRot = Reflect.getFloat(vehicle, "getPropellerRot", 0f);
        // The gear rotation is read from the synched getter, not a local one.
        animation.gearRot = Reflect.getFloat(vehicle, "getSynchedGearRot", 0f);
        animation.cannonRecoilTime = Reflect.getInt(vehicle, "getCannonRecoilTime", 0);
        // bits: 1 engine running, 2 gear up, 4 firing, 8 hover mode, 0x10 wreck
        int flags = 0;
        // "engineRunning" has no "get" or "is" prefix, so it is looked up under that exact name.
        if (Reflect.getBoolean(vehicle, "engineRunning", false)) flags |= 1;
        if (Reflect.getBoolean(vehicle, "getGearUp", false)) flags |= 2;
        if (Reflect.getBoolean(vehicle, "isFiring", false)) flags |= 4;
        if (Reflect.getBoolean(vehicle, "getHoverMode", false)) flags |= 8;
        if (Reflect.getBoolean(vehicle, "isWreck", false)) flags |= 0x10;
        // The bit layout must match what the receiving side decodes. Example: engine running and
        // firing gives 1 | 4 = 5.
        animation.flags = flags;
        return animation;
    }

    /** Roll is read separately from the rest of the animation state. */
    public static float readRoll(Entity vehicle) {
        // Falls back to 0 when the vehicle has no getRoll.
        return Reflect.getFloat(vehicle, "getRoll", 0f);
    }
}
