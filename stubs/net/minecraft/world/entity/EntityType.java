// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.EntityType: a kind of entity with its size, client
// tracking range and factory.
package net.minecraft.world.entity;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    /** Players are made by the server when they join, never by their type. */
    public static final EntityType<Player> PLAYER = new EntityType<>((type, level) -> null, 0.6F, 1.8F, 32);

    static {
        BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.fromNamespaceAndPath("minecraft", "player"), PLAYER);
    }

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    private final EntityFactory<T> factory;
    private final float width;
    private final float height;
    private final int clientTrackingRange;

    public EntityType(EntityFactory<T> factory, float width, float height, int clientTrackingRange) {
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.clientTrackingRange = clientTrackingRange;
    }

    /** The type registered under the id, if any; a malformed id finds nothing. */
    public static Optional<EntityType<?>> byString(String id) {
        try {
            return Optional.ofNullable(BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(id)));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    /** A new entity of this type in the level, not yet added to it. */
    public T create(Level level) {
        return factory.create(this, level);
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /** In chunks. */
    public int clientTrackingRange() {
        return clientTrackingRange;
    }
}
