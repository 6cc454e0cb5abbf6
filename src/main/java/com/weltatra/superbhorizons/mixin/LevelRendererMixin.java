/*
 * Injects at the head of LevelRenderer.renderEntity so that RealRenderTracker.onRenderEntity hears
 * of each entity the vanilla world pass is about to draw, together with that frame's partial tick,
 * before the host draws it.
 */
package com.weltatra.superbhorizons.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.weltatra.superbhorizons.client.RealRenderTracker;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Feeds {@link RealRenderTracker} from the host's per-entity world render. */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererMixin {

    @Inject(method = "renderEntity", at = @At("HEAD"))
    private void superbhorizons$onRenderEntity(Entity entity, double camX, double camY, double camZ,
                                               float partialTick, PoseStack poseStack,
                                               MultiBufferSource bufferSource, CallbackInfo ci) {
        // The callback only reports and never cancels ci, so the host's own entity render
        // continues unchanged.
        RealRenderTracker.onRenderEntity(entity, partialTick);
    }
}
