// Stand-in for Distant Horizons' DhApiBeforeApplyShaderRenderEvent: fired each frame after the LODs are
// drawn, before DH applies its shaders and hands the result over.
package com.seibel.distanthorizons.api.methods.events.abstractEvents;

import com.seibel.distanthorizons.api.interfaces.events.IDhApiEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiCancelableEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;

public abstract class DhApiBeforeApplyShaderRenderEvent implements IDhApiEvent {
    public abstract void beforeRender(DhApiCancelableEventParam<DhApiRenderParam> input);
}
