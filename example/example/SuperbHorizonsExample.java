// The start: runs the mod in the stand-in host and prints what reaches the client, what each render pass drew,
// the fire effects, the trails, the debug-beside ghost and the Distant Horizons passes.
package example;

import com.atsuishio.superbwarfare.entity.vehicle.HelicopterEntity;
import com.atsuishio.superbwarfare.entity.vehicle.TankEntity;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.init.ModEntities;
import com.seibel.distanthorizons.api.methods.events.DhApiEventRegister;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBeforeApplyShaderRenderEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiCancelableEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;
import com.weltatra.superbhorizons.Config;
import com.weltatra.superbhorizons.client.GhostVehicle;
import com.weltatra.superbhorizons.client.GhostVehicleStore;
import com.weltatra.superbhorizons.network.GhostSnapshotPacket;

import java.util.List;
import java.util.Locale;

import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.Entity;

public final class SuperbHorizonsExample {
    // The camera looks east (+x), toward the vehicles.
    private static final float EAST = -90f;

    /**
     * Host.loadMod must run first, because it builds the mod and its subscribers. The DH listener
     * below splits the passes only if it registers after the mod's early hook and before the first
     * frame, which registers the late one.
     */
    public static void main(String[] args) {
        Host.loadMod(true);
        // A Distant Horizons add-on registered between the mod's early and late hooks: it counts the draws so far,
        // which splits the DH draws by pass.
        int[] early = new int[1];
        DhApiEventRegister.on(DhApiBeforeApplyShaderRenderEvent.class, new DhApiBeforeApplyShaderRenderEvent() {
            @Override
            public void beforeRender(DhApiCancelableEventParam<DhApiRenderParam> input) {
                // The dispatcher's draw list keeps growing through a frame until clearDraws, so
                // this size is the index where the draws made after the early DH pass begin.
                early[0] = Minecraft.getInstance().getEntityRenderDispatcher().draws().size();
            }
        });
        // Set through the spec, as a user's config file would.
        Config.GHOST_PROJECTILES.set(true);
        Config.GHOST_TRAILS.set(true);
        Config.GHOST_STYLE.set("model");

        Host host = new Host();
        host.spawn(ModEntities.TANK, 40, 64, 5, EAST);          // closer than minGhostDistance
        TankEntity near = host.spawn(ModEntities.TANK, 120, 64, 0, EAST);
        TankEntity mid = host.spawn(ModEntities.TANK, 150, 64, 10, EAST);
        TankEntity gunner = host.spawn(ModEntities.TANK, 300, 64, -20, EAST);
        HelicopterEntity heli = host.spawn(ModEntities.HELICOPTER, 600, 80, 30, EAST);
        host.spawn(ModEntities.TANK, 5000, 64, 0, EAST);        // farther than maxGhostDistance
        // Turret yaw, gun pitch and the helicopter's engine flags are set before the first tick,
        // so the very first snapshot already carries them.
        gunner.setTurretYRot(30f);
        gunner.setGunXRot(-5f);
        heli.setEngineStart(true);
        heli.setEngineStartOver(true);

        System.out.println("== server: snapshots reaching the client (no client level yet)");
        // One tick runs before the shot, so the shot can only appear in later snapshots. The
        // client has not joined, so printStore shows what the store holds without a client level.
        host.tick(1);
        gunner.shoot("MainGun", null);
        host.tick(8);
        printSnapshots(host);
        printStore();

        System.out.println("\n== client: vanilla ghost pass (ghostStyle=model)");
        // With true, the host opens an 854 by 480 window if none exists, and frames need that
        // window to draw anything.
        host.joinClient(true);
        host.tick(8);
        frame(host);
        printDraws(host);

        System.out.println("\n== client: a shot from the far tank, and the helicopter raising its gear");
        gunner.shoot("MainGun", null);
        heli.setGearUp(true);
        // Every one of the 16 ticks is followed by a frame, so client effects advance frame by
        // frame. frame() clears the draws each time, but nothing here clears the client level's
        // particles.
        for (int i = 0; i < 16; i++) {
            host.tick(1);
            frame(host);
        }
        printFireEffects(host, gunner, heli);

        System.out.println("\n== client: debug log and the debug ghost beside the real vehicle");
        Config.DEBUG_LOG.set(true);
        Config.DEBUG_GHOST_BESIDE_REAL.set(true);
        host.tick(8);
        frame(host);
        printDraws(host);
        // Both debug flags are switched off before the DH section, so its draw counts include no
        // debug ghost.
        Config.DEBUG_GHOST_BESIDE_REAL.set(false);
        Config.DEBUG_LOG.set(false);

        System.out.println("\n== Distant Horizons: the early and late passes (ghostStyle=dhModel)");
        Config.GHOST_STYLE.set("dhModel");
        host.tick(8);
        frame(host);
        // Draw order within the frame is: real entities in [0, realCount), the early DH pass up to
        // early[0], then the late DH pass after it.
        List<EntityRenderDispatcher.Draw> draws = Minecraft.getInstance().getEntityRenderDispatcher().draws();
        int realCount = realDraws(host, draws);
        print("early DH pass", host, draws.subList(realCount, early[0]));
        print("late DH pass", host, draws.subList(early[0], draws.size()));

        System.out.println("\n== Distant Horizons with an Iris shader pack: LOD occlusion");
        // The shader pack is on for exactly one frame, so only that frame's DH passes run with it.
        IrisApi.getInstance().setShaderPackInUse(true);
        frame(host);
        draws = Minecraft.getInstance().getEntityRenderDispatcher().draws();
        print("DH passes with the shader pack", host, draws.subList(realDraws(host, draws), draws.size()));
        IrisApi.getInstance().setShaderPackInUse(false);

        System.out.println("\n== logout");
        // The store size is read after disconnect, which shows whether logout cleared the ghosts.
        Minecraft.getInstance().disconnect();
        System.out.println("ghosts in the store after logout: " + GhostVehicleStore.all().size());
        host.server.stopServer();
    }

