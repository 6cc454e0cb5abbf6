/*
 * Second before-apply-shader listener, which calls DhModelRenderer.render(true).
 * DhDepthTexture.registerEventsEarly registers only DhDepthHook and DhApplyShaderHook. This
 * listener is registered from DhDepthTexture.init, so it is added after that early pair.
 * registered stays false on failure, so register can be called again later.
 */
package com.weltatra.superbhorizons.client;

import com.seibel.distanthorizons.api.methods.events.DhApiEventRegister;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBeforeApplyShaderRenderEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiCancelableEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;
import com.weltatra.superbhorizons.SuperbHorizons;

/**
 * BeforeApplyShader イベントの後発登録版。{@link DhApplyShaderHook} より後に登録され、
 * {@link DhModelRenderer#render(boolean)} を late=true で呼ぶ。
 */
public class DhApplyShaderLateHook extends DhApiBeforeApplyShaderRenderEvent {

    private static boolean registered = false;
    /**
     * Lets DhDepthTexture.init skip the register call once registration has succeeded.
     */
    public static boolean isRegistered() { return registered; }

    public static boolean register() {
        if (registered) return true;
        try {
            Object result = DhApiEventRegister.on(DhApiBeforeApplyShaderRenderEvent.class, new DhApplyShaderLateHook());
            if (!DhDepthTexture.succeeded(result)) {
                SuperbHorizons.LOGGER.warn("[Superb Horizons] DH late apply event could not be registered -> {}", result);
                return false;
            }
            registered = true;
            SuperbHorizons.LOGGER.info("[Superb Horizons] DH late apply event registered (after other DH add-ons)");
            return true;
        } catch (Throwable e) {
            SuperbHorizons.LOGGER.warn("[Superb Horizons] DH late apply event registration failed", e);
            return false;
        }
    }

    @Override
    public void beforeRender(DhApiCancelableEventParam<DhApiRenderParam> event) {
        // Rendering errors are swallowed so the handler never throws.
        try { DhModelRenderer.render(true); } catch (Throwable ignored) {}
    }
}
