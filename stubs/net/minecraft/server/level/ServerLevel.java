// Stand-in for Minecraft 1.21.1's net.minecraft.server.level.ServerLevel: a server dimension holding its entities;
// adding one posts EntityJoinLevelEvent, removing one posts EntityLeaveLevelEvent.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

public class ServerLevel extends Level {
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();

    public ServerLevel(ResourceKey<Level> dimension) {
        super(dimension, false);
    }

    /** Adds an entity made for this level; false if it is removed or one with its id is already here. */
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entity.level() != this || entities.containsKey(entity.getId())) {
            return false;
        }
        entities.put(entity.getId(), entity);
        NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this));
        return true;
    }

    @Override
    public void onEntityRemoved(Entity entity) {
        if (entities.get(entity.getId()) == entity) {
            entities.remove(entity.getId());
            NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        }
    }

    @Override
    public Entity getEntity(int id) {
        return entities.get(id);
    }

    public Collection<Entity> getAllEntities() {
        return Collections.unmodifiableCollection(entities.values());
    }

    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (entity instanceof ServerPlayer player) {
                players.add(player);
            }
        }
        return players;
    }
}
