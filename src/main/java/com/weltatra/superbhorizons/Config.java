/*
 * Defines every setting of the mod as one NeoForge ModConfigSpec, built once in a static
 * initializer when the class is first used. Each public field is a handle for one key. The
 * builder's push and pop calls group the keys under a "sync" table and a "client" table. SPEC is
 * built only after every handle is defined. SuperbHorizons registers the spec as a common config,
 * so both tables live in one file and are present on the server and the client alike.
 */
package com.weltatra.superbhorizons;

import java.util.Arrays;
import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/** 全配置。共通config */
public class Config {

    /**
     * Built last in the static block, from the same builder that created every handle below; it is
     * the object handed to registerConfig, and the handles read their values from the file it
     * loads.
     */
    public static final ModConfigSpec SPEC;

    /**
     * Each final handle is assigned once in the static block; the order of these declarations does
     * not decide which table a key lands in, only the order of the define calls below does.
     */
    public static final ModConfigSpec.IntValue UPDATE_INTERVAL;
    public static final ModConfigSpec.IntValue MAX_VEHICLES;
    public static final ModConfigSpec.DoubleValue MAX_DISTANCE;
    public static final ModConfigSpec.DoubleValue MIN_DISTANCE;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> VEHICLE_CLASS_PREFIXES;

    public static final ModConfigSpec.BooleanValue SEND_ANIMATION;
    public static final ModConfigSpec.DoubleValue ANIMATION_MAX_DISTANCE;
    public static final ModConfigSpec.BooleanValue SEND_FIRE_EVENTS;
    public static final ModConfigSpec.BooleanValue SEND_AMMO;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> MUZZLE_BIG_CLASSES;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> MUZZLE_MEDIUM_CLASSES;

    public static final ModConfigSpec.BooleanValue GHOST_TRAILS;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> TRAIL_CLASSES;

    public static final ModConfigSpec.BooleanValue GHOST_PROJECTILES;
    public static final ModConfigSpec.IntValue MAX_PROJECTILES;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> PROJECTILE_CLASS_PREFIXES;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> VEHICLE_BULLET_CLASS_PREFIXES;

    public static final ModConfigSpec.BooleanValue RENDER_GHOSTS;
    public static final ModConfigSpec.ConfigValue<String> GHOST_STYLE;
    public static final ModConfigSpec.BooleanValue GHOST_FULL_DETAIL;
    public static final ModConfigSpec.ConfigValue<String> DH_DEPTH_DIRECTION;
    public static final ModConfigSpec.BooleanValue DH_SHADER_OCCLUSION;
    public static final ModConfigSpec.BooleanValue DEBUG_GHOST_BESIDE_REAL;
    public static final ModConfigSpec.DoubleValue DEBUG_GHOST_OFFSET;
    public static final ModConfigSpec.BooleanValue DEBUG_LOG;

