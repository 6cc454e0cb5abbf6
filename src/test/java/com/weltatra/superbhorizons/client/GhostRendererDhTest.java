/*
 * Tests the ghost renderer with Distant Horizons present. A HIGHEST-priority AFTER_WEATHER
 * listener records how many draws came before the vanilla ghost pass, which splits each frame into
 * before and in that pass. The far tank's dummy is then looked for on each side under the dhModel
 * and model styles. A second test checks that a tank whose real entity shows, just inside the fade
 * zone, plays its fire animation but gives no particles.
 */
package com.weltatra.superbhorizons.client;

import static org.junit.jupiter.api.Assertions.*;

import com.atsuishio.superbwarfare.entity.vehicle.TankEntity;
import com.atsuishio.superbwarfare.init.ModEntities;
import com.weltatra.superbhorizons.Config;

import example.Host;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GhostRendererDhTest {
    static Host host;

    @BeforeAll
    static void start() {
        Host.loadMod(true);
        host = new Host();
        host.joinClient(true);
    }

    @Test
    void ghostOutsideLoadedTerrainIsLeftToTheDhPass() {
        EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        // draws made before the vanilla ghost pass (real entities and the DH passes)
        int[] beforeVanilla = new int[1];
        // HIGHEST priority makes the count run before lower-priority AFTER_WEATHER listeners.
        // Every frame overwrites it, so it always describes the latest frame.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, RenderLevelStageEvent.class, e -> {
            if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_WEATHER) beforeVanilla[0] = dispatcher.draws().size();
        });
        TankEntity far = host.spawn(ModEntities.TANK, 300, 64, -20, -90f);
        host.play(8, -90f);
        Entity dummy = GhostVehicleStore.get(far.getId()).getDummy(host.clientLevel);

        Config.GHOST_STYLE.set("dhModel");
        // Under dhModel the far dummy is drawn only before the vanilla pass, by DH; under model it
        // is drawn only inside the vanilla pass.
        assertArrayEquals(new boolean[] {true, false}, drawnBeforeAndInVanillaPass(dummy, beforeVanilla));
        Config.GHOST_STYLE.set("model");
        assertArrayEquals(new boolean[] {false, true}, drawnBeforeAndInVanillaPass(dummy, beforeVanilla));
    }

    static boolean[] drawnBeforeAndInVanillaPass(Entity dummy, int[] beforeVanilla) {
        EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        dispatcher.clearDraws();
        host.frame(-90f);
        List<EntityRenderDispatcher.Draw> draws = dispatcher.draws();
        // The result is two flags: whether the dummy appears before the recorded index, and
        // whether it appears after it.
        return new boolean[] {draws.subList(0, beforeVanilla[0]).stream().anyMatch(d -> d.entity() == dummy),
                draws.subList(beforeVanilla[0], draws.size()).stream().anyMatch(d -> d.entity() == dummy)};
    }

    @Test
    void shotFromAShownTankInTheDhFadeZonePlaysOnlyTheAnimation() {
        // 144 blocks east: its real entity draws itself, and it lies just past the fade start (144)
        TankEntity tank = host.spawn(ModEntities.TANK, 144, 64, 0, -90f);
        host.play(8, -90f);
        host.clientLevel.particles().clear();
        tank.shoot("MainGun", null);
        host.play(4, -90f);
        // No particle at all: the shot's muzzle effects are left to the real tank, and only the
        // ghost's animation records the fire.
        assertEquals(List.of(), host.clientLevel.particles());
        TankEntity dummy = (TankEntity) GhostVehicleStore.get(tank.getId()).getDummy(host.clientLevel);
        assertEquals(List.of("fire main_gun 0"), dummy.getAnimationInstance().getCalls());
    }
}
