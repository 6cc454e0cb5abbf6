// Stand-in for Minecraft 1.21.1's net.minecraft.client.multiplayer.ClientLevel: client copies of the server entities
// within tracking range (same ids), loaded chunks around the player, plain light, and a record of spawned particles.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClientLevel extends Level {
    /** One particle passed to addAlwaysVisibleParticle. */
    public record Particle(ParticleOptions options, boolean force, double x, double y, double z,
                           double dx, double dy, double dz) {}

    private final ServerLevel source;
    private final ServerPlayer player;
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final ClientChunkCache chunkSource = new ClientChunkCache();
    private final DimensionSpecialEffects effects;
    private final Map<Long, Integer> blockLight = new HashMap<>();
    private final List<Particle> particles = new ArrayList<>();

    /** Host side: the client view of {@code source} as seen by {@code player}. */
    public ClientLevel(ServerLevel source, ServerPlayer player) {
        super(source.dimension(), true);
        this.source = source;
        this.player = player;
        this.effects = new DimensionSpecialEffects(source.dimension().location().getPath().equals("the_nether"));
        follow();
    }

    /** Host side, once per client tick: entity copies follow the server. */
    public void tick() {
        follow();
    }

    private void follow() {
        chunkSource.setCenter(player.blockPosition().getX() >> 4, player.blockPosition().getZ() >> 4);
        var server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        int viewDistance = server.getPlayerList().getViewDistance();
        Minecraft.getInstance().options.setServerRenderDistance(viewDistance);
        trackFrom(source, player, viewDistance);
    }

    /** Keeps one copy per server entity within min(type range, view distance) horizontally of the player. */
    public void trackFrom(ServerLevel level, ServerPlayer viewer, int viewDistance) {
        Set<Integer> seen = new HashSet<>();
        // a player gone to another dimension sees nothing of this one
        Iterable<Entity> candidates = viewer.level() == level ? level.getAllEntities() : List.of();
        for (Entity e : candidates) {
            if (e == viewer || e.isRemoved()) continue;
            double range = Math.min(e.getType().clientTrackingRange(), viewDistance) * 16.0;
            double dx = e.getX() - viewer.getX();
            double dz = e.getZ() - viewer.getZ();
            if (dx * dx + dz * dz > range * range) continue;
            Entity copy = entities.get(e.getId());
            if (copy == null) {
                copy = e.getType().create(this);
                if (copy == null) continue;
                copy.setId(e.getId());
                copy.setPos(e.getX(), e.getY(), e.getZ());
                copy.setYRot(e.getYRot());
                copy.setXRot(e.getXRot());
                entities.put(e.getId(), copy);
            }
            copy.setOldPosAndRot();
            copy.setPos(e.getX(), e.getY(), e.getZ());
            copy.setYRot(e.getYRot());
            copy.setXRot(e.getXRot());
            copy.setDeltaMovement(e.getDeltaMovement());
            copy.tickCount = e.tickCount;
            seen.add(e.getId());
        }
        List<Entity> gone = new ArrayList<>();
        for (Entity copy : entities.values()) {
            if (!seen.contains(copy.getId())) gone.add(copy);
        }
        for (Entity copy : gone) copy.discard();
    }

    @Override
    public void onEntityRemoved(Entity entity) {
        entities.remove(entity.getId(), entity);
    }

    @Override
    public Entity getEntity(int id) {
        return entities.get(id);
    }

    public Iterable<Entity> entitiesForRendering() {
        return Collections.unmodifiableCollection(entities.values());
    }

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    public DimensionSpecialEffects effects() {
        return effects;
    }

    public void addAlwaysVisibleParticle(ParticleOptions options, boolean force, double x, double y, double z,
                                         double dx, double dy, double dz) {
        particles.add(new Particle(options, force, x, y, z, dx, dy, dz));
    }

    /** Host side: the particles spawned so far. */
    public List<Particle> particles() {
        return particles;
    }

    /** Host side: a block light level (0..15) at a position; unset positions are 0. */
    public void setBlockLight(BlockPos pos, int level) {
        blockLight.put(key(pos), level);
    }

    /** Packed light at a position: sky 15 in loaded chunks and 0 outside, block light as set. */
    public int getLightColor(BlockPos pos) {
        int sky = chunkSource.hasChunk(pos.getX() >> 4, pos.getZ() >> 4) ? 15 : 0;
        return LightTexture.pack(blockLight.getOrDefault(key(pos), 0), sky);
    }

    private static long key(BlockPos pos) {
        return ((long) pos.getX() & 0x3FFFFFFL) << 38 | ((long) pos.getZ() & 0x3FFFFFFL) << 12 | (pos.getY() & 0xFFFL);
    }
}
