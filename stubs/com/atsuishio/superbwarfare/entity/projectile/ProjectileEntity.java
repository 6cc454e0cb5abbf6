// Stand-in for Superb Warfare's com.atsuishio.superbwarfare.entity.projectile.ProjectileEntity: a bullet, with its
// tracer colour.
package com.atsuishio.superbwarfare.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public class ProjectileEntity extends Projectile {
    private float[] rgb = {1.0F, 1.0F, 1.0F};

    public ProjectileEntity(EntityType<ProjectileEntity> type, Level level) {
        super(type, level);
    }

    public float[] getRGB() {
        return rgb;
    }

    public void setRGB(float[] rgb) {
        this.rgb = rgb.clone();
    }
}
