// The host's part, done as NeoForge and Minecraft do it: the mod bus, the mod's constructor, payload registration,
// the event subscribers, then a server with one level and one player and the client beside it.
package example;

import com.atsuishio.superbwarfare.init.ModEntities;
import com.mojang.authlib.GameProfile;
import com.weltatra.superbhorizons.SuperbHorizons;
import com.weltatra.superbhorizons.client.GhostRenderer;
import com.weltatra.superbhorizons.server.VehicleTracker;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class Host {
    public final MinecraftServer server = new MinecraftServer();
    public final ServerLevel level = new ServerLevel(Level.OVERWORLD);
    public final ServerPlayer player = new ServerPlayer(level, new GameProfile(UUID.randomUUID(), "Steve"));
    public ClientLevel clientLevel;

    /** Loads the mod once per process, as NeoForge does, with Distant Horizons present or not. */
    public static void loadMod(boolean distantHorizons) {
        FMLEnvironment.dist = Dist.CLIENT;
        ModList.get().setLoaded("distanthorizons", distantHorizons);
        ModEntities.register();
        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        new SuperbHorizons(modBus, new ModContainer(SuperbHorizons.MODID));
        modBus.post(new RegisterPayloadHandlersEvent());
        NeoForge.EVENT_BUS.register(VehicleTracker.class);
        NeoForge.EVENT_BUS.register(GhostRenderer.class);
    }

    /** A server with the player standing at the origin. */
    public Host() {
        server.addLevel(level);
        player.setPos(0, 64, 0);
        server.getPlayerList().placeNewPlayer(player);
    }

    public <T extends Entity> T spawn(EntityType<T> type, double x, double y, double z, float yRot) {
        T entity = type.create(level);
        entity.setPos(x, y, z);
        entity.setYRot(yRot);
        entity.setOldPosAndRot();
        level.addFreshEntity(entity);
        return entity;
    }

    /** The player's client joins the world; with a window, frames can be drawn. */
    public void joinClient(boolean window) {
        Minecraft mc = Minecraft.getInstance();
        if (window && mc.getWindow() == null) mc.initRender(854, 480);
        clientLevel = new ClientLevel(level, player);
        mc.joinLevel(clientLevel);
    }

    /** Game ticks: each the server, then the client (which runs what the network handed over). */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
            Minecraft.getInstance().tick();
        }
    }

    /** Game ticks, each followed by a frame looking along yRot. */
    public void play(int ticks, float yRot) {
        for (int i = 0; i < ticks; i++) {
            tick(1);
            frame(yRot);
        }
    }

    /** One frame from the player's eyes, looking along yRot. */
    public void frame(float yRot) {
        Minecraft mc = Minecraft.getInstance();
        mc.gameRenderer.getMainCamera().setup(player.position().add(new Vec3(0, 1.62, 0)), 0f, yRot);
        mc.renderFrame(1.0f);
    }
}
