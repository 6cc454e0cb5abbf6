/*
 * Registers a Distant Horizons before-apply-shader listener that calls
 * DhModelRenderer.render(false) each time the event fires. Registration can be retried: a thrown
 * exception, or a result whose success field is false, leaves registered unset, so a later
 * register call tries again.
 */
package com.weltatra.superbhorizons.client;

import com.seibel.distanthorizons.api.methods.events.DhApiEventRegister;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBeforeApplyShaderRenderEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiCancelableEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;
import com.weltatra.superbhorizons.SuperbHorizons;

/**
 * DH の BeforeApplyShader イベントをフックし、そのタイミングで
 * {@link DhModelRenderer#render(boolean)} を late=false で呼ぶ。
 */
public class DhApplyShaderHook extends DhApiBeforeApplyShaderRenderEvent {

    private static boolean registered = false;

    public static boolean register() {
        if (registered) return true;
        try {
            Object result = DhApiEventRegister.on(DhApiBeforeApplyShaderRenderEvent.class, new DhApplyShaderHook());
            // DhDepthTexture.succeeded treats a null result, or one without a Boolean success
            // field, as success.
            if (!DhDepthTexture.succeeded(result)) {
                SuperbHorizons.LOGGER.warn("[Superb Horizons] DH コピー直前イベントを登録できませんでした (後でもう一度試します) -> {}", result);
                return false;
            }
            registered = true;
            SuperbHorizons.LOGGER.info("[Superb Horizons] DH コピー直前イベントを登録しました -> {}", result);
            return true;
        } catch (Throwable e) {
            SuperbHorizons.LOGGER.warn("[Superb Horizons] DH コピー直前イベントの登録に失敗 (後でもう一度試します)", e);
            return false;
        }
    }

    @Override
    public void beforeRender(DhApiCancelableEventParam<DhApiRenderParam> event) {
        // Rendering errors are swallowed so the handler never throws back into the DH event
        // dispatch.
        try { DhModelRenderer.render(false); } catch (Throwable ignored) {}
    }
}
