/*
 * Keeps one ghost's last two received snapshots and interpolates position, rotation and animation
 * between them when drawn. Non-projectiles blend with the caller's factor. Projectiles blend by
 * wall-clock time since the last update, scaled by a moving average of measured update gaps;
 * before their first update they are extrapolated backwards along their velocity. A dummy entity
 * used for appearance is created on first request from the type id, gets the latest recorded gun
 * data and colour replayed onto it, and can be discarded and rebuilt. The trail fields are state
 * that the trail code advances.
 */
package com.weltatra.superbhorizons.client;

import com.weltatra.superbhorizons.Config;
import com.weltatra.superbhorizons.network.GhostAnimation;
import com.weltatra.superbhorizons.util.GunDataSync;
import com.weltatra.superbhorizons.util.Reflect;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * ゴースト 1 体分の状態。前回・現在の 2 スナップショットを持ち、
 * 描画時に位置・回転・アニメを補間する。描画用に、見た目用の
 * ダミーエンティティも遅延生成して保持する。
 */
public class GhostVehicle {
    public final int entityId;
    public final int typeId; // エンティティタイプ ID
    public final boolean projectile; // 弾体かどうか
    /**
     * Set on each snapshot by setVelocity; for positions, projectileAxis uses them only before the
     * first update arrives.
     */
    public float vx, vy, vz; // 弾体の速度 (位置外挿と軌跡用)
    public int ownerId = -1; // 弾体の発射者。-1 = 不明

    // 弾の軌跡用 (GhostTrails が tick ごとに進める)。前回記録した位置と記録回数。
    public double trailX, trailY, trailZ;
    public int trailTicks;

    private byte[] gunData; // 最新の gunData (ダミー生成時にリプレイする)
    private float[] color; // 最新の弾体着色

    public double prevX, prevY, prevZ;
    public float prevYRot, prevXRot, prevRoll;
    public GhostAnimation prevAnimation;

    public double x, y, z;
    public float yRot, xRot, roll;
    public GhostAnimation animation;

    public long lastUpdateMs;
    // 実測の更新間隔 (ms) の移動平均。補間はこれを下限に使う。
    private float measuredIntervalMs;

    // update を一度でも受けたか。受けるまでは弾体の位置を速度で外挿する (projectileAxis 参照)。
    private boolean hasPrevSample;

    public boolean wasGearUp;

    private Entity dummy; // クライアントでのみ遅延生成される見た目用ダミー
    private boolean dummyFailed;
    /**
     * null means not yet checked; discardDummy resets it, so a new dummy is checked again.
     */
    private Boolean animationSupported; // 種別ごとのアニメ対応、一度だけ判定してキャッシュ

    public GhostVehicle(int entityId, int typeId, double x, double y, double z, float yRot, float xRot, float roll, GhostAnimation animation) {
        this(entityId, typeId, false, x, y, z, yRot, xRot, roll, animation);
    }

    public GhostVehicle(int entityId, int typeId, boolean projectile, double x, double y, double z, float yRot, float xRot, float roll, GhostAnimation animation) {
        this.entityId = entityId;
        this.typeId = typeId;
        this.projectile = projectile;
        // prev starts equal to the current values, so interpolation holds still until the first
        // update.
        this.x = this.prevX = x;
        this.y = this.prevY = y;
        this.z = this.prevZ = z;
        this.yRot = this.prevYRot = yRot;
        this.xRot = this.prevXRot = xRot;
        this.roll = this.prevRoll = roll;
        this.animation = this.prevAnimation = animation;
        this.lastUpdateMs = System.currentTimeMillis();
    }

