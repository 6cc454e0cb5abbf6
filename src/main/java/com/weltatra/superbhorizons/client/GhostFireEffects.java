/*
 * Replays received shots on a ghost by spawning muzzle particles and calling a fire(String, int)
 * method, found by reflection, on the dummy's animation instance. Nothing happens for projectiles,
 * or when the real entity draws itself outside the fade zone. Particles appear only when the real
 * entity is not shown. They use Superb Warfare's ParticleTool and CannonMuzzleFlareOption when
 * those classes load, and vanilla smoke and flash otherwise. Fire methods are cached per animation
 * class, and the SBW handles are looked up once.
 */
package com.weltatra.superbhorizons.client;

import com.weltatra.superbhorizons.Config;
import com.weltatra.superbhorizons.network.GhostSnapshotPacket;
import com.weltatra.superbhorizons.util.Reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * ゴーストの射撃時に、マズルのパーティクルとモデルの発射アニメーションを出す。
 */
public final class GhostFireEffects {

    private GhostFireEffects() {}

    // アニメーションのクラス → fire(String, int) のメソッド。無ければ MISSING
    private static final Map<Class<?>, Method> FIRE_METHODS = new ConcurrentHashMap<>();
    /**
     * A ConcurrentHashMap cannot store null, so this marker Method is cached for classes that have
     * no fire method, and findFire is not run again for them.
     */
    private static final Method MISSING;

    static {
        Method m;
        try {
            m = GhostFireEffects.class.getDeclaredMethod("missingMarker");
        } catch (Throwable e) {
            m = null;
        }
        MISSING = m;
    }

    // MISSING の印として使うだけのメソッド
    @SuppressWarnings("unused")
    private static void missingMarker() {}

    /**
     * 届いた射撃を再生する。
     */
    public static void play(GhostVehicle ghost, List<GhostSnapshotPacket.Shot> shots) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Projectile ghosts get neither particles nor animation.
        if (level == null || ghost.projectile) return;

        // 本物のエンティティが見えていて、フェード中でもなければ何もしない
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        boolean realShown = !GhostRenderer.debugBeside(ghost)
                && GhostRenderer.realEntityDrawsItself(level, ghost, cam);
        boolean faded = GhostRenderer.inDhFadeZone(ghost, cam);
        // Cases: real shown and not fading means nothing happens. Real shown and fading means
        // animation only. Real not shown means particles and animation.
        if (realShown && !faded) return;

        // 本物が描かれていなければマズルのパーティクルを出す
        if (!realShown) spawnMuzzleParticles(level, ghost, shots);

        Entity dummy = ghost.getDummy(level);
        if (dummy == null) return;
        Object animation = Reflect.call(dummy, "getAnimationInstance");
        if (animation == null) return;
        // The first lookup for each animation class is cached. Later shots on any ghost with that
        // class reuse it.
        Method fire = FIRE_METHODS.computeIfAbsent(animation.getClass(), GhostFireEffects::findFire);
        if (fire == MISSING || fire == null) return;