    /**
     * Clearing the dispatcher first leaves draws() holding exactly this frame's draws.
     */
    private static void frame(Host host) {
        Minecraft.getInstance().getEntityRenderDispatcher().clearDraws();
        host.frame(EAST);
    }

    private static void printSnapshots(Host host) {
        // The cast inside the loop assumes that every payload the player's connection received is
        // a GhostSnapshotPacket.
        List<CustomPacketPayload> received = host.player.connection.received();
        System.out.println(received.size() + " snapshots, " + host.player.connection.getSentBytes() + " bytes");
        for (CustomPacketPayload payload : received) {
            System.out.println("snapshot:");
            for (GhostSnapshotPacket.Entry e : ((GhostSnapshotPacket) payload).entries) {
                StringBuilder shots = new StringBuilder();
                for (GhostSnapshotPacket.Shot s : e.shots) {
                    // Each shot prints as weapon#index, for example MainGun#0, and the muzzle is
                    // appended only when it is non-zero.
                    shots.append(' ').append(s.weaponName).append('#').append(s.index)
                            .append(s.muzzle != 0 ? "(muzzle " + s.muzzle + ")" : "");
                }
                System.out.println(String.format(Locale.ROOT,
                        "  #%d %s at (%.1f, %.1f, %.1f) animation=%s shots=[%s] gunData=%s%s",
                        e.entityId, e.isProjectile() ? "projectile" : "vehicle", e.x, e.y, e.z,
                        e.animation != null, shots.toString().trim(),
                        e.gunData != null ? e.gunData.length + " bytes" : "-",
                        e.isProjectile() ? " owner=#" + e.ownerId : ""));
            }
        }
        // Clearing the received list makes the next call print only the snapshots sent after this
        // one.
        received.clear();
    }

    private static void printStore() {
        for (GhostVehicle g : GhostVehicleStore.all()) {
            System.out.println(String.format(Locale.ROOT, "store: ghost #%d type=%d %s at (%.1f, %.1f, %.1f)",
                    g.entityId, g.typeId, g.projectile ? "projectile" : "vehicle", g.x, g.y, g.z));
        }
    }

