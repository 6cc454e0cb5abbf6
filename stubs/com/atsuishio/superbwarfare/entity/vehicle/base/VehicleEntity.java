// Stand-in for Superb Warfare's com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity: a vehicle's
// moving-part state as plain fields, its weapons (GUN_DATA_MAP in the synched data), shooting, and its client
// animation instance.
package com.atsuishio.superbwarfare.entity.vehicle.base;

import com.atsuishio.superbwarfare.api.event.ShootEvent;
import com.atsuishio.superbwarfare.api.event.ShootParameters;
import com.atsuishio.superbwarfare.client.animation.AnimationInstance;
import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.data.gun.ProjectileInfo;
import com.atsuishio.superbwarfare.data.gun.ShootPos;

import java.util.List;
import java.util.Map;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializer;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

public abstract class VehicleEntity extends Entity {
    public static final EntityDataSerializer<Map<String, GunData>> GUN_DATA_MAP_SERIALIZER = () -> GunData.MAP_STREAM_CODEC;
    public static final EntityDataAccessor<Map<String, GunData>> GUN_DATA_MAP =
            SynchedEntityData.defineId(VehicleEntity.class, GUN_DATA_MAP_SERIALIZER);

    /** Ticks a vehicle counts as firing after a shot. */
    private static final int FIRING_TICKS = 5;
    /** Share of the full gear travel done per tick. */
    private static final float GEAR_STEP = 0.1F;

    // Moving-part state, as SBW's renderer reads it.
    private float absoluteSpeed, targetSpeed, power, planeBreak, cannonRecoilForce;
    private float turretYRot, turretXRot, gunYRot, gunXRot;
    private float leftWheelRot, rightWheelRot, leftTrack, rightTrack, propellerRot, synchedGearRot, roll;
    // Previous-frame and client-local copies, written on client dummies.
    private float prevRoll, absoluteSpeedLerp, turretYRotO, turretXRotO, gunYRotO, gunXRotO;
    private float leftWheelRotO, rightWheelRotO, leftTrackO, rightTrackO, propellerRotO, synchedPropellerRot, gearRot;
    private int cannonRecoilTime;
    private boolean engineStart, engineStartOver, gearUp, hoverMode, wreck;
    private int firingTicks;
    private AnimationInstance animation;

    protected VehicleEntity(EntityType<? extends VehicleEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData data) {
        data.define(GUN_DATA_MAP, createGunData());
    }

    /** Each weapon by name with a fresh GunData; called once, from the constructor. */
    protected abstract Map<String, GunData> createGunData();

    /** The model's animation names. */
    protected abstract List<String> animationNames();

    /** Length of one loop of the track texture animation; 0 for a vehicle without tracks. */
    public abstract int getTrackAnimationLength();

    public Map<String, GunData> getGunDataMap() {
        return getEntityData().get(GUN_DATA_MAP);
    }

    /** Client only: the model's animation instance, made on first use; null on the server. */
    public AnimationInstance getAnimationInstance() {
        if (!level().isClientSide()) {
            return null;
        }
        if (animation == null) {
            animation = new AnimationInstance(animationNames());
        }
        return animation;
    }

    /** Besides moving: the gear travels toward its commanded end and the firing state runs out. */
    @Override
    public void tick() {
        super.tick();
        float target = gearUp ? 1.0F : 0.0F;
        if (synchedGearRot < target) {
            synchedGearRot = Math.min(target, synchedGearRot + GEAR_STEP);
        } else if (synchedGearRot > target) {
            synchedGearRot = Math.max(target, synchedGearRot - GEAR_STEP);
        }
        gearRot = synchedGearRot;
        if (firingTicks > 0) {
            firingTicks--;
        }
    }

