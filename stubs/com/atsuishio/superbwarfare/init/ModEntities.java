// Stand-in for Superb Warfare's com.atsuishio.superbwarfare.init.ModEntities: its entity types, registered under
// "superbwarfare:..." ids the way the host registers a loaded mod's types.
package com.atsuishio.superbwarfare.init;

import com.atsuishio.superbwarfare.entity.projectile.CannonShellEntity;
import com.atsuishio.superbwarfare.entity.projectile.ProjectileEntity;
import com.atsuishio.superbwarfare.entity.vehicle.HelicopterEntity;
import com.atsuishio.superbwarfare.entity.vehicle.TankEntity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

public final class ModEntities {
    // Tracking ranges are in chunks.
    public static final EntityType<TankEntity> TANK = new EntityType<>(TankEntity::new, 4.0F, 2.6F, 10);
    public static final EntityType<HelicopterEntity> HELICOPTER = new EntityType<>(HelicopterEntity::new, 3.0F, 3.5F, 10);
    public static final EntityType<CannonShellEntity> CANNON_SHELL = new EntityType<>(CannonShellEntity::new, 0.5F, 0.5F, 4);
    public static final EntityType<ProjectileEntity> PROJECTILE = new EntityType<>(ProjectileEntity::new, 0.25F, 0.25F, 4);

    private static boolean registered;

    private ModEntities() {
    }

    /** Host side: registers the types once; later calls do nothing. */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        register("tank", TANK);
        register("helicopter", HELICOPTER);
        register("cannon_shell", CANNON_SHELL);
        register("projectile", PROJECTILE);
    }

    private static void register(String path, EntityType<?> type) {
        BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.fromNamespaceAndPath("superbwarfare", path), type);
    }
}
