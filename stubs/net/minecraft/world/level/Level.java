// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.Level: a dimension with its side, random source and
// entities by id (the server and client levels hold them).
package net.minecraft.world.level;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

public abstract class Level {
    private static final ResourceKey<Registry<Level>> DIMENSION =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("minecraft", "dimension"));
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(DIMENSION, ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"));
    public static final ResourceKey<Level> NETHER =
            ResourceKey.create(DIMENSION, ResourceLocation.fromNamespaceAndPath("minecraft", "the_nether"));

    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final boolean isClientSide;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    /** This host has no data-driven registries to hand out. */
    public RegistryAccess registryAccess() {
        return RegistryAccess.EMPTY;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public abstract Entity getEntity(int id);

    /** Called by {@link Entity#discard()}; a level that holds the entity drops it here. */
    public void onEntityRemoved(Entity entity) {
    }
}