        for (GhostSnapshotPacket.Shot shot : shots) {
            try {
                // 武器名を snake_case に直して fire へ渡す
                fire.invoke(animation, camelToSnake(shot.weaponName), shot.index);
            } catch (Throwable ignored) {
            }
        }
    }

    // Superb Warfare のパーティクル関数。一度だけ探す
    private static boolean sbwLookedUp = false;
    /**
     * Both stay null if either class or member could not be found.
     */
    private static Method spawnDirectional = null;
    private static Constructor<?> flareOption = null;

    /**
     * The flag is set before the try, so a failed lookup is not retried until the class is
     * reloaded.
     */
    private static void lookupSbw() {
        if (sbwLookedUp) return;
        sbwLookedUp = true;
        try {
            Class<?> tool = Class.forName("com.atsuishio.superbwarfare.tools.ParticleTool");
            spawnDirectional = tool.getMethod("spawnDirectionalParticles",
                    int.class, double.class, Level.class, ParticleOptions.class, Vec3.class, Vec3.class, double.class);
            Class<?> option = Class.forName("com.atsuishio.superbwarfare.client.particle.CannonMuzzleFlareOption");
            flareOption = option.getConstructor(float.class, float.class, float.class,
                    int.class, float.class, int.class, float.class);
        } catch (Throwable ignored) {
            spawnDirectional = null;
            flareOption = null;
        }
    }

    // マズルの炎の定義。muzzle が 2 なら BIG、それ以外は MEDIUM。
    // 各行: { spawnDirectionalParticles の int, その次の double,
    //        CannonMuzzleFlareOption の 7 引数, spawnDirectionalParticles の最後の double }
    private static final double[][] BIG = {
            {10, 0.10, 1.0, 1.0, 1.0, 8, 0.7f, 1, 2.2f, 1.0},
            {8, 0.06, 1.0, 1.0, 1.0, 8, 0.72f, 1, 1.5f, 0.8},
            {1, 0.00, 0.4f, 0.4f, 0.4f, 36, 0.84f, 2, 1.1f, 0.6},
            {1, 0.00, 0.4f, 0.4f, 0.4f, 39, 0.87f, 2, 0.9f, 0.5},
            {1, 0.00, 0.4f, 0.4f, 0.4f, 42, 0.87f, 2, 0.7f, 0.35},
            {1, 0.00, 0.4f, 0.4f, 0.4f, 45, 0.88f, 2, 0.5f, 0.25},
            {1, 0.00, 0.45f, 0.45f, 0.45f, 47, 0.90f, 2, 0.3f, 0.17},
            {1, 0.00, 0.5f, 0.5f, 0.5f, 48, 0.92f, 2, 0.1f, 0.10}};
    /**
     * Each row is one spawnDirectionalParticles call. MEDIUM makes five calls and BIG makes eight.
     */
    private static final double[][] MEDIUM = {
            {4, 0.10, 1.0, 1.0, 1.0, 8, 0.7f, 1, 0.2f, 0.3},
            {3, 0.06, 1.0, 1.0, 1.0, 8, 0.72f, 1, 0.15f, 0.2},
            {1, 0.00, 0.4f, 0.4f, 0.4f, 45, 0.88f, 2, 0.05f, 0.15},
            {1, 0.00, 0.45f, 0.45f, 0.45f, 47, 0.90f, 2, 0.03f, 0.125},
            {1, 0.00, 0.5f, 0.5f, 0.5f, 48, 0.92f, 2, 0.01f, 0.10}};

    private static void spawnMuzzleParticles(ClientLevel level, GhostVehicle ghost,
                                             List<GhostSnapshotPacket.Shot> shots) {
        // Uses the same interpolated, debug-shifted base position as the DH model drawing, so
        // particles line up with the drawn ghost.
        int intervalMs = Config.UPDATE_INTERVAL.get() * 50;
        float t = ghost.lerpFactor(intervalMs);
        float yRot = ghost.lerpYRot(t);
        // ゴーストの補間位置を基準にする
        double baseX = ghost.lerpX(t) + GhostRenderer.debugSideX(ghost, level, yRot);
        double baseY = ghost.lerpY(t);
        double baseZ = ghost.lerpZ(t) + GhostRenderer.debugSideZ(ghost, level, yRot);
        for (GhostSnapshotPacket.Shot shot : shots) {
            if (shot.muzzle == GhostSnapshotPacket.MUZZLE_NONE) continue;
            // Shot offsets are added to the ghost's base position, so they are relative to the
            // ghost, not absolute.
            Vec3 pos = new Vec3(baseX + shot.px, baseY + shot.py, baseZ + shot.pz);
            Vec3 dir = new Vec3(shot.dx, shot.dy, shot.dz);
            // A squared length below 1e-6 means a direction shorter than 0.001. Such shots spawn
            // nothing.
            if (dir.lengthSqr() < 1.0e-6) continue; // 向きが決まっていなければ出さない
            try {
                // Every muzzle value except BIG and NONE uses the MEDIUM table.
                spawnMuzzle(level, shot.muzzle == GhostSnapshotPacket.MUZZLE_BIG ? BIG : MEDIUM, pos, dir);
            } catch (Throwable ignored) {
            }
        }
    }

    private static void spawnMuzzle(ClientLevel level, double[][] rows,
                                          Vec3 pos, Vec3 dir) throws Exception {
        lookupSbw();
        if (spawnDirectional != null && flareOption != null) {
            for (double[] r : rows) {
                // Columns 2 to 8 build the flare option. Column 0 is cast to int for the first
                // argument. The direction is passed before the position.
                Object option = flareOption.newInstance((float) r[2], (float) r[3], (float) r[4],
                        (int) r[5], (float) r[6], (int) r[7], (float) r[8]);
                spawnDirectional.invoke(null, (int) r[0], r[1], level, option, dir, pos, r[9]);
            }
            return;
        }
        // SBW の関数が無いときはバニラの煙と光で代用する。煙は向きへ飛ばす
        Vec3 d = dir.normalize();
        // Fallback: BIG gives 12 smoke puffs and MEDIUM gives 5. Each puff's speed s is in [0.1,
        // 0.5) along the direction, plus 0.02 upward. Example: s = 0.3 and d = (1, 0, 0) give a
        // velocity of (0.3, 0.02, 0).
        int n = (rows == BIG) ? 12 : 5;
        for (int i = 0; i < n; i++) {
            double s = 0.1 + level.random.nextDouble() * 0.4;
            level.addAlwaysVisibleParticle(ParticleTypes.LARGE_SMOKE, true,
                    pos.x, pos.y, pos.z, d.x * s, d.y * s + 0.02, d.z * s);
        }
        level.addAlwaysVisibleParticle(ParticleTypes.FLASH, true, pos.x, pos.y, pos.z, 0, 0, 0);
    }

    /**
     * Returns the first public method from getMethods named fire that takes (String, int or
     * Integer). The order of getMethods is not defined, so if several match, any one of them may
     * be chosen.
     */
    private static Method findFire(Class<?> clazz) {
        for (Method m : clazz.getMethods()) {
            if (m.getName().equals("fire") && m.getParameterCount() == 2) {
                Class<?>[] p = m.getParameterTypes();
                if (p[0] == String.class && (p[1] == int.class || p[1] == Integer.class)) {
                    return m;
                }
            }
        }
        return MISSING;
    }

    // "mainGun" → "main_gun"。大文字ごとにアンダーバーを挟み、小文字にする
    static String camelToSnake(String camel) {
        // Null or empty input is returned unchanged. The first letter is lowercased with no
        // underscore added, so "MainGun" becomes "main_gun". Each capital gets its own underscore,
        // so "HE" becomes "h_e".
        if (camel == null || camel.isEmpty()) return camel;
        StringBuilder sb = new StringBuilder(camel.length() + 4);
        sb.append(Character.toLowerCase(camel.charAt(0)));
        for (int i = 1; i < camel.length(); i++) {
            char ch = camel.charAt(i);
            if (Character.isUpperCase(ch)) {
                sb.append('_').append(Character.toLowerCase(ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }
}
