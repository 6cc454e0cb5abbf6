/*
 * Holds all client ghosts in one static map keyed by entity id, with every method synchronized on
 * the class so packet handling and tick or render hooks don't interleave. applySnapshot creates,
 * updates or replaces ghosts from each packet and drops any the packet does not list. tickDummies
 * advances the dummies and expires projectiles that have gone 3000 ms without an update. all hands
 * out a copy for iteration outside the lock.
 */
package com.weltatra.superbhorizons.client;

import com.weltatra.superbhorizons.SuperbHorizons;
import com.weltatra.superbhorizons.network.GhostSnapshotPacket;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** クライアントの中央ゴーストストア。{@link GhostSnapshotPacket} で更新され、描画フックから読む。 */
public class GhostVehicleStore {
    private static final Map<Integer, GhostVehicle> GHOSTS = new HashMap<>();

    /**
     * GhostSnapshotPacket の各エントリをストアに適用し、パケットに無いゴーストを消す。
     * エントリ単位の失敗は最初の 1 回だけログに出す。
     */
    public static synchronized void applySnapshot(GhostSnapshotPacket pkt) {
        Set<Integer> alive = new HashSet<>();
        // The previous id set is copied only when debug output is on, so added and removed ids can
        // be reported afterwards.
        Set<Integer> before = GhostDebug.on() ? new HashSet<>(GHOSTS.keySet()) : null;
        for (GhostSnapshotPacket.Entry e : pkt.entries) {
            // The id is marked alive before applying, so an existing ghost whose entry throws is
            // kept rather than dropped.
            alive.add(e.entityId);
            try {
                applyEntry(e);
            } catch (Throwable t) {
                if (!errorLogged) {
                    errorLogged = true;
                    SuperbHorizons.LOGGER.warn("[Superb Horizons] ゴーストの更新中にエラーが発生しました (以後は表示しません)", t);
                }
            }
        }
        // Any id missing from the packet is dropped with its dummy, so every packet must list all
        // live ghosts.
        GHOSTS.values().forEach(g -> { if (!alive.contains(g.entityId)) g.discardDummy(); });
        // Dummies are discarded first and the entries removed after, so no dropped ghost keeps a
        // dummy.
        GHOSTS.keySet().removeIf(id -> !alive.contains(id));
        if (before != null) {
            List<Integer> added = new ArrayList<>();
            for (Integer id : alive) if (!before.contains(id)) added.add(id);
            List<Integer> removed = new ArrayList<>();
            for (Integer id : before) if (!alive.contains(id)) removed.add(id);
            GhostDebug.store(pkt.entries.size(), added, removed);
        }
    }

    /**
     * Once set, later entry failures are swallowed silently.
     */
    private static boolean errorLogged = false;

    private static void applyEntry(GhostSnapshotPacket.Entry e) {
        GhostVehicle g = GHOSTS.get(e.entityId);
        // A new ghost is built when the id is unknown or its type has changed, so snapshots of
        // different entity types are never interpolated into each other.
        if (g == null || g.typeId != e.typeId) {
            if (g != null) g.discardDummy(); // ID 再利用で種別が変わったスロット: 前のダミーを捨てる
            g = new GhostVehicle(e.entityId, e.typeId, e.isProjectile(), e.x, e.y, e.z, e.yRot, e.xRot, e.roll, e.animation);
            GHOSTS.put(e.entityId, g);
        } else {
            g.update(e.x, e.y, e.z, e.yRot, e.xRot, e.roll, e.animation);
        }
        // Velocity, owner and colour come only with projectile entries; a null colour keeps the
        // previous one.
        if (e.isProjectile()) {
            g.setVelocity(e.vx, e.vy, e.vz);
            g.ownerId = e.ownerId;
            g.setColor(e.color);
        }
        // Gun data is optional per entry; when it is absent, the last received value stays in
        // place.
        if (e.gunData != null) {
            g.setGunData(e.gunData);
        }
        if (!e.shots.isEmpty()) {
            // Shots are played after the state update, so the effects see this entry's position.
            GhostFireEffects.play(g, e.shots);
        }
    }

    public static synchronized GhostVehicle get(int entityId) {
        return GHOSTS.get(entityId);
    }

    public static synchronized Collection<GhostVehicle> all() {
        // Returns a copy, so callers can iterate without holding the lock and without concurrent
        // modification from later snapshots.
        return new ArrayList<>(GHOSTS.values());
    }

    /** 全ゴーストの見た目用ダミーを 1 tick 進め、更新の止まった弾体を破棄する。 */
    public static synchronized void tickDummies() {
        for (GhostVehicle g : GHOSTS.values()) {
            g.tickDummy();
        }
        // 一定時間更新の無い弾体はダミーを外してから取り除く
        long staleMs = 3000L;
        long now = System.currentTimeMillis();
        Iterator<GhostVehicle> it = GHOSTS.values().iterator();
        while (it.hasNext()) {
            GhostVehicle g = it.next();
            // Only projectiles expire here; other ghosts leave only through a snapshot that omits
            // them or through clear. Removal goes through the iterator so the map can shrink
            // during the loop.
            if (g.projectile && now - g.lastUpdateMs > staleMs) {
                g.discardDummy();
                it.remove();
            }
        }
    }

    /** 全ダミーを破棄してストアを空にする。 */
    public static synchronized void clear() {
        GHOSTS.values().forEach(GhostVehicle::discardDummy);
        GHOSTS.clear();
    }
}