    public void update(double nx, double ny, double nz, float nyRot, float nxRot, float nRoll, GhostAnimation nAnimation) {
        this.prevX = this.x;
        this.prevY = this.y;
        this.prevZ = this.z;
        this.prevYRot = this.yRot;
        this.prevXRot = this.xRot;
        this.prevRoll = this.roll;
        this.prevAnimation = this.animation;
        this.x = nx;
        this.y = ny;
        this.z = nz;
        this.yRot = nyRot;
        this.xRot = nxRot;
        this.roll = nRoll;
        this.animation = nAnimation;
        long now = System.currentTimeMillis();
        long dt = now - this.lastUpdateMs;
        // 極端に短い・長い間隔は平均に入れない
        if (dt >= 20 && dt <= 3000) {
            // The first accepted gap is taken as is; later ones blend 60/40. An average of 100 ms
            // and a new 200 ms gap give 140 ms.
            this.measuredIntervalMs = this.measuredIntervalMs <= 0 ? dt : this.measuredIntervalMs * 0.6f + dt * 0.4f;
        }
        // lastUpdateMs moves even when the gap was left out of the average, so the next gap is
        // measured from this update.
        this.lastUpdateMs = now;
        this.hasPrevSample = true;
    }

    /** 直近 2 スナップショット間を補間する係数 0..1。
     *  実測の更新間隔が指定より長いときはそちらを使う。 */
    public float lerpFactor(int updateIntervalMs) {
        // With a configured 100 ms, a measured average of 140 ms and 70 ms elapsed, t is 70 / 140
        // = 0.5. Once the interval passes, t stays at 1, so the ghost rests on the latest snapshot
        // instead of overshooting.
        float interval = this.measuredIntervalMs > 0 ? Math.max(this.measuredIntervalMs, updateIntervalMs) : updateIntervalMs;
        if (interval <= 0) return 1f;
        float t = (System.currentTimeMillis() - this.lastUpdateMs) / interval;
        return t < 0f ? 0f : (t > 1f ? 1f : t);
    }

    /**
     * 弾体の1軸の座標。update を受けた後は前回→今回を更新間隔で補間し、
     * それまでは最初のサンプルから速度で外挿する。
     */
    private double projectileAxis(double prev, double cur, float vel) {
        if (this.hasPrevSample) {
            // UPDATE_INTERVAL is in ticks of 50 ms and is raised to at least 1, so an interval of
            // 2 gives a 100 ms floor for lerpFactor.
            float t = lerpFactor(Math.max(1, Config.UPDATE_INTERVAL.get()) * 50);
            return prev + (cur - prev) * t;
        }
        // Before any update, with an interval of 2 ticks and 1 tick elapsed, the result is cur -
        // vel. It slides towards cur as time passes and holds there after 2 ticks.
        return cur + vel * projectileTicks();
    }

    // 位置・向きの補間。弾体は t を使わず時刻ベースで補間し、向きは最新値のまま。
    public double lerpX(float t) { return this.projectile ? projectileAxis(this.prevX, this.x, this.vx) : this.prevX + (this.x - this.prevX) * t; }
    public double lerpY(float t) { return this.projectile ? projectileAxis(this.prevY, this.y, this.vy) : this.prevY + (this.y - this.prevY) * t; }
    public double lerpZ(float t) { return this.projectile ? projectileAxis(this.prevZ, this.z, this.vz) : this.prevZ + (this.z - this.prevZ) * t; }
    public float lerpYRot(float t) { return this.projectile ? this.yRot : lerpAngle(this.prevYRot, this.yRot, t); }
    public float lerpXRot(float t) { return this.projectile ? this.xRot : lerpAngle(this.prevXRot, this.xRot, t); }
    public float lerpRoll(float t) { return this.projectile ? this.roll : lerpAngle(this.prevRoll, this.roll, t); }

    /** 弾体の速度を最新スナップショットに合わせる。 */
    public void setVelocity(float nvx, float nvy, float nvz) {
        this.vx = nvx;
        this.vy = nvy;
        this.vz = nvz;
    }

    // 最後のサンプルからの経過 tick (0..更新間隔に制限) から更新間隔を引いた値。
    // 表示を 1 更新間隔ぶん遅らせるため、結果は -interval..0 になる。
    private float projectileTicks() {
        // Example: an interval of 3 ticks and 60 ms since the last sample give 1.2 - 3 = -1.8
        // ticks; a clock step backwards is clamped to 0 elapsed.
        float interval = Math.max(1, Config.UPDATE_INTERVAL.get());
        float elapsed = (System.currentTimeMillis() - this.lastUpdateMs) / 50f;
        if (elapsed < 0f) {
            elapsed = 0f;
        }
        if (elapsed > interval) {
            elapsed = interval;
        }
        return elapsed - interval;
    }

