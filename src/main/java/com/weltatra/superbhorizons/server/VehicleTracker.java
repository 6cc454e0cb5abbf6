/*
 * Keeps per-level pools of vehicle and projectile entities on the server, sorted by class-name
 * prefixes from the config, and sends each player a ghost snapshot at a fixed tick interval. Join
 * and leave events fill and prune the pools. Each snapshot round drains the fired shots once and
 * prunes removed entities. It then picks the moving projectiles that have an owner vehicle, and
 * builds one packet per player. That packet holds vehicles inside a distance ring, capped to the
 * nearest ones, and those projectiles when they are beyond vanilla tracking range. All state is
 * static and shared across the event handlers; logout, dimension change and server stop clear the
 * per-player or global parts.
 */
package com.weltatra.superbhorizons.server;

import com.weltatra.superbhorizons.Config;
import com.weltatra.superbhorizons.SuperbHorizons;
import com.weltatra.superbhorizons.network.GhostAnimation;
import com.weltatra.superbhorizons.network.GhostSnapshotPacket;
import com.weltatra.superbhorizons.network.NetworkHandler;
import com.weltatra.superbhorizons.util.GunDataSync;
import com.weltatra.superbhorizons.util.Reflect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

@EventBusSubscriber(modid = SuperbHorizons.MODID)
public class VehicleTracker {

