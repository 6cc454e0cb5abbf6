/*
 * Draws smoke or flare trails behind projectile ghosts, using particle option classes that are
 * loaded by name through reflection; when those classes are absent it draws nothing. Each tick it
 * walks the ghosts and records each projectile's interpolated position in the ghost's trail
 * fields. Once earlier positions exist, it lays particles backwards from the previous position
 * along the synced velocity. The style for each projectile comes from config lines matched against
 * the simple names of its dummy entity's class chain, and is cached per class until the config
 * list object changes. Constructors are looked up once, on the first spawn, and a failed lookup is
 * never retried.
 */
package com.weltatra.superbhorizons.client;

import com.weltatra.superbhorizons.Config;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

/**
 * ゴーストの弾体の飛翔軌跡に、SBW のパーティクル (CustomFlareOption / CustomCloudOption) を
 * リフレクション経由で出す。SBW のクラスが見つからなければ何も出さない。
 *
 * 弾種ごとのスタイル (どの軌跡を出すか) は TRAIL_CLASSES コンフィグから決める。
 * 各行は「クラス単純名=スタイル[:最低速度]」を書く。スタイルは SHELL / LARGE / MEDIUM / SMALL の 4 つ。
 */
public final class GhostTrails {

    private GhostTrails() {}

    private enum Style { SHELL, LARGE, MEDIUM, SMALL }

    /** 弾種に当たったトレイルルール。style が null なら「軌跡なし」、minSpeed は弾速の下限。 */
    private record Rule(Style style, double minSpeed) {}

    /**
     * Shared "no trail" rule, returned both for classes that match no line and when no dummy can
     * be created.
     */
    private static final Rule NO_TRAIL = new Rule(null, 0);
    /**
     * Cache of resolved rules keyed by the dummy's runtime class; it is cleared whenever the
     * config list object is replaced.
     */
    private static final Map<Class<?>, Rule> RULES = new ConcurrentHashMap<>();
    /**
     * Config list the cache was built from, compared by reference, not by contents.
     */
    private static List<? extends String> rulesSource;

    private static Constructor<?> flareOption;
    private static Constructor<?> cloudOption;
    private static boolean lookedUp;

    /** 補間済み位置で全ゴーストをなぞり、弾体に軌跡を出す。 */
    public static void tick(Collection<GhostVehicle> ghosts) {
        if (!Config.GHOST_TRAILS.get()) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        final Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();

        for (GhostVehicle g : ghosts) {
            if (!g.projectile) continue;
            double x = g.lerpX(1f);
            double y = g.lerpY(1f);
            double z = g.lerpZ(1f);
            // trailTicks counts recorded positions, so the first call only stores a position. The
            // second call has a previous position, but trailTicks then becomes 2 and it skips.
            // Particles first appear on the third call, starting from the position stored on the
            // second.
            boolean hasPrev = g.trailTicks > 0;
            // The previous position is read before being overwritten, because particles are laid
            // from where the projectile was on the last tick, not from where it is now.
            double px = g.trailX, py = g.trailY, pz = g.trailZ;
            g.trailX = x;
            g.trailY = y;
            g.trailZ = z;
            g.trailTicks++;
            // 最初の数 tick は位置を記録するだけで軌跡は出さない
            if (!hasPrev || g.trailTicks <= 2) continue;

            // SBW 側で消された弾・本物のエンティティが描画している弾には出さない
            if (GhostRenderer.removedBySbw(level, g, cam)) continue;
            if (GhostRenderer.realEntityDrawsItself(level, g, cam)) continue;

            Rule rule = ruleFor(g, level);
            if (rule.style() == null) continue;
            // 弾の飛翔方向 = 同期された速度
            Vec3 motion = new Vec3(g.vx, g.vy, g.vz);
            double speed = motion.length();
            // Near-zero speeds are skipped so the motion has a direction to reverse; minSpeed is
            // compared in the same units as the synced velocity, so a line ending ":0.5" skips
            // projectiles slower than 0.5.
            if (speed < 1.0e-3 || speed < rule.minSpeed()) continue;
            try {
                // 弾の中心から出すため高さの半分だけ上げる
                spawn(level, rule.style(), new Vec3(px, py + heightHalf(g.typeId), pz), motion);
            } catch (Throwable ignored) {
                // 補助演出なので失敗しても無視
            }
        }
    }

