// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.platform.Window: a hidden GLFW window whose
// OpenGL context is made current on the creating thread.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;

public final class Window implements AutoCloseable {
    private final long window;
    private final int width;
    private final int height;

    public Window(int width, int height) {
        GLFWErrorCallback.createPrint(System.err).set();
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not be initialised");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        window = GLFW.glfwCreateWindow(width, height, "superbhorizons host", 0L, 0L);
        if (window == 0L) {
            GLFW.glfwTerminate();
            throw new IllegalStateException("GLFW could not create a " + width + "x" + height + " window");
        }
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
        int[] w = new int[1];
        int[] h = new int[1];
        // The size is read once here, unlike Minecraft's Window, which updates it from a
        // framebuffer resize callback; this stub keeps the first value.
        GLFW.glfwGetFramebufferSize(window, w, h);
        this.width = w[0];
        this.height = h[0];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public void close() {
        GL.setCapabilities(null);
        GLFW.glfwDestroyWindow(window);
        GLFW.glfwTerminate();
        GLFWErrorCallback callback = GLFW.glfwSetErrorCallback(null);
        if (callback != null) callback.free();
    }
}
