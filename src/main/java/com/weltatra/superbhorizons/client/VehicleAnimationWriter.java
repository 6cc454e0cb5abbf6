package com.weltatra.superbhorizons.client;

import com.weltatra.superbhorizons.network.GhostAnimation;
import com.weltatra.superbhorizons.util.Reflect;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;

/** Writes SBW's public animation setters on renderer-only vehicle dummies. */
public class VehicleAnimationWriter {

    /**
     * A dummy counts as a vehicle with animation state if it exposes any one of these
     * single-argument setters; entities without any of them are skipped.
     */
    public static boolean isSupported(Entity dummy) {
        return Reflect.has(dummy, "setTurretYRot", 1)
                || Reflect.has(dummy, "setPropellerRot", 1)
                || Reflect.has(dummy, "setLeftTrack", 1);
    }

    /** Writes roll and prevRoll with the same value so the dummy holds it. */
    public static void applyRoll(Entity dummy, float roll) {
        if (dummy == null) return;
        Reflect.set(dummy, "setRoll", roll);
        Reflect.set(dummy, "setPrevRoll", roll);
    }

    public static void apply(Entity dummy, GhostAnimation a) {
        if (dummy == null || a == null) return;

        // Roll is not written here; see applyRoll.
        Reflect.set(dummy, "setAbsoluteSpeed", a.absoluteSpeed);
        // The lerp target gets the same speed as the current value so the dummy does not ease
        // toward it over later frames.
        Reflect.set(dummy, "setAbsoluteSpeedLerp", a.absoluteSpeed);
        Reflect.set(dummy, "setTargetSpeed", a.targetSpeed);

        Reflect.set(dummy, "setPower", a.power);
        Reflect.set(dummy, "setPlaneBreak", a.planeBreak);

        // Current and previous values are set alike so the dummy does not
        // interpolate between stale and new rotations.
        Reflect.set(dummy, "setTurretYRot", a.turretYaw);
        Reflect.set(dummy, "setTurretXRot", a.turretPitch);
        Reflect.set(dummy, "setTurretYRotO", a.turretYaw);
        Reflect.set(dummy, "setTurretXRotO", a.turretPitch);

        Reflect.set(dummy, "setGunYRot", a.gunYaw);
        Reflect.set(dummy, "setGunXRot", a.gunPitch);
        Reflect.set(dummy, "setGunYRotO", a.gunYaw);
        Reflect.set(dummy, "setGunXRotO", a.gunPitch);

        Reflect.set(dummy, "setLeftWheelRot", a.leftWheelRot);
        Reflect.set(dummy, "setRightWheelRot", a.rightWheelRot);
        Reflect.set(dummy, "setLeftWheelRotO", a.leftWheelRot);
        Reflect.set(dummy, "setRightWheelRotO", a.rightWheelRot);
        Reflect.set(dummy, "setLeftTrack", a.leftTrack);
        Reflect.set(dummy, "setRightTrack", a.rightTrack);
        Reflect.set(dummy, "setLeftTrackO", a.leftTrack);
        Reflect.set(dummy, "setRightTrackO", a.rightTrack);

        Reflect.set(dummy, "setPropellerRot", a.propellerRot);
        Reflect.set(dummy, "setPropellerRotO", a.propellerRot);
        Reflect.set(dummy, "setSynchedPropellerRot", a.propellerRot);

        // Gear: values near the endpoints snap to them.
        float gear = gearAmount(a);
        Reflect.set(dummy, "setGearRot", gear);
        Reflect.set(dummy, "setSynchedGearRot", gear);

        Reflect.set(dummy, "setCannonRecoilTime", a.cannonRecoilTime);
        Reflect.set(dummy, "setCannonRecoilForce", a.cannonRecoilForce);

        Reflect.set(dummy, "setGearUp", a.gearUp());
        Reflect.set(dummy, "setHoverMode", a.hoverMode());
        Reflect.set(dummy, "setWreck", a.wreck());
        // Both engine setters get the same flag so the dummy shows the engine as running at once
        // instead of playing a start-up phase.
        Reflect.set(dummy, "setEngineStart", a.engineRunning());
        Reflect.set(dummy, "setEngineStartOver", a.engineRunning());
    }

    private static float gearAmount(GhostAnimation a) {
        float g = a.gearRot;
        if (g > 0.99f) return 1;
        if (g < 0.01f) return 0;
        return g;
    }

    // ===== Gear playback =====
    // The client drives the gear animations itself on the dummy, one-shot
    // with PLAY_ONCE_HOLD, on edges of the synced gear state.