    // 前回位置から弾の後方へ、1 tick 分の移動距離だけパーティクルを並べる。
    // SHELL は雲パーティクル、LARGE/MEDIUM/SMALL はフレアパーティクルのサイズ違い。
    private static void spawn(ClientLevel level, Style style, Vec3 start, Vec3 motion) throws Exception {
        // The reflective lookup runs lazily, so the classes are only probed once a trail is
        // actually spawned.
        lookup();
        double length = motion.length();
        // back is a unit vector opposite the motion, so back.scale(i) is exactly i units behind
        // start.
        Vec3 back = motion.normalize().scale(-1); // 弾の後方へ軌跡を伸ばす
        RandomSource rnd = level.random;

        if (style == Style.SHELL) {
            if (cloudOption == null) return;
            int col = color(0.60f, 0.58f, 0.57f);
            // One cloud every 2 units of the tick's travel: a length of 5 gives particles at i =
            // 0, 2 and 4.
            for (double i = 0; i < length; i += 2) {
                Vec3 pos = start.add(back.scale(i));
                // One random r drives the lifetime (120..160), the scale (1.5..2.0) and the
                // offset; the same offset is added on all three axes, so the jitter moves along a
                // diagonal.
                float r = rnd.nextFloat();
                int lifetime = (int) (120 + 40 * r);
                float scale = 1.5f + 0.5f * r;
                // The argument order must match the six-parameter constructor found in lookup: int
                // colour, int lifetime, float scale, a float, then two booleans.
                Object opt = cloudOption.newInstance(col, lifetime, scale, 0.0f, false, false);
                level.addAlwaysVisibleParticle((ParticleOptions) opt, true,
                        pos.x + r * 0.25f, pos.y + r * 0.25f, pos.z + r * 0.25f, 0, 0, 0);
            }
            return;
        }
        if (flareOption == null) return;
        int lifetime;
        float alphaSpeed;
        float boundingRadius;
        float boundingOffset;
        double startOffset;
        double step;
        // Larger styles get a wider bounding radius and sparser spacing; SMALL falls into the
        // default branch.
        switch (style) {
            case LARGE -> { lifetime = 160; alphaSpeed = 0.93f; boundingOffset = 0.03f; boundingRadius = 0.75f; startOffset = 0.2; step = 2.0; }
            case MEDIUM -> { lifetime = 160; alphaSpeed = 0.93f; boundingOffset = 0.03f; boundingRadius = 0.4f; startOffset = 0.125; step = 1.5; }
            default -> { lifetime = 80; alphaSpeed = 0.9f; boundingOffset = 0.01f; boundingRadius = 0.25f; startOffset = 0.1; step = 1.0; }
        }
        int col = color(0.50f, 0.43f, 0.36f);
        // With MEDIUM (step 1.5) and a travel length of 3, flares spawn at i = 0 and 1.5 only,
        // because the loop stops before reaching the length.
        for (double i = 0; i < length; i += step) {
            Vec3 pos = start.add(back.scale(i));
            // -1..1 の乱数で位置を散らす
            float raw = 2f * (rnd.nextFloat() - 0.5f);
            // raw in -1..1 gives an int yaw between 2 and 18, and an offset of up to startOffset
            // on each axis.
            int yaw = (int) (10 + 8 * raw);
            // The arguments follow the int, int, float, float, int, float signature resolved in
            // lookup.
            Object opt = flareOption.newInstance(col, lifetime, alphaSpeed, boundingRadius, yaw, boundingOffset);
            level.addAlwaysVisibleParticle((ParticleOptions) opt, true,
                    pos.x + raw * startOffset, pos.y + raw * startOffset, pos.z + raw * startOffset, 0, 0, 0);
        }
    }

    /**
     * Packs three 0..1 channels into 0xRRGGBB. For example, 0.60, 0.58 and 0.57 round to 153, 148
     * and 145, giving 0x999491.
     */
    private static int color(float r, float g, float b) {
        // 0xRRGGBB
        return Math.round(r * 255) << 16 | Math.round(g * 255) << 8 | Math.round(b * 255);
    }

