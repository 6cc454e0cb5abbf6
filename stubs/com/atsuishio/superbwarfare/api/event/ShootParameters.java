// Stand-in for Superb Warfare's shot description carried by its ShootEvent: who supplied the ammo, who fired, the
// weapon's GunData, and the muzzle position and direction.
package com.atsuishio.superbwarfare.api.event;

import com.atsuishio.superbwarfare.data.gun.GunData;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ShootParameters {
    public final Entity ammoSupplier;
    public final Entity shooter;
    public final GunData data;
    public final Vec3 shootPosition;
    public final Vec3 shootDirection;

    public ShootParameters(Entity ammoSupplier, Entity shooter, GunData data, Vec3 shootPosition, Vec3 shootDirection) {
        this.ammoSupplier = ammoSupplier;
        this.shooter = shooter;
        this.data = data;
        this.shootPosition = shootPosition;
        this.shootDirection = shootDirection;
    }
}
