package com.weltatra.superbhorizons.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;

/**
 * Records the frame in which each ghost vehicle entity last went through entity rendering, so callers
 * can tell whether it was rendered in the last frame.
 */
public final class RealRenderTracker {
    private RealRenderTracker() {}

    /** The last frame in which each entity id drew. */
    private static final Map<Integer, Long> LAST_RENDER_FRAME = new HashMap<>();
    /** Where each entity id was last rendered, {x, y, z}. */
    private static final Map<Integer, double[]> LAST_RENDER_POS = new HashMap<>();

    /**
     * The frame counter starts at 1 and advances once per endFrame().
     */
    private static long frame = 1;
    private static boolean active = false;

    /** Called when an entity is rendered. */
    public static void onRenderEntity(Entity entity, float partialTick) {
        // This is set for every rendered entity, before the ghost-store check.
        active = true;

        int id = entity.getId();
        // Only entities known to the ghost store are tracked.
        if (GhostVehicleStore.get(id) == null) return;
        LAST_RENDER_FRAME.put(id, frame);
        LAST_RENDER_POS.put(id, new double[] {
                entity.xo + (entity.getX() - entity.xo) * partialTick,
                entity.yo + (entity.getY() - entity.yo) * partialTick,
                entity.zo + (entity.getZ() - entity.zo) * partialTick });
    }

    /** Called once all entities of the frame have been rendered. */
    public static void endFrame() {
        frame++;
        // Forget ids not seen for a long time, so the map cannot outgrow the session.
        if (frame % 1200 == 0) {
            // Every 1200 frames, entries last drawn more than 1200 frames earlier are removed.
            LAST_RENDER_FRAME.values().removeIf(f -> frame - f > 1200);
            LAST_RENDER_POS.keySet().retainAll(LAST_RENDER_FRAME.keySet());
        }
    }

    public static boolean isActive() {
        return active;
    }

    public static boolean renderedRecently(int id) {
        Long f = LAST_RENDER_FRAME.get(id);
        // The frame just ended counts as recent. For example, an entity drawn in frame 5 reads as
        // recent at frame 6 but not at frame 7.
        return f != null && f >= frame - 1;
    }

    /** The position at which the entity was last rendered, or null if never. */
    public static double[] lastRenderPos(int id) {
        return LAST_RENDER_POS.get(id);
    }

    /** Drop everything, e.g. on world change. */
    public static void clear() {
        LAST_RENDER_FRAME.clear();
        LAST_RENDER_POS.clear();
    }
}
