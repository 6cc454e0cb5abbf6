package com.weltatra.superbhorizons.client;

import static org.junit.jupiter.api.Assertions.*;

import com.atsuishio.superbwarfare.entity.vehicle.TankEntity;
import com.atsuishio.superbwarfare.init.ModEntities;

import example.Host;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RealRenderTrackerTest {
    @BeforeAll
    static void start() {
        Host.loadMod(false);
    }

    @Test
    void tracksRenderedGhostEntitiesAcrossFrames() {
        Host host = new Host();
        TankEntity far = host.spawn(ModEntities.TANK, 300, 64, -20, -90f);
        host.joinClient(true);
        host.tick(8);
        int id = far.getId();
        // the real entity's client copy, moving from x 296 to 300
        TankEntity real = ModEntities.TANK.create(host.clientLevel);
        real.setId(id);
        real.setPos(296, 64, -20);
        real.setOldPosAndRot();
        real.setPos(300, 64, -20);

        // the mixin's call from the host's entity render, in the first frame only
        RealRenderTracker.onRenderEntity(real, 0.25f);
        EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        int[] drawn = new int[3];
        boolean[] recent = new boolean[3];
        for (int f = 0; f < 3; f++) {
            dispatcher.clearDraws();
            host.frame(-90f);
            drawn[f] = dispatcher.draws().size();
            recent[f] = RealRenderTracker.renderedRecently(id);
        }
        // recent for the frame just ended, not one later; the ghost is left to the real entity meanwhile
        assertArrayEquals(new boolean[] {true, false, false}, recent);
        assertArrayEquals(new int[] {0, 0, 1}, drawn);
        assertArrayEquals(new double[] {297, 64, -20}, RealRenderTracker.lastRenderPos(id), 1e-9);

        // only ghost entities are tracked; clear forgets everything
        TankEntity other = ModEntities.TANK.create(host.clientLevel);
        RealRenderTracker.onRenderEntity(other, 1f);
        assertNull(RealRenderTracker.lastRenderPos(other.getId()));
        RealRenderTracker.onRenderEntity(real, 1f);
        RealRenderTracker.clear();
        assertFalse(RealRenderTracker.renderedRecently(id));
        assertNull(RealRenderTracker.lastRenderPos(id));
    }
}
