/*
 * Tests how the DH model style splits ghost drawing between DH's early hook, the late hook and the
 * vanilla ghost pass. The setup registers two add-on listeners that snapshot, at the early hook,
 * which ghosts DhModelRenderer has drawn, the dispatcher's draw count and the debug overlay state
 * of the far tank. It then spawns three tanks at 120, 150 and 300 blocks and draws one frame so
 * that the late hook exists. The tests compare those snapshots with the whole frame, and check
 * that DhDepthHook copies near, far and matrix from DH while ignoring bad plane pairs.
 */
package com.weltatra.superbhorizons.client;

import static org.junit.jupiter.api.Assertions.*;

import com.atsuishio.superbwarfare.entity.vehicle.TankEntity;
import com.atsuishio.superbwarfare.init.ModEntities;
import com.seibel.distanthorizons.api.methods.events.DhApiEventRegister;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBeforeApplyShaderRenderEvent;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBeforeRenderEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiCancelableEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;
import com.seibel.distanthorizons.api.objects.math.DhApiMat4f;
import com.weltatra.superbhorizons.Config;

import example.Host;

import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;

import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DhPassTest {
    private static final float EAST = -90f;
    private static Host host;
    private static TankEntity nearby, faded, far;
    // what a DH add-on registered between the early and the late hook sees
    private static DhApiRenderParam param;
    /**
     * These values are captured inside the early-hook listener, so they describe the frame only up
     * to the moment DH fired it.
     */
    private static Set<Integer> renderedAfterEarly;
    private static int drawsAfterEarly;
    private static String debugAfterEarly;

    @BeforeAll
    static void start() {
        Host.loadMod(true);
        DhApiEventRegister.on(DhApiBeforeRenderEvent.class, new DhApiBeforeRenderEvent() {
            @Override
            public void beforeRender(DhApiCancelableEventParam<DhApiRenderParam> input) {
                param = input.value;
            }
        });
        DhApiEventRegister.on(DhApiBeforeApplyShaderRenderEvent.class, new DhApiBeforeApplyShaderRenderEvent() {
            @Override
            public void beforeRender(DhApiCancelableEventParam<DhApiRenderParam> input) {
                // The set is copied because renderedLastFrame keeps changing as the frame goes on.
                renderedAfterEarly = Set.copyOf(DhModelRenderer.renderedLastFrame());
                drawsAfterEarly = dispatcher().draws().size();
                debugAfterEarly = GhostDebug.overlayState(far.getId());
            }
        });
        Config.GHOST_STYLE.set("dhModel");
        Config.DEBUG_LOG.set(true);
        // the real tanks stop drawing themselves beyond 113 blocks
        Minecraft.getInstance().options.entityDistanceScaling().set(0.5);
        host = new Host();
        // render distance 10: vanilla range 160, loaded terrain 144, DH near 80 so the fade starts at 144
        nearby = host.spawn(ModEntities.TANK, 120, 64, 0, EAST);
        faded = host.spawn(ModEntities.TANK, 150, 64, 10, EAST);
        far = host.spawn(ModEntities.TANK, 300, 64, -20, EAST);
        host.joinClient(true);
        host.tick(8);
        // the first AFTER_WEATHER registers the late hook
        host.frame(EAST);
    }

    private static EntityRenderDispatcher dispatcher() {
        return Minecraft.getInstance().getEntityRenderDispatcher();
    }

    private static List<Long> xs(List<EntityRenderDispatcher.Draw> draws) {
        // Camera-relative x values are rounded and sorted, so the comparison ignores draw order;
        // the camera sits at x 0, so 300 means the far tank.
        return draws.stream().map(d -> Math.round(d.x())).sorted().toList();
    }

    @Test
    void earlyAndLatePassSplitByVanillaRange() {
        dispatcher().clearDraws();
        host.frame(EAST);
        List<EntityRenderDispatcher.Draw> draws = dispatcher().draws();

        // At the early hook only the far tank, 300 blocks out, has been drawn by the DH model
        // renderer, and the debug overlay already reports it as drawn.
        assertEquals(Set.of(far.getId()), renderedAfterEarly);
        assertEquals("drawn", debugAfterEarly);
        // Everything drawn before the early hook is that one tank; the nearby tank at 120 is past
        // the 113-block real range, so no real tank draws itself.
        assertEquals(List.of(300L), xs(draws.subList(0, drawsAfterEarly)));
        assertEquals(Set.of(far.getId(), faded.getId()), DhModelRenderer.renderedLastFrame());
        // the late pass draws the faded tank, the vanilla pass the nearby one
        assertEquals(List.of(120L, 150L), xs(draws.subList(drawsAfterEarly, draws.size())));
        // The nearby tank lies inside vanilla range, so the DH renderer never records it.
        assertFalse(DhModelRenderer.renderedLastFrame().contains(nearby.getId()));
    }

    @Test
    void depthHookTakesNearFarAndMatrixAndRejectsBadPair() {
        host.frame(EAST);
        assertEquals(param.nearClipPlane, DhDepthHook.nearClip);
        assertEquals(param.farClipPlane, DhDepthHook.farClip);
        assertArrayEquals(param.dhMvmProjMatrix.getValuesAsArray(), DhDepthHook.mvmProj);

        float[] before = DhDepthHook.mvmProj;
        // Each pair is bad: a far plane of 500 equals the near plane, and 400 is less than it.
        // After the call the stored planes still match DH's values, and mvmProj is still the same
        // array object, not a new one.
        for (float bad : new float[] {500f, 400f}) {
            new DhDepthHook().beforeRender(new DhApiCancelableEventParam<>(
                    new DhApiRenderParam(500f, bad, new DhApiMat4f(new Matrix4f().scale(2f)))));
            assertEquals(param.nearClipPlane, DhDepthHook.nearClip);
            assertEquals(param.farClipPlane, DhDepthHook.farClip);
            assertSame(before, DhDepthHook.mvmProj);
        }
    }
}
