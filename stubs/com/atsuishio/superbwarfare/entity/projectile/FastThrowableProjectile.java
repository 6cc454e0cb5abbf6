// Stand-in for Superb Warfare's com.atsuishio.superbwarfare.entity.projectile.FastThrowableProjectile: the common
// parent of its shells and rockets, with the tick count it syncs to clients.
package com.atsuishio.superbwarfare.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public abstract class FastThrowableProjectile extends Projectile {
    private int syncedTick;

    protected FastThrowableProjectile(EntityType<? extends FastThrowableProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
        syncedTick++;
    }

    public void setSyncedTick(int syncedTick) {
        this.syncedTick = syncedTick;
    }
}