    static {
        // One builder collects every key, and push and pop must stay balanced so that each later
        // key lands in its intended table.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        // ---- sync (server side) ----
        b.push("sync");
        // At Minecraft's 20 ticks per second, the allowed range runs from a send every tick (value
        // 1, 20 sends per second) down to one send every 100 ticks (one every 5 seconds).
        UPDATE_INTERVAL = b.comment("How often vehicle data is sent to players, in ticks. 4 = 5 times per second.",
                        "Lower values are smoother but use more bandwidth.")
                .defineInRange("updateIntervalTicks", 4, 1, 100);
        // The floor of 1 keeps at least one vehicle per player; a value outside 1 to 4096 fails
        // the range check.
        MAX_VEHICLES = b.comment("Maximum number of vehicles sent to each player. The nearest ones are kept.")
                .defineInRange("maxVehiclesPerPlayer", 256, 1, 4096);
        // The floor of 64 keeps the outer limit above zero, and the default of 4096 equals the
        // default of animationMaxDistance below.
        MAX_DISTANCE = b.comment("Maximum distance (in blocks) at which ghost vehicles are shown.")
                .defineInRange("maxGhostDistance", 4096.0, 64.0, 100000.0);
        // The default of 96 is the inner edge of the ghost band, so with the defaults the band
        // runs from 96 to 4096 blocks.
        MIN_DISTANCE = b.comment("Minimum distance (in blocks) at which ghost vehicles are shown.",
                        "Closer vehicles are rendered as real entities, so this prevents double rendering.")
                .defineInRange("minGhostDistance", 96.0, 0.0, 1024.0);
        SEND_ANIMATION = b.comment("Also send the state of moving parts (turrets, wheels, tracks, propellers, etc.).")
                .define("sendAnimation", true);
        // Unlike maxGhostDistance this range starts at 0, and with both defaults at 4096 the two
        // distance limits coincide.
        ANIMATION_MAX_DISTANCE = b.comment("Moving-part states are not sent for vehicles farther than this distance (in blocks).",
                        "Lower it to save bandwidth.")
                .defineInRange("animationMaxDistance", 4096.0, 0.0, 100000.0);
        SEND_FIRE_EVENTS = b.comment("Also send firing events, so distant ghosts play firing animations (including muzzle flashes).")
                .define("sendFireEvents", true);
        SEND_AMMO = b.comment("Also send weapon data (ammo count, selected ammo type, etc.).",
                        "Weapons that appear when loaded (missiles or bombs under the wings, etc.) are shown on ghosts too.",
                        "Sent only when it changes, at most once per second.")
                .define("sendAmmo", true);

        // Each defineList takes the default list, a supplier for newly added entries and a check
        // that admits only String entries; every list key below repeats this pattern, and
        // Arrays.asList makes each default a fixed-size list.
        MUZZLE_BIG_CLASSES = b.comment("Projectile classes that create LARGE muzzle smoke/flash on ghosts when fired",
                        "(exact class name match, parent classes are also checked).",
                        "Default: Superb Warfare tank / howitzer shells.")
                .defineList("muzzleEffectBigClasses",
                        Arrays.asList("com.atsuishio.superbwarfare.entity.projectile.CannonShellEntity"),
                        () -> "", o -> o instanceof String);
        MUZZLE_MEDIUM_CLASSES = b.comment("Projectile classes that create MEDIUM muzzle smoke/flash on ghosts when fired",
                        "(exact class name match, parent classes are also checked).",
                        "Default: Superb Warfare mortar shells, medium rockets and wire-guided missiles.")
                .defineList("muzzleEffectMediumClasses", Arrays.asList(
                                "com.atsuishio.superbwarfare.entity.projectile.MortarShellEntity",
                                "com.atsuishio.superbwarfare.entity.projectile.MediumRocketEntity",
                                "com.atsuishio.superbwarfare.entity.projectile.WireGuideMissileEntity"),
                        () -> "", o -> o instanceof String);

        GHOST_TRAILS = b.comment("Show trails (shell smoke, rocket flames) behind projectile ghosts.",
                        "Only used when ghostProjectiles is enabled.")
                .define("ghostTrails", false);
        // Each entry is one string joining a class name and a trail type with "=", plus an
        // optional minimum speed after ":"; among the defaults only MortarShellEntity carries a
        // speed (5), and unlike the other class lists these names have no package part.
        TRAIL_CLASSES = b.comment("Trail type for each projectile class: \"ClassName=type\" or \"ClassName=type:minSpeed\" (blocks/tick).",
                        "Types: shell (white smoke) / large / medium / small (flames) / none",
                        "Only the last part of the class name is matched, and parent classes are also checked",
                        "(so it works for addon projectiles too).",
                        "Defaults match Superb Warfare. Large missiles are not included because Superb Warfare",
                        "already renders their smoke at long range.")
                .defineList("trailClasses", Arrays.asList(
                                "CannonShellEntity=shell", "GunGrenadeEntity=shell",
                                "MortarShellEntity=medium:5", "MediumRocketEntity=large",
                                "PtkmProjectileEntity=large", "SmallRocketEntity=small",
                                "IglaMissileEntity=medium", "JavelinMissileEntity=medium",
                                "RpgRocketStandardEntity=medium", "RpgRocketTBGEntity=medium",
                                "Ru9m336MissileEntity=medium", "WireGuideMissileEntity=medium"),
                        () -> "", o -> o instanceof String);

        // Defaults to false, like ghostTrails above, so projectile ghosts and their trails both
        // start switched off.
        GHOST_PROJECTILES = b.comment("Also show ghosts for projectiles such as shells, rockets, missiles and bombs (experimental).",
                        "Even when disabled, firing animations, muzzle smoke/flashes and under-wing weapons are still synced.")
                .define("ghostProjectiles", false);
        // Unlike maxVehiclesPerPlayer, whose floor is 1, this range starts at 0, so a cap of zero
        // projectiles passes the range check.
        MAX_PROJECTILES = b.comment("Maximum number of projectiles sent to each player. The nearest ones are kept.")
                .defineInRange("maxProjectilesPerPlayer", 64, 0, 1024);
        PROJECTILE_CLASS_PREFIXES = b.comment("Projectile class name prefixes that get ghosts (parent classes are also checked).",
                        "Default: the common parent class of Superb Warfare shells, rockets, missiles, bombs and grenades.",
                        "Rifle bullets, mines, C4, etc. are not included.")
                .defineList("projectileClassPrefixes",
                        Arrays.asList("com.atsuishio.superbwarfare.entity.projectile.FastThrowableProjectile"),
                        () -> "", o -> o instanceof String);
        VEHICLE_BULLET_CLASS_PREFIXES = b.comment("Bullet class name prefixes that get ghosts only when fired from a vehicle (e.g. vehicle machine guns).",
                        "Parent classes are also checked. Default: Superb Warfare bullets.",
                        "Bullets fired by infantry are excluded because there are too many of them.",
                        "Tracer colors (red, green, etc.) match the real bullets.")
                .defineList("vehicleBulletClassPrefixes",
                        Arrays.asList("com.atsuishio.superbwarfare.entity.projectile.ProjectileEntity"),
                        () -> "", o -> o instanceof String);
        // The default is a package name rather than a single class, so the one entry is a prefix
        // shared by every class named under that package.
        VEHICLE_CLASS_PREFIXES = b.comment("Entity class name prefixes treated as vehicles (parent classes are also checked,",
                        "so addon vehicles based on Superb Warfare vehicles are included).")
                .defineList("vehicleClassPrefixes",
                        Arrays.asList("com.atsuishio.superbwarfare.entity.vehicle"),
                        () -> "", o -> o instanceof String);
        // Closes the sync table, so the keys above are stored under "sync"; without this pop the
        // client keys would be nested inside it.
        b.pop();

        // ---- client ----
        b.push("client");
        // Opens the client table, which is still part of the one common file, so a server reads
        // these keys too, as debugGhostBesideReal and debugLog depend on.
        RENDER_GHOSTS = b.comment("Render ghost vehicles.").define("renderGhosts", true);
        // Stored as free text with the default "dhModel"; the spec does not limit the value to the
        // words listed in the comment.
        GHOST_STYLE = b.comment("How distant vehicles are rendered.",
                        "  dhModel : Draw the model directly into Distant Horizons' buffer (recommended).",
                        "            Shape and animations are kept, and ghosts are hidden behind LOD terrain.",
                        "  model   : Draw the model in the normal pass (fallback). Ghosts are visible through LOD terrain.",
                        "If Distant Horizons is not installed, model is used automatically.")
                .define("ghostStyle", "dhModel");
        GHOST_FULL_DETAIL = b.comment("Always draw ghosts with the full-detail model.",
                        "Superb Warfare's low-detail (long-range) model skips firing animations and weapon display,",
                        "so keep this true if you want to see them on ghosts.",
                        "Setting it to false uses Superb Warfare's low-detail model, which is slightly lighter.")
                .define("ghostFullDetailModel", true);
        // Also free text, with the default "auto"; as with ghostStyle, no check ties the value to
        // the three listed words.
        DH_DEPTH_DIRECTION = b.comment("Depth direction used by Distant Horizons: auto / normal / reversed",
                        "  auto     : Detect automatically (recommended)",
                        "  normal   : Nearer = smaller value",
                        "  reversed : Nearer = larger value",
                        "If ghosts show through LOD terrain and disappear in open areas, auto-detection failed.",
                        "Try normal and reversed manually.")
                .define("dhDepthDirection", "auto");
        DH_SHADER_OCCLUSION = b.comment("When a shader pack is used, hide ghosts behind Distant Horizons LOD terrain.",
                        "Set to false if the screen looks broken (ghosts will then show through LOD terrain).")
                .define("dhShaderOcclusion", true);
        DEBUG_GHOST_BESIDE_REAL = b.comment("[Debug] Also create ghosts for nearby vehicles and draw them beside the real vehicle,",
                        "so animation sync (turrets, firing, landing gear, etc.) can be compared side by side.",
                        "This is also read by the server: on a multiplayer server, enable it in the server's config too.")
                .define("debugGhostBesideReal", false);
        // The range runs from 0 to 256 blocks with a default of 5, so a gap of zero is accepted.
        DEBUG_GHOST_OFFSET = b.comment("[Debug] Gap (in blocks) between the real vehicle and the ghost when debugGhostBesideReal is on.",
                        "The ghost is always placed on the right side of the real vehicle, whichever way it faces",
                        "(the vehicle's width is added automatically).")
                .defineInRange("debugGhostOffset", 5.0, 0.0, 256.0);
        DEBUG_LOG = b.comment("[Debug] Write diagnostic lines about ghost sync and rendering to the log.",
                        "Both sides read it: the server logs what it sends to each player, the client logs what it draws.")
                .define("debugLog", false);
        b.pop();

        // build() fixes the layout defined above, and it must come after the last pop so that
        // every pushed table is closed.
        SPEC = b.build();
    }
}
