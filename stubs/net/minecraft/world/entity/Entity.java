// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.Entity: only the members this mod, its example and the
// other stand-ins use, doing their plain work (position, rotation, motion, riding, synched data, removal, the
// client's distance test).
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static double viewScale = 1.0;

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private final SynchedEntityData entityData = new SynchedEntityData();

    private double x, y, z;
    public double xo, yo, zo;
    private float yRot, xRot;
    public float yRotO, xRotO;
    private Vec3 deltaMovement = Vec3.ZERO;
    public int tickCount;
    private boolean removed;
    private boolean invisible;
    private Entity vehicle;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        defineSynchedData(entityData);
    }

    /** Subclasses define their synched values here; called from the constructor. */
    protected void defineSynchedData(SynchedEntityData data) {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    protected void setLevel(Level level) {
        this.level = level;
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public UUID getUUID() {
        return uuid;
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public void setOldPosAndRot() {
        xo = x;
        yo = y;
        zo = z;
        yRotO = yRot;
        xRotO = xRot;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double dx, double dy, double dz) {
        this.deltaMovement = new Vec3(dx, dy, dz);
    }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px;
        double dy = y - py;
        double dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public float getBbWidth() {
        return type.getWidth();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    /** The box of the type's size standing on the position, centred horizontally. */
    public AABB getBoundingBox() {
        double half = getBbWidth() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + getBbHeight(), z + half);
    }

    /** One game tick: the previous position and rotation are kept, then the entity moves by its motion. */
    public void tick() {
        setOldPosAndRot();
        setPos(x + deltaMovement.x, y + deltaMovement.y, z + deltaMovement.z);
        tickCount++;
    }

    public boolean isRemoved() {
        return removed;
    }

    /** Removes the entity for good; its level drops it. */
    public void discard() {
        if (removed) {
            return;
        }
        removed = true;
        level.onEntityRemoved(this);
    }

    public Entity getVehicle() {
        return vehicle;
    }

    /** The bottom of the riding chain; the entity itself when it rides nothing. */
    public Entity getRootVehicle() {
        Entity root = this;
        while (root.vehicle != null) {
            root = root.vehicle;
        }
        return root;
    }

    /** Fails for itself or for an entity that already rides, directly or not, on this one. */
    public boolean startRiding(Entity target) {
        for (Entity e = target; e != null; e = e.vehicle) {
            if (e == this) {
                return false;
            }
        }
        this.vehicle = target;
        return true;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    /** The client's entity distance scaling (the "entity distance" video option). */
    public static void setViewScale(double scale) {
        viewScale = scale;
    }

    /**
     * The host's render distance test: an entity is drawn within 64 times the mean edge of its bounding box,
     * scaled by the view scale. A 1-block entity at scale 1 is drawn up to 64 blocks away.
     */
    public boolean shouldRender(double camX, double camY, double camZ) {
        double size = (getBbWidth() * 2.0 + getBbHeight()) / 3.0;
        if (Double.isNaN(size)) {
            size = 1.0;
        }
        size *= 64.0 * viewScale;
        return distanceToSqr(camX, camY, camZ) < size * size;
    }
}