    // The host draws the real client entities first; the ghost passes come after them.
    private static int realDraws(Host host, List<EntityRenderDispatcher.Draw> draws) {
        // This counts the leading draws whose entity is the very object the client level holds
        // under that id, and stops at the first that is not. A ghost's dummy fails the test, so
        // two real tanks followed by a dummy give 2.
        int n = 0;
        while (n < draws.size() && host.clientLevel.getEntity(draws.get(n).entity().getId()) == draws.get(n).entity()) n++;
        return n;
    }

    private static void printDraws(Host host) {
        List<EntityRenderDispatcher.Draw> draws = Minecraft.getInstance().getEntityRenderDispatcher().draws();
        int real = realDraws(host, draws);
        print("real entities", host, draws.subList(0, real));
        print("vanilla ghost pass", host, draws.subList(real, draws.size()));
        // A ghost whose dummy is missing from the draws after the real ones, while its real entity
        // exists on the client, is reported as left to that entity.
        for (GhostVehicle g : GhostVehicleStore.all()) {
            Entity dummy = g.getDummy(host.clientLevel);
            boolean drawn = draws.subList(real, draws.size()).stream().anyMatch(d -> d.entity() == dummy);
            if (!drawn && host.clientLevel.getEntity(g.entityId) != null) {
                System.out.println("  ghost #" + g.entityId + " left to the real entity");
            }
        }
    }

    private static void print(String pass, Host host, List<EntityRenderDispatcher.Draw> draws) {
        System.out.println(pass + ": " + draws.size() + " drawn");
        for (EntityRenderDispatcher.Draw d : draws) {
            // Vehicle state is appended only for VehicleEntity draws; other entities get an empty
            // suffix.
            String state = d.entity() instanceof VehicleEntity v ? String.format(Locale.ROOT,
                    " turretYaw=%.1f gunPitch=%.1f engine=%s gunData=%s", v.getTurretYRot(), v.getGunXRot(),
                    v.engineRunning(), v.getGunDataMap().keySet()) : "";
            // A ghost's dummy is named by its ghost's id.
            int id = GhostVehicleStore.all().stream().filter(g -> g.getDummy(host.clientLevel) == d.entity())
                    .mapToInt(g -> g.entityId).findFirst().orElse(d.entity().getId());
            System.out.println(String.format(Locale.ROOT, "  #%d %s at camera+(%.1f, %.1f, %.1f) yaw=%.1f light=%d%s",
                    id, d.entity().getClass().getSimpleName(), d.x(), d.y(), d.z(), d.yRot(),
                    d.light(), state));
        }
    }

    private static void printFireEffects(Host host, TankEntity gunner, HelicopterEntity heli) {
        // Particles are split by name: any whose options mention smoke or flash count as muzzle
        // particles, and every other particle counts toward the trail.
        long muzzle = host.clientLevel.particles().stream()
                .filter(p -> p.options().toString().contains("smoke") || p.options().toString().contains("flash")).count();
        long trail = host.clientLevel.particles().size() - muzzle;
        System.out.println("muzzle particles: " + muzzle + ", trail particles: " + trail);
        // At most the first three particles are printed, as a sample.
        host.clientLevel.particles().stream().limit(3)
                .forEach(p -> System.out.println(String.format(Locale.ROOT, "  particle %s at (%.1f, %.1f, %.1f)",
                        p.options(), p.x(), p.y(), p.z())));
        for (VehicleEntity v : List.of(gunner, heli)) {
            // A vehicle with no ghost, or whose dummy is not a VehicleEntity, prints no animation
            // calls.
            GhostVehicle ghost = GhostVehicleStore.get(v.getId());
            Entity dummy = ghost != null ? ghost.getDummy(host.clientLevel) : null;
            if (dummy instanceof VehicleEntity d) {
                System.out.println("ghost #" + v.getId() + " animation calls: " + d.getAnimationInstance().getCalls());
            }
        }
    }
}
