// Stand-in for a Superb Warfare tank (an invented plain one): a tracked vehicle with a main gun firing cannon shells
// and a machine gun firing bullets; no landing gear.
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

public class TankEntity extends VehicleEntity {
    public TankEntity(EntityType<TankEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected Map<String, GunData> createGunData() {
        Map<String, GunData> map = new LinkedHashMap<>();
        map.put("MainGun", new GunData(new ShootPos(List.of(new Vec3(0, 2.2, 4.5)), false),
                new ProjectileInfo("superbwarfare:cannon_shell", 8.0F), 20));
        map.put("MachineGun", new GunData(new ShootPos(List.of(new Vec3(0.6, 2.6, 1.0)), false),
                new ProjectileInfo("superbwarfare:projectile", 12.0F), 250));
        return map;
    }

    @Override
    protected List<String> animationNames() {
        return List.of("animation.tank.fire_main_gun", "animation.tank.fire_machine_gun");
    }

    @Override
    public int getTrackAnimationLength() {
        return 100;
    }
}
