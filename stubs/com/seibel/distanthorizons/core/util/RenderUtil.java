// Stand-in for Distant Horizons' com.seibel.distanthorizons.core.util.RenderUtil: the near clip plane
// DH used for its last LOD pass (0 before the first one).
package com.seibel.distanthorizons.core.util;

import com.seibel.distanthorizons.api.DhApi;

public final class RenderUtil {
    private RenderUtil() {}

    public static float getNearClipPlaneInBlocks() {
        return DhApi.Delayed.renderProxy == null ? 0.0f : DhApi.Delayed.renderProxy.getNearClipPlaneInBlocks();
    }
}