    /**
     * Level maps to that level's tracked vehicles; the inner sets are built on ConcurrentHashMap
     * in onJoin, so removeDead can remove through their iterators while the tick walks them.
     */
    private static final Map<Level, Set<Entity>> VEHICLES = new HashMap<>();
    private static final Map<Level, Set<Entity>> PROJECTILES = new HashMap<>();
    /**
     * Counts server ticks since the last snapshot round; with UPDATE_INTERVAL 5, a round runs on
     * every fifth tick, and with 1 or less it runs on every tick.
     */
    private static int tickCounter = 0;
    /**
     * Wall-clock milliseconds of the last debug line per player, used to log at most once every
     * 3000 ms.
     */
    private static final Map<UUID, Long> DEBUG_LAST_LOG = new HashMap<>();

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only server-side levels feed the pools, so the client's own copies of these entities are
        // never tracked.
        if (event.getLevel().isClientSide()) return;
        Entity entity = event.getEntity();
        Map<Level, Set<Entity>> target;
        // The checks run in order, so a class matching both the vehicle and the projectile
        // prefixes lands only in VEHICLES.
        if (isVehicle(entity)) {
            target = VEHICLES;
        } else if (isProjectile(entity)) {
            target = PROJECTILES;
        } else if (isVehicleBullet(entity)) {
            // Пули транспорта: пропускаем те, у которых есть владелец,
            // но он не связан с отслеживаемым транспортом.
            if (entity instanceof Projectile p && p.getOwner() != null
                    && ownerVehicleId(entity) < 0) {
                return;
            }
            target = PROJECTILES;
        } else {
            return;
        }
        // The set for a level is made on first use; a repeated join of the same entity leaves the
        // set unchanged.
        target.computeIfAbsent(event.getLevel(),
                l -> Collections.newSetFromMap(new ConcurrentHashMap<>())).add(entity);
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        // The entity is removed from both pools and from LAST_TICK without checking which pool it
        // joined, since removal of an absent element does nothing.
        Set<Entity> set = VEHICLES.get(event.getLevel());
        if (set != null) set.remove(event.getEntity());
        Set<Entity> projectiles = PROJECTILES.get(event.getLevel());
        if (projectiles != null) projectiles.remove(event.getEntity());
        LAST_TICK.remove(event.getEntity());
    }

    // Результат проверки префиксов кэшируется по классу сущности.
    private static final Map<Class<?>, Boolean> VEHICLE_CLASS_CACHE = new ConcurrentHashMap<>();

    public static boolean isVehicle(Entity entity) {
        // The prefix list is read only the first time a class is seen; later config edits reach
        // classes already cached only after the caches are cleared in onServerStopped.
        return VEHICLE_CLASS_CACHE.computeIfAbsent(entity.getClass(),
                c -> matchesPrefix(c, Config.VEHICLE_CLASS_PREFIXES.get()));
    }

    private static final Map<Class<?>, Boolean> PROJECTILE_CLASS_CACHE = new ConcurrentHashMap<>();

    public static boolean isProjectile(Entity entity) {
        // The toggle is checked before the cache, so turning projectiles off never stores a false
        // result for a class.
        if (!Config.GHOST_PROJECTILES.get()) return false;
        return PROJECTILE_CLASS_CACHE.computeIfAbsent(entity.getClass(),
                c -> matchesPrefix(c, Config.PROJECTILE_CLASS_PREFIXES.get()));
    }

    private static final Map<Class<?>, Boolean> BULLET_CLASS_CACHE = new ConcurrentHashMap<>();

    public static boolean isVehicleBullet(Entity entity) {
        if (!Config.GHOST_PROJECTILES.get()) return false;
        return BULLET_CLASS_CACHE.computeIfAbsent(entity.getClass(),
                c -> matchesPrefix(c, Config.VEHICLE_BULLET_CLASS_PREFIXES.get()));
    }

    /**
     * The walk stops before Entity itself, so Entity and its supertypes are never matched; a
     * subclass in any package still counts when some ancestor between it and Entity has a matching
     * name.
     */
    private static boolean matchesPrefix(Class<?> clazz, List<? extends String> prefixes) {
        // Идём по суперклассам до Entity: совпадение префикса у любого
        // предка засчитывается.
        for (Class<?> c = clazz; c != null && c != Entity.class; c = c.getSuperclass()) {
            String className = c.getName();
            for (String prefix : prefixes) {
                if (className.startsWith(prefix)) return true;
            }
        }
        return false;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        tickCounter++;
        // A round runs only once the counter reaches the interval, and then the counter restarts
        // from zero.
        if (tickCounter < Config.UPDATE_INTERVAL.get()) return;
        tickCounter = 0;

        double maxDist = Config.MAX_DISTANCE.get();
        // With debugGhostBesideReal on, nearby vehicles get ghosts too.
        double minDist = Config.DEBUG_GHOST_BESIDE_REAL.get() ? 0.0 : Config.MIN_DISTANCE.get();
        // Limits are squared once here so every distance test below compares squared values
        // without a square root.
        double maxDistSqr = maxDist * maxDist;
        double minDistSqr = minDist * minDist;
        int maxCount = Config.MAX_VEHICLES.get();
        boolean sendAnimation = Config.SEND_ANIMATION.get();
        double animDist = Config.ANIMATION_MAX_DISTANCE.get();
        double animDistSqr = animDist * animDist;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        // Выстрелы забираем один раз за цикл, а не для каждого игрока.
        Map<Integer, List<GhostSnapshotPacket.Shot>> shots = FireTracker.drain();

        // Gun-данные игроку шлём только при изменении хэша байт
        // относительно прошлой отправки этому же игроку.
        boolean sendGunData = Config.SEND_AMMO.get();
        // Gun data is serialized at most once per vehicle id for the whole round, shared by all
        // players and levels.
        Map<Integer, byte[]> gunDataThisRound = new HashMap<>();
        // Server tick count, the clock for the 20-tick resend limit on gun data.
        long now = server.getTickCount();

        int maxProjectiles = Config.MAX_PROJECTILES.get();
        // Дальность обзора сервера в блоках.
        double viewDistanceBlocks = server.getPlayerList().getViewDistance() * 16.0;

        for (ServerLevel serverLevel : server.getAllLevels()) {
            Set<Entity> vehicles = VEHICLES.getOrDefault(serverLevel, Collections.emptySet());
            Set<Entity> projectiles = PROJECTILES.getOrDefault(serverLevel, Collections.emptySet());

            // Убираем удалённые сущности из обоих пулов.
            removeDead(vehicles);
            removeDead(projectiles);

            // Each element is a pair {projectile, owner vehicle}, found once per level and reused
            // for every player in it.
            List<Entity[]> activeProjectiles = new ArrayList<>();
            if (maxProjectiles > 0) {
                for (Entity p : projectiles) {
                    // put returns the previous sample and stores the current one, so each
                    // projectile's sample is refreshed even when it is skipped below.
                    double[] last = LAST_TICK.put(p,
                            new double[]{p.tickCount, p.getX(), p.getY(), p.getZ()});
                    // Пропускаем снаряды, которые с прошлой проверки не
                    // тикнули или не сдвинулись.
                    if (last != null) {
                        boolean sameTick = last[0] == p.tickCount;
                        double mx = p.getX() - last[1];
                        double my = p.getY() - last[2];
                        double mz = p.getZ() - last[3];
                        // 0.0001 is a squared distance, so anything under 0.01 blocks of travel
                        // since the last round counts as not moved.
                        boolean samePlace = mx * mx + my * my + mz * mz < 0.0001;
                        if (sameTick || samePlace) {
                            continue;
                        }
                    }
                    // Пропускаем почти неподвижные снаряды и снаряды без
                    // транспорта-владельца.
                    if (p.getDeltaMovement().lengthSqr() < 0.0025) continue;
                    Entity owner = ownerVehicle(p);
                    if (owner == null) continue;
                    activeProjectiles.add(new Entity[]{p, owner});
                }
            }

            for (ServerPlayer player : serverLevel.players()) {
                List<GhostSnapshotPacket.Entry> entries = new ArrayList<>();
                int dbgTooClose = 0, dbgTooFar = 0, dbgBadType = 0;
                // sentBefore holds last round's {hash, tick} per vehicle for this player; sentNow
                // replaces it wholesale at the end, so vehicles absent this round lose their
                // record.
                Map<Integer, long[]> sentBefore = GUN_DATA_SENT.getOrDefault(
                        player.getUUID(), Map.of());
                Map<Integer, long[]> sentNow = new HashMap<>();
                for (Entity v : vehicles) {
                    double dSqr = v.distanceToSqr(player.getX(), player.getY(), player.getZ());
                    if (dSqr < minDistSqr) {
                        dbgTooClose++;
                        continue;
                    }
                    if (dSqr > maxDistSqr) {
                        dbgTooFar++;
                        continue;
                    }
                    // Тип без id в реестре не отправляем.
                    int typeId = BuiltInRegistries.ENTITY_TYPE.getId(v.getType());
                    if (typeId < 0) {
                        dbgBadType++;
                        continue;
                    }
                    GhostAnimation animation = null;
                    // Анимацию читаем только в радиусе ANIMATION_MAX_DISTANCE.
                    if (sendAnimation && dSqr <= animDistSqr) {
                        // The roll is read for every entry, but the animation only inside the
                        // animation radius; a null animation also means no gun data, as tested
                        // below.
                        animation = VehicleAnimationReader.read(v);
                    }
                    GhostSnapshotPacket.Entry entry = new GhostSnapshotPacket.Entry(
                            v.getId(), typeId,
                            v.getX(), v.getY(), v.getZ(),
                            v.getYRot(), v.getXRot(),
                            VehicleAnimationReader.readRoll(v),
                            animation,
                            shots.get(v.getId()));
                    if (sendGunData && animation != null) {
                        // Сериализуем один раз за цикл на машину; игроку шлём
                        // при первой отправке или при смене хэша, но не чаще
                        // раза в 20 тиков.
                        byte[] data = gunDataThisRound.computeIfAbsent(v.getId(), id -> {
                            byte[] d = GunDataSync.write(v);
                            return d != null ? d : new byte[0];
                        });
                        // An empty array marks a vehicle whose serialization returned null: no gun
                        // data is attached and no record is kept for it.
                        if (data.length > 0) {
                            long hash = Arrays.hashCode(data);
                            long[] last = sentBefore.get(v.getId());
                            boolean first = last == null;
                            boolean changed = !first && last[0] != hash;
                            // The first sight sends at once; a changed hash is held back until 20
                            // ticks have passed since the last send. Example: sent at tick 100 and
                            // changed at tick 110, it is held and the old {hash, 100} record is
                            // kept, so at tick 120 the hash still differs and it is sent.
                            if (first || (changed && now - last[1] >= 20)) {
                                entry.gunData = data;
                                sentNow.put(v.getId(), new long[]{hash, now});
                            } else {
                                sentNow.put(v.getId(), last);
                            }
                        }
                    }
                    entries.add(entry);
                }
                int dbgBeforeCap = entries.size();
                // Оставляем maxCount ближайших к игроку.
                if (entries.size() > maxCount) {
                    // The sort uses the entry's own position against the player; List.sort is
                    // stable, so equally distant vehicles keep their set order.
                    entries.sort(Comparator.comparingDouble(
                            (GhostSnapshotPacket.Entry e) -> distSqr(e, player)));
                    entries = new ArrayList<>(entries.subList(0, maxCount));
                    // Состояние отправки gun-данных для отрезанных машин забываем.
                    Set<Integer> kept = new HashSet<>();
                    for (GhostSnapshotPacket.Entry e : entries) kept.add(e.entityId);
                    sentNow.keySet().retainAll(kept);
                }
                // Stored even when gun data is disabled, in which case it is an empty map.
                GUN_DATA_SENT.put(player.getUUID(), sentNow);

                if (Config.DEBUG_LOG.get()) {
                    long nowMs = System.currentTimeMillis();
                    Long lastMs = DEBUG_LAST_LOG.get(player.getUUID());
                    if (lastMs == null || nowMs - lastMs >= 3000) {
                        DEBUG_LAST_LOG.put(player.getUUID(), nowMs);
                        StringBuilder list = new StringBuilder();
                        int shown = 0;
                        for (Entity v : vehicles) {
                            // The debug list names at most 8 vehicles and then appends an
                            // ellipsis.
                            if (shown++ >= 8) {
                                list.append(" ...");
                                break;
                            }
                            list.append(String.format(Locale.ROOT, " #%d(%.1fm)",
                                    v.getId(), Math.sqrt(v.distanceToSqr(
                                            player.getX(), player.getY(), player.getZ()))));
                        }
                        SuperbHorizons.LOGGER.info("[SH-DEBUG] server player={} dim={} "
                                        + "vehiclesInLevel={} sent={} tooClose(<{}m)={} tooFar(>{}m)={} badType={} "
                                        + "cappedFrom={} |{}",
                                player.getGameProfile().getName(), serverLevel.dimension().location(),
                                vehicles.size(), entries.size(),
                                minDist, dbgTooClose,
                                maxDist, dbgTooFar,
                                dbgBadType, dbgBeforeCap, list);
                    }
                }

                if (!activeProjectiles.isEmpty()) {
                    List<GhostSnapshotPacket.Entry> flying = new ArrayList<>();
                    for (Entity[] pair : activeProjectiles) {
                        Entity p = pair[0];
                        int owner = pair[1].getId();
                        // Тот же диапазон дистанций, что и для транспорта.
                        double dSqr = p.distanceToSqr(player.getX(), player.getY(), player.getZ());
                        // An entry on the ring edge is kept, since the limits exclude only values
                        // strictly below the minimum or above the maximum.
                        if (dSqr < minDistSqr || dSqr > maxDistSqr) continue;
                        // Внутри зоны ванильного трекинга клиент видит снаряд
                        // сам — ghost-копия не нужна.
                        double range = Math.min(
                                p.getType().clientTrackingRange() * 16, viewDistanceBlocks);
                        double hx = p.getX() - player.getX();
                        double hz = p.getZ() - player.getZ();
                        if (hx * hx + hz * hz <= range * range) continue;
                        int typeId = BuiltInRegistries.ENTITY_TYPE.getId(p.getType());
                        if (typeId < 0) continue;
                        Vec3 motion = p.getDeltaMovement();
                        // Цвет читаем только у пуль транспорта.
                        boolean bullet = !isProjectile(p) && isVehicleBullet(p);
                        // Projectile entries carry a roll of 0, their velocity as floats, no
                        // animation or shots, and the owner vehicle's id.
                        GhostSnapshotPacket.Entry pe = new GhostSnapshotPacket.Entry(
                                p.getId(), typeId, GhostSnapshotPacket.KIND_PROJECTILE,
                                p.getX(), p.getY(), p.getZ(),
                                p.getYRot(), p.getXRot(), 0f,
                                (float) motion.x, (float) motion.y, (float) motion.z,
                                null, null, owner);
                        if (bullet) {
                            pe.color = readColor(p);
                        }
                        flying.add(pe);
                    }
                    if (flying.size() > maxProjectiles) {
                        flying.sort(Comparator.comparingDouble(
                                (GhostSnapshotPacket.Entry e) -> distSqr(e, player)));
                        // Only the nearest maxProjectiles remain; the sublist is copied into
                        // entries right after.
                        flying = flying.subList(0, maxProjectiles);
                    }
                    entries.addAll(flying);
                }
                if (entries.isEmpty()) {
                    // Пустой пакет шлём один раз, чтобы клиент убрал прежние ghost'ы.
                    if (PLAYERS_WITH_GHOSTS.remove(player.getUUID())) {
                        NetworkHandler.sendTo(player, new GhostSnapshotPacket(entries));
                    }
                } else {
                    PLAYERS_WITH_GHOSTS.add(player.getUUID());
                    NetworkHandler.sendTo(player, new GhostSnapshotPacket(entries));
                }
            }
        }
    }

    // playerUUID -> entityId -> {hash отправленных gun-данных, момент}
    private static final Map<UUID, Map<Integer, long[]>> GUN_DATA_SENT = new HashMap<>();

    /**
     * Returns -1 when no owner vehicle is found; onJoin tests this with less than zero.
     */
    private static int ownerVehicleId(Entity projectile) {
        Entity v = ownerVehicle(projectile);
        return v != null ? v.getId() : -1;
    }

    // Транспорт владельца: сам владелец, его транспорт или корневой транспорт.
    private static Entity ownerVehicle(Entity projectile) {
        if (projectile instanceof Projectile p) {
            Entity owner = p.getOwner();
            if (owner == null) return null;
            if (isVehicle(owner)) {
                return owner;
            }
            Entity ridden = owner.getVehicle();
            if (ridden != null && isVehicle(ridden)) {
                return ridden;
            }
            // ...или корневой транспорт цепочки посадки
            Entity root = owner.getRootVehicle();
            // getRootVehicle returns the entity itself when it rides nothing, so the inequality
            // skips an owner that is not mounted.
            if (root != owner && isVehicle(root)) return root;
        }
        return null;
    }

    /**
     * Projectile maps to {tickCount, x, y, z} as sampled in the last round; entries leave on
     * entity leave, in removeDead and on server stop.
     */
    private static final Map<Entity, double[]> LAST_TICK = new ConcurrentHashMap<>();

    /**
     * The color comes from a reflective getRGB call; only a float array of at least three values
     * is used, its first three copied, and any other result gives null.
     */
    private static float[] readColor(Entity bullet) {
        Object rgb =
                Reflect.call(bullet, "getRGB");
        if (rgb instanceof float[] c && c.length >= 3) {
            return new float[]{c[0], c[1], c[2]};
        }
        return null;
    }

    // Сами забываем состояние отправки при логауте/смене измерения —
    // иначе словарь рос бы на каждого игрока, когда-либо заходившего за
    // всё время аптайма, не только на тех, кто сейчас онлайн.
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        GUN_DATA_SENT.remove(event.getEntity().getUUID());
        PLAYERS_WITH_GHOSTS.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Dropping the gun-data record means each vehicle in the new level sends its data again on
        // first sight; the ghost flag is left as it is.
        GUN_DATA_SENT.remove(event.getEntity().getUUID());
    }

    /**
     * Removed entities leave both the set and LAST_TICK, so stale samples do not pile up for
     * projectiles that never fired a leave event here.
     */
    private static void removeDead(Set<Entity> set) {
        if (set.isEmpty()) return;
        Iterator<Entity> it = set.iterator();
        while (it.hasNext()) {
            Entity e = it.next();
            if (e.isRemoved()) {
                it.remove();
                LAST_TICK.remove(e);
            }
        }
    }

    // Игроки, которым последним ушёл непустой ghost-пакет.
    private static final Set<UUID> PLAYERS_WITH_GHOSTS = new HashSet<>();

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        VEHICLES.clear();
        PROJECTILES.clear();
        LAST_TICK.clear();
        // Clearing the class caches means prefix changes in the config take full effect from the
        // next server start.
        VEHICLE_CLASS_CACHE.clear();
        PROJECTILE_CLASS_CACHE.clear();
        BULLET_CLASS_CACHE.clear();
        PLAYERS_WITH_GHOSTS.clear();
        GUN_DATA_SENT.clear();
        FireTracker.clear();
    }

    /**
     * Squared distance from a snapshot entry's stored position to the player, used only to rank
     * entries when capping.
     */
    private static double distSqr(GhostSnapshotPacket.Entry e, ServerPlayer p) {
        double dx = e.x - p.getX();
        double dy = e.y - p.getY();
        double dz = e.z - p.getZ();
        return dx * dx + dy * dy + dz * dz;
    }
}