    // Animation names differ per model class. We probe by scanning the
    // context's animation map for keys ending with the gear suffixes and
    // cache the result per class.
    private static final Map<Class<?>, String[]> GEAR_ANIMATIONS =
            new ConcurrentHashMap<>();
    /**
     * Sentinel for classes without both gear animations; compared by identity, so it must stay
     * this one shared instance.
     */
    private static final String[] NO_GEAR = new String[0];

    private static Method playMethod;
    private static Method stopMethod;
    private static Object playOnceHold;
    /**
     * Set before the lookup is tried, so a failed lookup is never repeated and gear playback stays
     * off for the rest of the session.
     */
    private static boolean gearLookedUp;

    /** Plays the gear-up or gear-down animation when the synced gear state
     *  changes direction, using the ghost's remembered last state. */
    public static void syncGear(Entity dummy, GhostVehicle ghost, GhostAnimation a) {
        if (dummy == null || ghost == null || a == null) return;
        try {
            Object instance = Reflect.call(dummy, "getAnimationInstance");
            if (instance == null) return;
            Object context = Reflect.call(instance, "getContext");
            if (context == null) return;
            // The cache is filled only once a non-empty animation map is found, so an empty map is
            // probed again on the next call.
            String[] names = GEAR_ANIMATIONS.get(dummy.getClass());
            if (names == null) {
                Object map = Reflect.call(context, "getAnimations");
                if (!(map instanceof Map<?, ?> animations) || animations.isEmpty()) return;
                String up = null, down = null;
                for (Object key : animations.keySet()) {
                    String k = String.valueOf(key);
                    // If several keys share a suffix, the last one seen in map order wins.
                    if (k.endsWith("gear_up")) up = k;
                    else if (k.endsWith("gear_down")) down = k;
                }
                names = (up != null && down != null) ? new String[]{up, down} : NO_GEAR;
                GEAR_ANIMATIONS.put(dummy.getClass(), names);
            }
            if (names == NO_GEAR) return;
            if (!lookupGearMethods(context)) return;

            float rot = gearAmount(a);
            // "up" while raising or fully raised, "down" while lowering or
            // fully lowered.
            boolean gearUpCmd = a.gearUp();
            // Mid-travel, the commanded direction decides; at the endpoints, the position alone
            // decides, whatever the flag says.
            boolean up = (gearUpCmd && rot > 0 && rot < 1) || rot == 1;
            boolean down = (!gearUpCmd && rot > 0 && rot < 1) || rot == 0;
            // Only play on a change relative to the last seen state.
            if (up && !ghost.wasGearUp) {
                // The opposite animation is stopped first so the two one-shot animations never
                // play over each other.
                stopMethod.invoke(context, names[1], 0);
                playMethod.invoke(context, names[0], playOnceHold, 0);
            } else if (down && ghost.wasGearUp) {
                stopMethod.invoke(context, names[0], 0);
                playMethod.invoke(context, names[1], playOnceHold, 0);
            }
            // Stored even when neither branch played, so a ghost first seen raised plays gear-up
            // once and after that only real changes trigger playback.
            ghost.wasGearUp = up;
        } catch (Throwable ignored) {
            // a change in SBW's method shapes must degrade to a static
            // gear, not crash the client
        }
    }

    private static boolean lookupGearMethods(Object context) {
        // Later calls reuse the first result, even if it came from a different context class.
        if (gearLookedUp) return playMethod != null && stopMethod != null && playOnceHold != null;
        gearLookedUp = true;
        try {
            Class<?> typeClass = Class.forName(
                    "com.atsuishio.superbwarfare.client.animation.AnimationPlayType");
            for (Object c : typeClass.getEnumConstants()) {
                if (((Enum<?>) c).name().equals("PLAY_ONCE_HOLD")) playOnceHold = c;
            }
            playMethod = context.getClass().getMethod(
                    "playAnimation", String.class, typeClass, int.class);
            stopMethod = context.getClass().getMethod(
                    "stopAnimation", String.class, int.class);
        } catch (Throwable t) {
            playMethod = null;
            stopMethod = null;
        }
        return playMethod != null && stopMethod != null && playOnceHold != null;
    }

    /**
     * Prepares a projectile dummy: raises its tick count to at least 100,
     * sets its synced tick to 100 and applies the server velocity.
     */
    public static void prepareProjectile(Entity dummy, float vx, float vy, float vz) {
        if (dummy == null) return;
        // Only raised, never lowered, so a dummy that has already ticked past 100 keeps its own
        // count.
        if (dummy.tickCount < 100) dummy.tickCount = 100;
        Reflect.set(dummy, "setSyncedTick", 100);
        dummy.setDeltaMovement(vx, vy, vz);
    }
}
