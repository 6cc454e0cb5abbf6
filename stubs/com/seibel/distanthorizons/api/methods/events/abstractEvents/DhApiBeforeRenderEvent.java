// Stand-in for Distant Horizons' DhApiBeforeRenderEvent: fired each frame before DH draws its LODs.
package com.seibel.distanthorizons.api.methods.events.abstractEvents;

import com.seibel.distanthorizons.api.interfaces.events.IDhApiEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiCancelableEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;

public abstract class DhApiBeforeRenderEvent implements IDhApiEvent {
    public abstract void beforeRender(DhApiCancelableEventParam<DhApiRenderParam> input);
}
