// Stand-in for Distant Horizons' DhApiMat4f: a 4x4 float matrix handed out in row-major order.
package com.seibel.distanthorizons.api.objects.math;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public class DhApiMat4f {
    private final float[] rowMajor = new float[16];

    public DhApiMat4f(Matrix4fc matrix) {
        // JOML writes column-major, so the transpose comes out row-major.
        new Matrix4f(matrix).transpose().get(rowMajor);
    }

    public float[] getValuesAsArray() {
        return rowMajor.clone();
    }
}
