// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.VertexSorting: orders primitives by their
// centroids, farthest from a point first.
package com.mojang.blaze3d.vertex;

import java.util.Arrays;
import java.util.Comparator;

import org.joml.Vector3f;

@FunctionalInterface
public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = byDistance(0.0f, 0.0f, 0.0f);

    /** Returns the indices of {@code centroids} in drawing order. */
    int[] sort(Vector3f[] centroids);

    static VertexSorting byDistance(float x, float y, float z) {
        Vector3f origin = new Vector3f(x, y, z);
        return centroids -> {
            float[] distances = new float[centroids.length];
            Integer[] order = new Integer[centroids.length];
            for (int i = 0; i < centroids.length; i++) {
                distances[i] = origin.distanceSquared(centroids[i]);
                order[i] = i;
            }
            Arrays.sort(order, Comparator.comparingDouble((Integer i) -> distances[i]).reversed());
            return Arrays.stream(order).mapToInt(Integer::intValue).toArray();
        };
    }
}
