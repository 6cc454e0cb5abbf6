// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.VertexConsumer: the vertex sink members that
// LevelRenderer.renderLineBox feeds.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z);

    VertexConsumer setColor(float red, float green, float blue, float alpha);

    VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z);
}
