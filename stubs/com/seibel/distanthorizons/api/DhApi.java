// Stand-in for Distant Horizons' com.seibel.distanthorizons.api.DhApi: only the delayed render proxy.
package com.seibel.distanthorizons.api;

import com.seibel.distanthorizons.core.render.LodRenderProxy;

public final class DhApi {
    private DhApi() {}

    public static final class Delayed {
        private Delayed() {}

        public static LodRenderProxy renderProxy = new LodRenderProxy();
    }
}