    /** アニメの補間後のスナップショット。アニメが無ければ null。 */
    public GhostAnimation lerpAnimation(float t) {
        if (this.animation == null) {
            return null;
        }
        // Hands the dummy's track range to GhostAnimation.lerp; the range is 0 while no dummy
        // exists.
        return GhostAnimation.lerp(this.prevAnimation, this.animation, t, this.trackRange());
    }

    // ダミーの getTrackAnimationLength の値。NaN = 未取得
    private float trackRange = Float.NaN;

    private float trackRange() {
        if (Float.isNaN(this.trackRange)) {
            if (this.dummy == null) {
                // Returns 0 without caching while no dummy exists, so the real value is read once
                // one is created.
                return 0.0F;
            }
            // Cached after the first read; discardDummy resets it to NaN, so a new dummy is read
            // again.
            this.trackRange = Reflect.getInt(this.dummy, "getTrackAnimationLength", 0);
        }
        return this.trackRange;
    }

    private static float lerpAngle(float a, float b, float t) {
        // The difference is wrapped into -180..180 so the turn takes the short way. From 170 to
        // -170, the diff of -340 becomes 20, passing through 180 rather than 0.
        float diff = b - a;
        while (diff < -180.0F) diff += 360.0F;
        while (diff >= 180.0F) diff -= 360.0F;
        return a + diff * t;
    }

    /** ダミーの tickCount を手動で進める。 */
    public void tickDummy() {
        if (this.dummy != null) {
            this.dummy.tickCount++;
        }
    }

    /** 着色を適用する (生成済みダミーでは setRGB を呼び、常に最新値を記録)。 */
    public void setColor(float[] c) {
        // A null colour is ignored, keeping the last recorded one.
        if (c == null) return;
        this.color = c;
        if (this.dummy != null) {
            Reflect.set(this.dummy, "setRGB", c);
        }
    }

    /** gunData を適用する (生成済みダミーでは即座に適用し、常に最新値を記録)。 */
    public void setGunData(byte[] data) {
        // A null array leaves the previously recorded gun data in place for a later dummy
        // creation.
        if (data == null) return;
        this.gunData = data;
        if (this.dummy != null) {
            GunDataSync.apply(this.dummy, data);
        }
    }

    /**
     * ダミーエンティティを初回アクセス時に生成し、記録済みの gunData と着色を適用する。
     * 生成に失敗したら discardDummy まで再試行しない。
     */
    public Entity getDummy(ClientLevel level) {
        // dummyFailed stops a failing type from being created again on every call until
        // discardDummy clears it.
        if (this.dummy != null || this.dummyFailed) return this.dummy;
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.byId(this.typeId);
        if (type == null) {
            this.dummyFailed = true;
            return null;
        }
        try {
            this.dummy = type.create(level);
        } catch (Throwable ignored) {
            this.dummy = null;
        }
        if (this.dummy == null) {
            this.dummyFailed = true;
            return null;
        }
        // Replays values that arrived before the dummy existed, so a late-created dummy matches
        // the latest snapshot.
        if (this.gunData != null) {
            GunDataSync.apply(this.dummy, this.gunData);
        }
        if (this.color != null) {
            Reflect.set(this.dummy, "setRGB", this.color);
        }
        return this.dummy;
    }

    /** このゴーストの種別がアニメ対応か (一度だけ判定してキャッシュ)。 */
    public boolean supportsAnimation(Entity dummy) {
        if (this.animationSupported == null) {
            // Only the dummy passed on the first call decides; later calls return the cached
            // answer whatever dummy they pass.
            this.animationSupported = VehicleAnimationWriter.isSupported(dummy);
        }
        return this.animationSupported;
    }

    /** 見た目用ダミーを破棄する (再生成可能。関連するフラグとキャッシュも消す)。 */
    public void discardDummy() {
        // These are reset together so a recreated dummy starts without stale gear state, failure
        // flag or cached track range; snapshots and the recorded gun data and colour are kept for
        // replay.
        this.dummy = null;
        this.wasGearUp = false;
        this.dummyFailed = false;
        this.animationSupported = null;
        this.trackRange = Float.NaN;
    }
}
