// Stand-in for Iris' net.irisshaders.iris.api.v0.IrisApi: whether a shader pack is in use.
package net.irisshaders.iris.api.v0;

public final class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();

    private volatile boolean shaderPackInUse;

    private IrisApi() {}

    public static IrisApi getInstance() {
        return INSTANCE;
    }

    public boolean isShaderPackInUse() {
        return shaderPackInUse;
    }

    /** Host side: switches the shader pack on or off. */
    public void setShaderPackInUse(boolean inUse) {
        shaderPackInUse = inUse;
    }
}
