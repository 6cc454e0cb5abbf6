// Stand-in for Iris' net.irisshaders.iris.uniforms.CapturedRenderingState: the gbuffer model-view and
// projection matrices captured from the frame being rendered.
package net.irisshaders.iris.uniforms;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public final class CapturedRenderingState {
    public static final CapturedRenderingState INSTANCE = new CapturedRenderingState();

    private Matrix4f gbufferModelView;
    private Matrix4f gbufferProjection;

    private CapturedRenderingState() {}

    public Matrix4fc getGbufferModelView() {
        return gbufferModelView;
    }

    public Matrix4fc getGbufferProjection() {
        return gbufferProjection;
    }

    public void setGbufferModelView(Matrix4fc modelView) {
        gbufferModelView = new Matrix4f(modelView);
    }

    public void setGbufferProjection(Matrix4fc projection) {
        gbufferProjection = new Matrix4f(projection);
    }
}
