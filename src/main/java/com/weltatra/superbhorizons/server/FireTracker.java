package com.weltatra.superbhorizons.server;

import com.weltatra.superbhorizons.Config;
import com.weltatra.superbhorizons.SuperbHorizons;
import com.weltatra.superbhorizons.network.GhostSnapshotPacket;
import com.weltatra.superbhorizons.util.Reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Per-shot fire sync. Hooks SBW's {@code ShootEvent.Post} by its string class name, so SBW's
 * class is only looked up reflectively. Each shot is recorded as a
 * {@link GhostSnapshotPacket.Shot} (the weapon gun-data key and the barrel {@code fireIndex} it
 * fired), batched per vehicle until {@link #drain()} hands it out.
 */
public final class FireTracker {

    /**
     * Shots past this count in one drain window are dropped, not queued, so a fast-firing weapon
     * cannot grow the per-vehicle list without bound.
     */
    private static final int MAX_SHOTS_PER_VEHICLE = 8; // cap on queued shots per vehicle
    private FireTracker() {}

    /**
     * Keyed by entity id. Guarded by the FireTracker class lock, which the synchronized static
     * methods and the block in onShootPost share.
     */
    private static final Map<Integer, List<GhostSnapshotPacket.Shot>> PENDING = new HashMap<>();
    private static boolean registered = false;
    private static Field parametersField;
    private static Method getParameters;
    private static Field ammoSupplierField;
    private static Field shooterField;
    private static Field dataField;
    private static Object shootPosProp;
    /** SBW's {@code GunData.get(GunProp)}, resolved reflectively. */
    private static Method gunDataGet;

    /**
     * Idempotent: the flag is set before the lookup, so a failed lookup is not retried on later
     * calls and fire sync stays off.
     */
    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        try {
            @SuppressWarnings("unchecked")
            Class<Event> postClass = (Class<Event>) Class.forName(
                    "com.atsuishio.superbwarfare.api.event.ShootEvent$Post");
            Consumer<Event> listener = FireTracker::onShootPost;
            // Lowest priority with cancelled events received, so the shot is seen after other
            // listeners and even when one of them cancelled it.
            NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, postClass, listener);
            SuperbHorizons.LOGGER.info("[Superb Horizons] fire sync: listening to SBW ShootEvent.Post");
        } catch (Throwable e) {
            SuperbHorizons.LOGGER.info("[Superb Horizons] fire sync disabled (SBW ShootEvent not found): {}", e.toString());
        }
    }

    /** Returns and clears the pending shot list. */
    public static synchronized Map<Integer, List<GhostSnapshotPacket.Shot>> drain() {
        if (PENDING.isEmpty()) {
            return Map.of();
        }
        // Hands out a copy and empties the live map, so callers never share the lists that
        // listeners append to.
        Map<Integer, List<GhostSnapshotPacket.Shot>> out = new HashMap<>(PENDING);
        PENDING.clear();
        return out;
    }

    /** Drops the pending queue and the muzzle cache. */
    public static synchronized void clear() {
        PENDING.clear();
        MUZZLE_BY_PROJECTILE.clear();
    }

    private static void onShootPost(Event event) {
        try {
            if (!Config.SEND_FIRE_EVENTS.get()) {
                return;
            }
            Object params = parameters(event);
            if (params == null) {
                return;
            }
            // The vehicle: first try the ammoSupplier.
            Entity vehicle = asVehicle(readField(params, "ammoSupplier"));
            if (vehicle == null) {
                // Fallback: the vehicle the shooter is riding.
                Object shooter = readField(params, "shooter");
                if (shooter instanceof Entity e) {
                    vehicle = asVehicle(e.getVehicle());
                    if (vehicle == null) {
                        // Covers a shooter seated on a part that is itself riding the vehicle,
                        // where the direct mount is not a tracked vehicle.
                        vehicle = asVehicle(e.getRootVehicle());
                    }
                }
            }
            // Client-side events are ignored, so only the server queues shots.
            if (vehicle == null || vehicle.level().isClientSide()) {
                return;
            }

            Object gunData = readField(params, "data"); // the firing-shot instance gun data
            if (gunData == null) {
                return;
            }
            String weaponName = findWeaponName(vehicle, gunData);
            if (weaponName == null) {
                return; // not one of this vehicle's registered weapons
            }

            int index = fireIndex(gunData);
            GhostSnapshotPacket.Shot shot = new GhostSnapshotPacket.Shot(weaponName, index);
            // Muzzle override with position and direction only for classified (medium or big) guns;
            // 0 leaves the shot without an override.
            int muzzle = muzzleSize(vehicle, gunData);
            if (muzzle != GhostSnapshotPacket.MUZZLE_NONE) {
                Object pos = readField(params, "shootPosition");
                Object dir = readField(params, "shootDirection");
                // If either value is not a Vec3 the plain shot is kept, without position or
                // direction.
                if (pos instanceof Vec3 p && dir instanceof Vec3 d) {
                    // The position is stored relative to the vehicle origin. Example: muzzle at
                    // x=105.5 on a vehicle at x=100 gives 5.5.
                    shot = new GhostSnapshotPacket.Shot(weaponName, index, muzzle,
                            (float) (p.x - vehicle.getX()), (float) (p.y - vehicle.getY()),
                            (float) (p.z - vehicle.getZ()), (float) d.x, (float) d.y, (float) d.z);
                }
            }
            synchronized (FireTracker.class) {
                List<GhostSnapshotPacket.Shot> list = PENDING.computeIfAbsent(vehicle.getId(), k -> new ArrayList<>(2));
                if (list.size() < MAX_SHOTS_PER_VEHICLE) {
                    list.add(shot);
                }
            }
        } catch (Throwable ignored) {
            // never break SBW's firing path
        }
    }

    /** Per projectile-type-id muzzle size cache (0 = none, 1 = medium, 2 = big). */
    private static final Map<String, Integer> MUZZLE_BY_PROJECTILE = new HashMap<>();
    /** SBW's {@code GunProp.PROJECTILE} — loaded lazily + cached, like SHOOT_POS. */
    private static Object projectileProp;

    /**
     * Classify this shot's projectile as "big gun" / "medium gun" / none, using the entity-class
     * names in {@link Config#MUZZLE_BIG_CLASSES} / {@link Config#MUZZLE_MEDIUM_CLASSES}. Big wins if
     * both match. Resolved via the projectile type id + a transient entity + a superclass-walk match,
     * cached per type. Returns 2 (big), 1 (medium) or 0 (none).
     */
    @SuppressWarnings("unchecked")
    private static int muzzleSize(Entity vehicle, Object gunData) {
        try {
            if (gunDataGet == null) {
                // fireIndex resolves the shared gunDataGet lookup as a side effect; its returned
                // index is not used here.
                fireIndex(gunData); // resolves the GunProp reflection incl. get
            }
            if (gunDataGet == null) {
                return 0;
            }
            if (projectileProp == null) {
                // Reflective static field read, one-time
                projectileProp = Class.forName("com.atsuishio.superbwarfare.data.gun.GunProp")
                        .getField("PROJECTILE").get(null);
            }
            Object info = gunDataGet.invoke(gunData, projectileProp);
            Object id = Reflect.call(info, "getItemId");
            if (!(id instanceof String typeId)) {
                return 0;
            }
            // The cache is read and written outside the class lock; clear() is the only other
            // place that touches it under the lock.
            Integer cached = MUZZLE_BY_PROJECTILE.get(typeId);
            if (cached != null) {
                return cached;
            }
            int size = GhostSnapshotPacket.MUZZLE_NONE;
            var type = EntityType.byString(typeId).orElse(null);
            // A throwaway entity is created once per projectile type, only to inspect its class
            // hierarchy, and is never added to the level.
            Entity sample = type != null ? type.create(vehicle.level()) : null;
            if (sample != null) {
                if (matches(sample.getClass(), Config.MUZZLE_BIG_CLASSES.get())) {
                    size = GhostSnapshotPacket.MUZZLE_BIG;
                } else if (matches(sample.getClass(), Config.MUZZLE_MEDIUM_CLASSES.get())) {
                    size = GhostSnapshotPacket.MUZZLE_MEDIUM;
                }
            }
            // A miss is cached as 0 too, so an unknown or unclassified type is not re-instantiated
            // on every shot.
            MUZZLE_BY_PROJECTILE.put(typeId, size);
            return size;
        } catch (Throwable t) {
            return 0;
        }
    }

    /** True if any superclass of {@code clazz} (up to but excluding {@link Entity}) is named in the list. */
    private static boolean matches(Class<?> clazz, List<? extends String> names) {
        // The walk stops before Entity, so listing a base class shared by every entity never
        // matches.
        for (Class<?> c = clazz; c != null && c != Entity.class; c = c.getSuperclass()) {
            if (names.contains(c.getName())) {
                return true;
            }
        }
        return false;
    }

    private static Entity asVehicle(Object o) {
        if (o instanceof Entity e && VehicleTracker.isVehicle(e)) {
            return e;
        }
        return null;
    }

    private static Object parameters(Event event) throws Exception {
        // Lookup is attempted once while both are null; after a successful lookup the resolved
        // getter or field is reused for every later event class.
        if (getParameters == null && parametersField == null) {
            try {
                getParameters = event.getClass().getMethod("getParameters");
            } catch (NoSuchMethodException e) {
                // No getter: walk up the class chain for a ShootParameters field.
                for (Class<?> c = event.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                    for (Field f : c.getDeclaredFields()) {
                        // When several fields match, the last one found in the walk wins.
                        if (f.getType().getName().endsWith("ShootParameters")) {
                            f.setAccessible(true);
                            parametersField = f;
                        }
                    }
                }
            }
        }
        if (getParameters != null) {
            return getParameters.invoke(event);
        }
        if (parametersField != null) {
            return parametersField.get(event);
        }
        return null;
    }

    private static Object readField(Object owner, String name) {
        try {
            Field f = switch (name) {
                case "ammoSupplier" -> {
                    if (ammoSupplierField != null) yield ammoSupplierField;
                    // The field is cached from the first owner class seen, so later owners are
                    // assumed to be of the same class.
                    ammoSupplierField = owner.getClass().getField(name);
                    yield ammoSupplierField;
                }
                case "shooter" -> {
                    if (shooterField != null) yield shooterField;
                    shooterField = owner.getClass().getField(name);
                    yield shooterField;
                }
                case "data" -> {
                    if (dataField != null) yield dataField;
                    dataField = owner.getClass().getField(name);
                    yield dataField;
                }
                default -> owner.getClass().getField(name);
            };
            return f.get(owner);
        } catch (Throwable e) {
            // Falls back to a bean getter. Example: "shootPosition" becomes "getShootPosition".
            String getter = "get" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            return Reflect.call(owner, getter);
        }
    }

    /** Reverse-lookup the weapon key whose GunData instance is the one that fired. */
    private static String findWeaponName(Entity vehicle, Object gunData) {
        Object map = Reflect.call(vehicle, "getGunDataMap");
        if (map instanceof Map<?, ?> m) {
            for (Map.Entry<?, ?> e : m.entrySet()) {
                // Matches by identity, not equals, so only the exact instance that fired is found,
                // even if two weapons hold equal data.
                if (e.getValue() == gunData && e.getKey() instanceof String s) {
                    return s;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Barrel index of this shot, from {@code SHOOT_POS.positions.size} and
     * {@code SHOOT_POS.boundUpWithAmmoAmount} via the GunProp API —
     * {@code bound=false} → cyclic {@code fireIndex.get() % positions.size};
     * {@code bound=true}  → {@code ammo.get() - 1}, clamped to a valid position.
     */
    private static int fireIndex(Object gunData) {
        try {
            if (gunDataGet == null) {
                Class<?> propClass = Class.forName("com.atsuishio.superbwarfare.data.gun.GunProp");
                shootPosProp = propClass.getField("SHOOT_POS").get(null);
                for (Method m : gunData.getClass().getMethods()) {
                    // Picks the first one-argument get whose parameter type accepts a GunProp.
                    if (m.getName().equals("get") && m.getParameterCount() == 1
                            && m.getParameterTypes()[0].isAssignableFrom(propClass)) {
                        gunDataGet = m;
                        break;
                    }
                }
                // shootPosProp is already set here but gunDataGet stays null, so the whole lookup
                // runs again on the next call.
                if (gunDataGet == null) {
                    return 0;
                }
            }
            Object shootPos = gunDataGet.invoke(gunData, shootPosProp);
            Object positions = Reflect.call(shootPos, "getPositions");
            int size = positions instanceof List<?> l ? l.size() : 0;
            if (size <= 0) {
                return 0;
            }
            boolean boundUp = Reflect.getBoolean(shootPos, "getBoundUpWithAmmoAmount", false);
            if (boundUp) {
                // ammo index: the round in the budget, clamped to a valid muzzle
                int ammo = Reflect.getInt(Reflect.callOrField(gunData, "getAmmo", "ammo"), "get", 0);
                // Example: 3 positions and 5 rounds left gives min(4, 2) = 2; 0 rounds gives
                // max(0, -1) = 0.
                return Math.max(0, Math.min(ammo - 1, size - 1));
            }
            // cyclic: the next barrel to fire
            int fireIndex = Reflect.getInt(Reflect.callOrField(gunData, "getFireIndex", "fireIndex"), "get", 0);
            // floorMod keeps the result in range even for a negative counter. Example: -1 with 4
            // positions gives 3.
            return Math.floorMod(fireIndex, size);
        } catch (Throwable e) {
            return 0;
        }
    }
}
