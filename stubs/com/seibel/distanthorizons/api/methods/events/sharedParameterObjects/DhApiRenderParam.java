// Stand-in for Distant Horizons' DhApiRenderParam: DH's clip planes and its combined camera-relative
// model-view-projection matrix for the frame.
package com.seibel.distanthorizons.api.methods.events.sharedParameterObjects;

import com.seibel.distanthorizons.api.objects.math.DhApiMat4f;

public class DhApiRenderParam {
    public final float nearClipPlane;
    public final float farClipPlane;
    public final DhApiMat4f dhMvmProjMatrix;

    public DhApiRenderParam(float nearClipPlane, float farClipPlane, DhApiMat4f dhMvmProjMatrix) {
        this.nearClipPlane = nearClipPlane;
        this.farClipPlane = farClipPlane;
        this.dhMvmProjMatrix = dhMvmProjMatrix;
    }
}
