// Stand-in for a Superb Warfare helicopter (an invented plain one): twin wing guns firing bullets in turn, a rocket
// pod whose tube follows the remaining rounds, and landing gear animations.
package com.atsuishio.superbwarfare.entity.vehicle;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.ProjectileInfo;
import com.atsuishio.superbwarfare.data.gun.ShootPos;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class HelicopterEntity extends VehicleEntity {
    public HelicopterEntity(EntityType<HelicopterEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected Map<String, GunData> createGunData() {
        Map<String, GunData> map = new LinkedHashMap<>();
        map.put("WingGun", new GunData(new ShootPos(List.of(new Vec3(-1.5, 0.8, 2.0), new Vec3(1.5, 0.8, 2.0)), false),
                new ProjectileInfo("superbwarfare:projectile", 14.0F), 500));
        map.put("RocketPod", new GunData(new ShootPos(List.of(new Vec3(-2.0, 0.6, 1.0), new Vec3(-2.0, 0.3, 1.0),
                        new Vec3(2.0, 0.6, 1.0), new Vec3(2.0, 0.3, 1.0)), true),
                new ProjectileInfo("superbwarfare:cannon_shell", 6.0F), 4));
        return map;
    }

    @Override
    protected List<String> animationNames() {
        return List.of("animation.helicopter.gear_up", "animation.helicopter.gear_down",
                "animation.helicopter.fire_wing_gun");
    }

    @Override
    public int getTrackAnimationLength() {
        return 0;
    }
}
