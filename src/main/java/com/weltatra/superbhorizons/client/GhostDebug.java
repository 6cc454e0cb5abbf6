/*
 * Gathers what each render path reported about each ghost during one level render, then at the end
 * of that render turns it into one combined state string per ghost. It logs each ghost whose
 * string differs from the previous frame, capped at a fixed number of lines per second, and writes
 * a full summary every three seconds. Hooks call dh, vanilla, dhCall and the note methods while a
 * frame is drawn, then endFrame once, which consumes and clears the per-frame data. All state is
 * static and shared, kept in plain HashMaps with no locking.
 */
package com.weltatra.superbhorizons.client;

import com.weltatra.superbhorizons.Config;
import com.weltatra.superbhorizons.SuperbHorizons;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side diagnostic log for the ghost pipeline. Active only while
 * {@link Config#DEBUG_LOG} is on. Per-ghost state changes are rate-limited
 * and a summary is written every few seconds.
 *
 * <p>Per frame it records the combined state of the two render paths:
 * <ul>
 *   <li>{@code dh}: what the DH render path did with the ghost, or why it
 *       was not seen</li>
 *   <li>{@code vanilla}: what the vanilla render path did with the ghost</li>
 * </ul>
 *
 * <p>Whenever a ghost changes state it also logs the real entity's own state
 * (render distance check, frustum, section compilation, whether it was
 * rendered recently).
 */
public final class GhostDebug {
    private static final String PREFIX = "[SH-DEBUG] ";

    /**
     * Static-only holder; every caller reads and writes the same fields below.
     */
    private GhostDebug() {}

    // ---- per-frame paths (cleared every frame) ---------------------------

    private static final Map<Integer, String> DH_FRAME = new HashMap<>();
    /**
     * DH_FRAME and VANILLA_FRAME map entity id to the state reported this frame; a second report
     * for the same id in one frame replaces the first.
     */
    private static final Map<Integer, String> VANILLA_FRAME = new HashMap<>();
    /**
     * stateOf uses zero here to tell a DH path that never ran from one that ran but did not report
     * a given ghost.
     */
    private static int dhCallsThisFrame = 0;
    /**
     * A single frame-wide reason; if several notes arrive in one frame, only the last is kept.
     */
    private static String dhNoteThisFrame = null;
    private static String vanillaNoteThisFrame = null;
    /**
     * dhShaderMode and dhDepthReversed are not reset by clearFrame, so the summary shows the last
     * values reported, even from earlier frames.
     */
    private static boolean dhShaderMode = false;
    private static boolean dhDepthReversed = false;

    // ---- across frames ---------------------------------------------------

    private static final Map<Integer, String> LAST = new HashMap<>();
    /**
     * Starts at 0, so the first enabled endFrame always writes a summary at once.
     */
    private static long lastSummaryMs = 0;
    private static int framesSinceSummary = 0;
    private static int dhCallsSinceSummary = 0;
    private static int snapshotsSinceSummary = 0;

    /**
     * Change lines are capped at this many per window of at least one second; the rest are only
     * counted in suppressedChanges.
     */
    private static final int MAX_CHANGES_PER_SECOND = 40;
    private static long changeWindowStartMs = 0;
    private static int changesInWindow = 0;
    private static int suppressedChanges = 0;

    // Last fog ranges reported by the vanilla and DH paths, shown in the summary.
    private static float vanillaFogStart = Float.NaN;
    /**
     * NaN until the first report; fmt prints it as "NaN" in the summary.
     */
    private static float vanillaFogEnd = Float.NaN;
    private static float dhFogStart = Float.NaN;
    private static float dhFogEnd = Float.NaN;

    /**
     * Unlike the per-ghost recorders, this stores values without checking on().
     */
    public static void vanillaFog(float start, float end) {
        vanillaFogStart = start;
        vanillaFogEnd = end;
    }

    public static void dhFog(float start, float end) {
        dhFogStart = start;
        dhFogEnd = end;
    }

    /**
     * Combined state of a ghost this frame: {@code "drawn"} if either path
     * drew it, {@code "real"} if either path left it to the real entity,
     * otherwise {@code "skip"}.
     */
    public static String overlayState(int id) {
        // Drawn beats real, which beats skip: dh="real-shown" with vanilla="drawn" gives "drawn",
        // and both missing gives "skip".
        String dh = DH_FRAME.get(id);
        String vanilla = VANILLA_FRAME.get(id);
        if (!"drawn".equals(dh) && !"drawn".equals(vanilla)) {
            if (!"real-shown".equals(dh) && !"real-shown".equals(vanilla)) {
                return "skip";
            }
            return "real";
        }
        return "drawn";
    }

    // ---- batching sink ----------------------------------------------------

    /** Dedupe keys for errors, so a broken renderer can't flood the log. */
    private static final Set<String> LOGGED_ERRORS = new HashSet<>();

    /** Cheap on/off check; all call sites should guard on this. */
    public static boolean on() {
        // Any throwable from reading the config counts as off, so this check never throws to its
        // caller.
        try {
            return Config.DEBUG_LOG.get();
        } catch (Throwable t) {
            return false;
        }
    }

    public static void dhCall() {
        if (on()) dhCallsThisFrame++;
    }

    public static void dhNote(String note) {
        if (on()) dhNoteThisFrame = note;
    }

    /**
     * No on() guard here, so these fields update even while debug logging is off.
     */
    public static void dhInfo(boolean shaderMode, boolean depthReversed) {
        dhShaderMode = shaderMode;
        dhDepthReversed = depthReversed;
    }

    public static void dh(GhostVehicle ghost, String state) {
        if (on()) DH_FRAME.put(ghost.entityId, state);
    }

    public static void vanillaNote(String note) {
        if (on()) vanillaNoteThisFrame = note;
    }

    public static void vanilla(GhostVehicle ghost, String state) {
        if (on()) VANILLA_FRAME.put(ghost.entityId, state);
    }

    /**
     * Logs a non-fatal hook failure, once per {@code where}, ghost type and
     * exception class, while debug logging is on. The full throwable is
     * passed to the logger.
     */
    public static void error(String where, GhostVehicle ghost, Throwable t) {
        if (!on()) return;
        // The key uses the type id, not the entity id, so a second ghost of the same type failing
        // the same way at the same place is not logged. With a null ghost the key becomes, for
        // example, "dh|-1|java.lang.NullPointerException".
        String key = where + "|" + (ghost != null ? ghost.typeId : -1) + "|" + t.getClass().getName();
        // Set.add returns false for a key already present; the set is never cleared, so each key
        // is logged at most once.
        if (!LOGGED_ERRORS.add(key)) return;
        SuperbHorizons.LOGGER.warn(PREFIX + "error in {} ghost#{} type={}",
                where, ghost != null ? ghost.entityId : -1,
                ghost != null ? typeName(ghost.typeId) : "-", t);
    }

    /** Counts a store snapshot and logs which entries were added or removed. */
    public static void store(int entries, List<Integer> added, List<Integer> removed) {
        if (!on()) return;
        snapshotsSinceSummary++;
        // Snapshots with no changes are still counted for the summary, but write no line.
        if (added.isEmpty() && removed.isEmpty()) return;
        SuperbHorizons.LOGGER.info(PREFIX + "store snapshot entries={} added={} removed(not in snapshot)={}",
                entries, added, removed);
    }

    /** Called by the renderer hooks at the end of every level render. */
    public static void endFrame(ClientLevel level, Vec3 cam, Frustum frustum) {
        // Clearing LAST while off means that after debug is turned on again, every ghost is logged
        // as "(new)".
        if (!on()) {
            clearFrame();
            LAST.clear();
            return;
        }
        // LAST and the counters are left untouched here, so the next valid frame is compared with
        // the last valid one.
        if (level == null || cam == null) {
            clearFrame();
            return;
        }
        framesSinceSummary++;
        // Must happen before clearFrame resets the per-frame count.
        dhCallsSinceSummary += dhCallsThisFrame;

        Collection<GhostVehicle> ghosts = GhostVehicleStore.all();
        Map<Integer, String> now = new HashMap<>();
        for (GhostVehicle ghost : ghosts) {
            String state = stateOf(ghost);
            now.put(ghost.entityId, state);
            String prev = LAST.get(ghost.entityId);
            // A ghost missing from LAST has prev null and is logged as "(new)".
            if (!state.equals(prev)) logChange(level, cam, frustum, ghost, prev, state);
        }
        // Ghosts no longer in the store drop out of LAST.
        LAST.clear();
        LAST.putAll(now);

        long t = System.currentTimeMillis();
        // Wall-clock interval of 3000 ms; the summary counters restart only when a summary is
        // written.
        if (t - lastSummaryMs >= 3000) {
            logSummary(level, cam, frustum, ghosts, now);
            lastSummaryMs = t;
            framesSinceSummary = 0;
            dhCallsSinceSummary = 0;
            snapshotsSinceSummary = 0;
        }
        // Must run after stateOf has read the per-frame maps; the next frame then starts empty.
        clearFrame();
    }

    private static String stateOf(GhostVehicle ghost) {
        String dh = DH_FRAME.get(ghost.entityId);
        // If DH was never called and the note is "off", this gives "dh-not-called(off)". If DH was
        // called but skipped this ghost, the result is the note, or "not-seen" when there is no
        // note.
        if (dh == null) dh = dhCallsThisFrame == 0 ? "dh-not-called" + (dhNoteThisFrame != null ? "(" + dhNoteThisFrame + ")" : "") : (dhNoteThisFrame != null ? dhNoteThisFrame : "not-seen");
        String vanilla = VANILLA_FRAME.get(ghost.entityId);
        // The vanilla path has no call counter, so a missing entry falls back only to the note or
        // "not-seen".
        if (vanilla == null) vanilla = vanillaNoteThisFrame != null ? vanillaNoteThisFrame : "not-seen";
        return "dh=" + dh + " vanilla=" + vanilla;
    }

    private static void logChange(ClientLevel level, Vec3 cam, Frustum frustum,
                                  GhostVehicle ghost, String prev, String state) {
        long t = System.currentTimeMillis();
        // The window opens on the first change at least one second after the last opening. A
        // suppressed count is printed only when a later change opens a new window.
        if (t - changeWindowStartMs >= 1000) {
            if (suppressedChanges > 0)
                SuperbHorizons.LOGGER.info(PREFIX + "({} change lines suppressed in the last second)", suppressedChanges);
            changeWindowStartMs = t;
            changesInWindow = 0;
            suppressedChanges = 0;
        }
        // For example, the 41st change in one window increments suppressedChanges and writes
        // nothing.
        if (++changesInWindow > MAX_CHANGES_PER_SECOND) { suppressedChanges++; return; }
        SuperbHorizons.LOGGER.info(PREFIX + "change ghost#{} type={} {} | {} -> {} | {}",
                ghost.entityId, typeName(ghost.typeId), distanceText(ghost, cam),
                prev == null ? "(new)" : prev, state,
                detail(level, cam, frustum, ghost));
    }

    private static void logSummary(ClientLevel level, Vec3 cam, Frustum frustum,
                                   Collection<GhostVehicle> ghosts, Map<Integer, String> states) {
        Minecraft mc = Minecraft.getInstance();
        // Aggregate the states so the common case ("all drawn") is one short line.
        Map<String, Integer> counts = new TreeMap<>();
        // TreeMap orders the distinct state strings, so the counts print in a stable sorted order.
        for (String s : states.values()) counts.merge(s, 1, Integer::sum);
        SuperbHorizons.LOGGER.info(PREFIX + "summary ghosts={} frames={} dhCalls={} snapshots={}"
                        + " | renderGhosts={} ghostStyle={} useDhModel={} fullDetail={}"
                        + " | dhMatrix={} shaderMode={} depthReversed={}"
                        + " | camera=({}, {}, {}) renderDistance={} entityDistanceScale={}"
                        + " mixinActive={} dhFadeStart={} dhNearClipReflect={}"
                        + " | fog vanilla={}..{} dh={}..{}"
                        + " | states={}",
                ghosts.size(), framesSinceSummary, dhCallsSinceSummary, snapshotsSinceSummary,
                Config.RENDER_GHOSTS.get(), Config.GHOST_STYLE.get(),
                GhostRenderer.useDhModel(), Config.GHOST_FULL_DETAIL.get(),
                DhDepthHookState.hasMatrix(), dhShaderMode, dhDepthReversed,
                fmt(cam.x), fmt(cam.y), fmt(cam.z),
                mc.options.getEffectiveRenderDistance(), mc.options.entityDistanceScaling().get(),
                RealRenderTracker.isActive(), fmt(GhostRenderer.dhFadeStartDistance()),
                GhostRenderer.dhNearClipReflected(),
                fmt(vanillaFogStart), fmt(vanillaFogEnd), fmt(dhFogStart), fmt(dhFogEnd),
                counts);
        // Only the first 12 ghosts, in the collection's iteration order, get a detail line; with
        // 20 ghosts the last line reads "... and 8 more".
        int n = 0;
        for (GhostVehicle ghost : ghosts) {
            if (++n > 12) { SuperbHorizons.LOGGER.info(PREFIX + "  ... and {} more", ghosts.size() - 12); break; }
            SuperbHorizons.LOGGER.info(PREFIX + "  ghost#{} type={} {} | {} | {}",
                    ghost.entityId, typeName(ghost.typeId), distanceText(ghost, cam),
                    states.get(ghost.entityId), detail(level, cam, frustum, ghost));
        }
    }

    private static String detail(ClientLevel level, Vec3 cam, Frustum frustum, GhostVehicle ghost) {
        StringBuilder sb = new StringBuilder();
        boolean near = false;
        // Each probe is wrapped on its own, so one failure leaves that value at its default false
        // and the rest of the line is still built.
        try { near = GhostRenderer.insideLoadedTerrain(level, ghost, cam); } catch (Throwable ignored) {}
        boolean chunkLoaded = false;
        try {
            // Floor and then shift right by 4 give the chunk coordinate; flooring matters for
            // negatives. At x=-0.5, floor gives -1 and chunk -1, while a plain cast would give 0
            // and chunk 0.
            chunkLoaded = level.getChunkSource().hasChunk((int) Math.floor(ghost.x) >> 4, (int) Math.floor(ghost.z) >> 4);
        } catch (Throwable ignored) {}
        sb.append("nearTerrain=").append(near)
          .append(" chunkLoaded=").append(chunkLoaded);
        try {
            sb.append(" inDhFade=").append(GhostRenderer.inDhFadeZone(ghost, cam));
        } catch (Throwable ignored) {}
        // Checks the section of the block one above the ghost's position; BlockPos.containing
        // floors each coordinate.
        sb.append(" ghostSectionCompiled=").append(GhostRenderer.sectionCompiled(BlockPos.containing(ghost.x, ghost.y + 1, ghost.z)));

        // The ghost's entityId is looked up as a live entity in the client level.
        Entity real = level.getEntity(ghost.entityId);
        if (real == null) {
            sb.append(" real=none");
        } else {
            sb.append(" real=loaded removed=").append(real.isRemoved());
            try {
                // The entity's own render-distance check.
                sb.append(" realShouldRender=").append(real.shouldRender(cam.x, cam.y, cam.z));
            } catch (Throwable t) { sb.append(" realShouldRender=error"); }
            // Without a frustum the dispatcher check cannot run, so that field is left out of the
            // line.
            if (frustum != null) {
                try {
                    boolean drawnByVanilla = Minecraft.getInstance().getEntityRenderDispatcher()
                            .shouldRender(real, frustum, cam.x, cam.y, cam.z);
                    sb.append(" realDispatcherShouldRender=").append(drawnByVanilla);
                } catch (Throwable t) { sb.append(" realDispatcherShouldRender=error"); }
            }
            sb.append(" realInvisible=").append(real.isInvisible());
            sb.append(" realSectionCompiled=").append(GhostRenderer.sectionCompiled(real.blockPosition()));
            sb.append(" realTrusted=").append(GhostRenderer.realEntityDrawsItself(level, ghost, cam));
            sb.append(" realRenderedRecently=").append(RealRenderTracker.renderedRecently(ghost.entityId));
            // Distance between where the real entity was last rendered and
            // where it is now.
            double[] rp = RealRenderTracker.lastRenderPos(ghost.entityId);
            if (rp != null) {
                // Straight-line distance in blocks between the tracker's last render position and
                // the entity's current position.
                double ex = rp[0] - real.getX(), ey = rp[1] - real.getY(), ez = rp[2] - real.getZ();
                sb.append(" realRenderPosGap=").append(fmt(Math.sqrt(ex * ex + ey * ey + ez * ez)));
            }
            double gapX = real.getX() - ghost.x, gapY = real.getY() - ghost.y, gapZ = real.getZ() - ghost.z;
            sb.append(" realGhostGap=").append(fmt(Math.sqrt(gapX * gapX + gapY * gapY + gapZ * gapZ)));
        }
        if (frustum != null) {
            try {
                // A fixed box 12 blocks wide around the ghost, from 1 below to 6 above its y,
                // whatever the entity type.
                double r = 6;
                boolean inView = frustum.isVisible(new AABB(ghost.x - r, ghost.y - 1, ghost.z - r,
                                                            ghost.x + r, ghost.y + r, ghost.z + r));
                sb.append(" ghostInView=").append(inView);
            } catch (Throwable ignored) {}
        }
        // Wall-clock milliseconds since the ghost's lastUpdateMs.
        long age = System.currentTimeMillis() - ghost.lastUpdateMs;
        sb.append(" lastUpdateMsAgo=").append(age);
        return sb.toString();
    }

    private static String distanceText(GhostVehicle ghost, Vec3 cam) {
        double dx = ghost.x - cam.x, dy = ghost.y - cam.y, dz = ghost.z - cam.z;
        // dist is the 3D distance and horiz ignores height: dx=3, dy=4, dz=0 give dist=5.0 and
        // horiz=3.0.
        return "dist=" + fmt(Math.sqrt(dx * dx + dy * dy + dz * dz))
                + " horiz=" + fmt(Math.sqrt(dx * dx + dz * dz))
                + " pos=(" + fmt(ghost.x) + ", " + fmt(ghost.y) + ", " + fmt(ghost.z) + ")";
    }

    private static String typeName(int typeId) {
        try {
            // Any throwable from the registry lookup falls back to "#" followed by the numeric id.
            return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(
                    BuiltInRegistries.ENTITY_TYPE.byId(typeId)));
        } catch (Throwable t) {
            return "#" + typeId;
        }
    }

    private static String fmt(double v) {
        // Locale.ROOT keeps '.' as the decimal separator whatever the user's locale; one decimal
        // place, so 2.25 may print as 2.3.
        return String.format(Locale.ROOT, "%.1f", v);
    }

    private static void clearFrame() {
        // Fog values and the DH shader and depth flags are deliberately left in place here.
        DH_FRAME.clear();
        VANILLA_FRAME.clear();
        dhCallsThisFrame = 0;
        dhNoteThisFrame = null;
        vanillaNoteThisFrame = null;
    }

    /** Reflective view of {@code DhDepthHook.mvmProj} (avoids a hard import). */
    private static final class DhDepthHookState {
        static boolean hasMatrix() {
            try {
                // Runs on every summary. Class.getField finds only public fields, and get(null)
                // needs a static one; any failure along the way counts as no matrix.
                Class<?> c = Class.forName("com.weltatra.superbhorizons.client.DhDepthHook");
                Field f = c.getField("mvmProj");
                return f.get(null) != null;
            } catch (Throwable t) {
                return false;
            }
        }
    }
}