    /** エンティティタイプの高さの半分 (タイプが無ければ 0)。 */
    private static double heightHalf(int typeId) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.byId(typeId);
        return type != null ? type.getHeight() / 2.0 : 0;
    }

    private static void lookup() {
        if (lookedUp) return;
        // The flag is set before the attempts, so a missing class or constructor leaves its field
        // null for good, and spawn returns early for that style instead of retrying each tick.
        lookedUp = true;
        try {
            Class<?> c = Class.forName("com.atsuishio.superbwarfare.client.particle.CustomFlareOption");
            flareOption = c.getConstructor(int.class, int.class, float.class, float.class, int.class, float.class);
        } catch (Throwable ignored) {
            flareOption = null;
        }
        try {
            Class<?> c = Class.forName("com.atsuishio.superbwarfare.client.particle.CustomCloudOption");
            cloudOption = c.getConstructor(int.class, int.class, float.class, float.class, boolean.class, boolean.class);
        } catch (Throwable ignored) {
            cloudOption = null;
        }
    }

    // --- 弾種ごとのスタイル解決 (クラス単純名=スタイル を継承チェイン順に当たる) ---

    private static Rule ruleFor(GhostVehicle g, ClientLevel level) {
        // Checked on every call so a config reload takes effect: a new list reference drops all
        // cached rules.
        List<? extends String> src = Config.TRAIL_CLASSES.get();
        if (src != rulesSource) {
            RULES.clear();
            rulesSource = src;
        }
        Entity dummy = g.getDummy(level);
        // A missing dummy returns NO_TRAIL without caching, so the class is resolved later, once a
        // dummy can be created.
        if (dummy == null) return NO_TRAIL;
        // Cached per runtime class, so the class chain and config lines are scanned once per
        // class, not once per tick.
        return RULES.computeIfAbsent(dummy.getClass(), c -> findRule(c, src));
    }

    private static Rule findRule(Class<?> clazz, List<? extends String> source) {
        // Walks from the concrete class up to, but not including, Object. A line for a subclass
        // wins over one for a superclass regardless of line order, and among lines naming the same
        // class the first one wins. A matched line with an unknown style still ends the search and
        // yields no trail.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            String simple = c.getSimpleName();
            for (String line : source) {
                Rule r = parse(line, simple);
                if (r != null) return r;
            }
        }
        return NO_TRAIL;
    }

    /**
     * 1 行 ("class=style[:minSpeed]") を解釈する。単純名が一致しなければ null (次の継承チェインへ)、
     * 一致すれば style は有効なら指定値・不正なら null (軌跡なし、以後の行は見ない)、minSpeed は弾速の下限。
     */
    static Rule parse(String line, String simpleName) {
        if (line == null) return null;
        int eq = line.indexOf('=');
        // A line with no '=' or with an empty name before it matches nothing.
        if (eq <= 0) return null;
        String name = line.substring(0, eq).trim();
        int dot = name.lastIndexOf('.');
        // A fully qualified name is cut to its last segment, so "a.b.Shell=large" matches the
        // simple name "Shell". The name match is case-sensitive, while the value is lowercased.
        if (dot >= 0) name = name.substring(dot + 1);
        if (!name.equals(simpleName)) return null;
        String value = line.substring(eq + 1).trim().toLowerCase(Locale.ROOT);
        double minSpeed = 0;
        int colon = value.indexOf(':');
        // "Large : 0.5" becomes style "large" with minSpeed 0.5; an unparsable number leaves
        // minSpeed at 0, but the style still applies.
        if (colon >= 0) {
            try {
                minSpeed = Double.parseDouble(value.substring(colon + 1).trim());
            } catch (NumberFormatException ignored) {}
            value = value.substring(0, colon).trim();
        }
        Style style = switch (value) {
            case "shell" -> Style.SHELL;
            case "large" -> Style.LARGE;
            case "medium" -> Style.MEDIUM;
            case "small" -> Style.SMALL;
            default -> null;
        };
        return new Rule(style, minSpeed);
    }
}
