// Stand-in for Superb Warfare's com.atsuishio.superbwarfare.entity.projectile.CannonShellEntity: a tank shell.
package com.atsuishio.superbwarfare.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class CannonShellEntity extends FastThrowableProjectile {
    public CannonShellEntity(EntityType<CannonShellEntity> type, Level level) {
        super(type, level);
    }
}
