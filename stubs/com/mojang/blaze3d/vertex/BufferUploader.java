// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.BufferUploader: remembers the vertex buffer
// it bound last so a repeated bind is skipped, until invalidate() makes it forget.
package com.mojang.blaze3d.vertex;

import org.lwjgl.opengl.GL15;

public class BufferUploader {
    private static int lastImmediateBuffer;

    /** Host side: binds the immediate-mode vertex buffer unless it is the one bound last. */
    public static void bindImmediate(int buffer) {
        if (buffer != lastImmediateBuffer) {
            lastImmediateBuffer = buffer;
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, buffer);
        }
    }

    public static void invalidate() {
        lastImmediateBuffer = 0;
    }
}