    /**
     * Host side: fires one round of a weapon. The barrel is the one the round belongs to (cycling with the fire
     * index, or the last loaded one for ammo-bound weapons); the projectile leaves it along the vehicle's facing
     * and is added to a server level. ShootEvent.Post is posted before the ammo and fire index move on.
     * Returns the projectile, or null for an unknown or empty weapon.
     */
    public Entity shoot(String weapon, Entity shooter) {
        GunData data = getGunDataMap().get(weapon);
        if (data == null || data.getAmmo().get() <= 0) {
            return null;
        }
        ShootPos shootPos = data.get(GunProp.SHOOT_POS);
        List<Vec3> positions = shootPos.getPositions();
        Vec3 offset = Vec3.ZERO;
        if (!positions.isEmpty()) {
            int barrel = shootPos.getBoundUpWithAmmoAmount()
                    ? Math.min(data.getAmmo().get() - 1, positions.size() - 1)
                    : Math.floorMod(data.getFireIndex().get(), positions.size());
            offset = rotateYaw(positions.get(barrel), getYRot());
        }
        Vec3 muzzle = position().add(offset);
        double yaw = Math.toRadians(getYRot());
        double pitch = Math.toRadians(getXRot());
        Vec3 direction = new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));

        ProjectileInfo info = data.get(GunProp.PROJECTILE);
        Entity projectile = EntityType.byString(info.getItemId()).map(type -> (Entity) type.create(level())).orElse(null);
        if (projectile != null) {
            projectile.setPos(muzzle.x, muzzle.y, muzzle.z);
            projectile.setYRot(getYRot());
            projectile.setXRot(getXRot());
            projectile.setOldPosAndRot();
            projectile.setDeltaMovement(direction.scale(info.getSpeed()));
            if (projectile instanceof Projectile p) {
                p.setOwner(shooter != null ? shooter : this);
            }
            if (level() instanceof ServerLevel serverLevel) {
                serverLevel.addFreshEntity(projectile);
            }
        }
        NeoForge.EVENT_BUS.post(new ShootEvent.Post(new ShootParameters(this, shooter, data, muzzle, direction)));
        data.getAmmo().decrementAndGet();
        data.getFireIndex().incrementAndGet();
        firingTicks = FIRING_TICKS;
        return projectile;
    }

    // Local offsets have +z forward; yaw 0 faces +z and yaw 90 faces -x.
    private static Vec3 rotateYaw(Vec3 local, float yawDegrees) {
        double yaw = Math.toRadians(yawDegrees);
        double cos = Math.cos(yaw);
        double sin = Math.sin(yaw);
        return new Vec3(local.x * cos - local.z * sin, local.y, local.x * sin + local.z * cos);
    }

    public boolean isFiring() {
        return firingTicks > 0;
    }

    /** Running once started and past its start-up. */
    public boolean engineRunning() {
        return engineStart && engineStartOver;
    }

    public void setEngineStart(boolean engineStart) {
        this.engineStart = engineStart;
    }

    public void setEngineStartOver(boolean engineStartOver) {
        this.engineStartOver = engineStartOver;
    }

    public boolean getGearUp() {
        return gearUp;
    }

    public void setGearUp(boolean gearUp) {
        this.gearUp = gearUp;
    }

    public boolean getHoverMode() {
        return hoverMode;
    }

    public void setHoverMode(boolean hoverMode) {
        this.hoverMode = hoverMode;
    }

    public boolean isWreck() {
        return wreck;
    }

    public void setWreck(boolean wreck) {
        this.wreck = wreck;
    }

    public int getCannonRecoilTime() {
        return cannonRecoilTime;
    }

    public void setCannonRecoilTime(int cannonRecoilTime) {
        this.cannonRecoilTime = cannonRecoilTime;
    }

    public float getAbsoluteSpeed() {
        return absoluteSpeed;
    }

    public void setAbsoluteSpeed(float absoluteSpeed) {
        this.absoluteSpeed = absoluteSpeed;
    }

    public float getTargetSpeed() {
        return targetSpeed;
    }

    public void setTargetSpeed(float targetSpeed) {
        this.targetSpeed = targetSpeed;
    }

    public float getPower() {
        return power;
    }

    public void setPower(float power) {
        this.power = power;
    }

    public float getPlaneBreak() {
        return planeBreak;
    }

    public void setPlaneBreak(float planeBreak) {
        this.planeBreak = planeBreak;
    }

    public float getCannonRecoilForce() {
        return cannonRecoilForce;
    }

    public void setCannonRecoilForce(float cannonRecoilForce) {
        this.cannonRecoilForce = cannonRecoilForce;
    }

    public float getTurretYRot() {
        return turretYRot;
    }

    public void setTurretYRot(float turretYRot) {
        this.turretYRot = turretYRot;
    }

    public float getTurretXRot() {
        return turretXRot;
    }

    public void setTurretXRot(float turretXRot) {
        this.turretXRot = turretXRot;
    }

    public float getGunYRot() {
        return gunYRot;
    }

    public void setGunYRot(float gunYRot) {
        this.gunYRot = gunYRot;
    }

    public float getGunXRot() {
        return gunXRot;
    }

    public void setGunXRot(float gunXRot) {
        this.gunXRot = gunXRot;
    }

    public float getLeftWheelRot() {
        return leftWheelRot;
    }

    public void setLeftWheelRot(float leftWheelRot) {
        this.leftWheelRot = leftWheelRot;
    }

    public float getRightWheelRot() {
        return rightWheelRot;
    }

    public void setRightWheelRot(float rightWheelRot) {
        this.rightWheelRot = rightWheelRot;
    }

    public float getLeftTrack() {
        return leftTrack;
    }

    public void setLeftTrack(float leftTrack) {
        this.leftTrack = leftTrack;
    }

    public float getRightTrack() {
        return rightTrack;
    }

    public void setRightTrack(float rightTrack) {
        this.rightTrack = rightTrack;
    }

    public float getPropellerRot() {
        return propellerRot;
    }

    public void setPropellerRot(float propellerRot) {
        this.propellerRot = propellerRot;
    }

    public float getSynchedGearRot() {
        return synchedGearRot;
    }

    public void setSynchedGearRot(float synchedGearRot) {
        this.synchedGearRot = synchedGearRot;
    }

    public float getRoll() {
        return roll;
    }

    public void setRoll(float roll) {
        this.roll = roll;
    }

    public void setPrevRoll(float prevRoll) {
        this.prevRoll = prevRoll;
    }

    public void setAbsoluteSpeedLerp(float absoluteSpeedLerp) {
        this.absoluteSpeedLerp = absoluteSpeedLerp;
    }

    public void setTurretYRotO(float turretYRotO) {
        this.turretYRotO = turretYRotO;
    }

    public void setTurretXRotO(float turretXRotO) {
        this.turretXRotO = turretXRotO;
    }

    public void setGunYRotO(float gunYRotO) {
        this.gunYRotO = gunYRotO;
    }

    public void setGunXRotO(float gunXRotO) {
        this.gunXRotO = gunXRotO;
    }

    public void setLeftWheelRotO(float leftWheelRotO) {
        this.leftWheelRotO = leftWheelRotO;
    }

    public void setRightWheelRotO(float rightWheelRotO) {
        this.rightWheelRotO = rightWheelRotO;
    }

    public void setLeftTrackO(float leftTrackO) {
        this.leftTrackO = leftTrackO;
    }

    public void setRightTrackO(float rightTrackO) {
        this.rightTrackO = rightTrackO;
    }

    public void setPropellerRotO(float propellerRotO) {
        this.propellerRotO = propellerRotO;
    }

    public void setSynchedPropellerRot(float synchedPropellerRot) {
        this.synchedPropellerRot = synchedPropellerRot;
    }

    public void setGearRot(float gearRot) {
        this.gearRot = gearRot;
    }
}
