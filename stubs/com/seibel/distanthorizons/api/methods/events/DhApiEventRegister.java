// Stand-in for Distant Horizons' DhApiEventRegister: keeps listeners per event class in registration
// order; the host-side fire methods call them during the frame.
package com.seibel.distanthorizons.api.methods.events;

import com.seibel.distanthorizons.api.interfaces.events.IDhApiEvent;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBeforeApplyShaderRenderEvent;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBeforeRenderEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiCancelableEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;
import com.seibel.distanthorizons.api.objects.DhApiResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DhApiEventRegister {
    private static final Logger LOGGER = LoggerFactory.getLogger("DistantHorizons");
    private static final Map<Class<?>, List<IDhApiEvent>> LISTENERS = new HashMap<>();

    private DhApiEventRegister() {}

    public static DhApiResult<Void> on(Class<? extends IDhApiEvent> eventClass, IDhApiEvent listener) {
        if (eventClass == null || listener == null) {
            return DhApiResult.createFail("event class and listener are required");
        }
        if (!eventClass.isInstance(listener)) {
            return DhApiResult.createFail(listener.getClass().getName() + " does not extend " + eventClass.getName());
        }
        LISTENERS.computeIfAbsent(eventClass, k -> new ArrayList<>()).add(listener);
        return DhApiResult.createSuccess(null);
    }

    /** Host side: calls every DhApiBeforeRenderEvent listener. */
    public static void fireBeforeRender(DhApiRenderParam param) {
        // Listeners here cannot cancel the frame, while in Distant Horizons cancelling this event
        // skips that frame's LOD rendering.
        DhApiCancelableEventParam<DhApiRenderParam> input = new DhApiCancelableEventParam<>(param);
        for (IDhApiEvent listener : listeners(DhApiBeforeRenderEvent.class)) {
            try {
                ((DhApiBeforeRenderEvent) listener).beforeRender(input);
            } catch (RuntimeException e) {
                LOGGER.error("DH beforeRender listener {} failed", listener.getClass().getName(), e);
            }
        }
    }

    /** Host side: calls every DhApiBeforeApplyShaderRenderEvent listener. */
    public static void fireBeforeApplyShader(DhApiRenderParam param) {
        DhApiCancelableEventParam<DhApiRenderParam> input = new DhApiCancelableEventParam<>(param);
        for (IDhApiEvent listener : listeners(DhApiBeforeApplyShaderRenderEvent.class)) {
            try {
                ((DhApiBeforeApplyShaderRenderEvent) listener).beforeRender(input);
            } catch (RuntimeException e) {
                LOGGER.error("DH beforeApplyShader listener {} failed", listener.getClass().getName(), e);
            }
        }
    }

    // A copy, so a listener may register another listener while the event is firing.
    private static List<IDhApiEvent> listeners(Class<?> eventClass) {
        return new ArrayList<>(LISTENERS.getOrDefault(eventClass, List.of()));
    }
}
