// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.MultiBufferSource: the buffer source records the
// vertices sent per render type and each flushed batch instead of uploading them.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        /** One flushed batch: its render type, vertex count and the colour of its last vertex. */
        public record Flush(RenderType type, int vertices, float[] lastColor) {}

        private final Map<RenderType, Recorder> pending = new LinkedHashMap<>();
        private final Map<RenderType, Integer> totals = new LinkedHashMap<>();
        private final List<Flush> flushes = new ArrayList<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return pending.computeIfAbsent(type, t -> new Recorder());
        }

        public void endBatch() {
            for (RenderType type : new ArrayList<>(pending.keySet())) endBatch(type);
        }

        public void endBatch(RenderType type) {
            Recorder r = pending.remove(type);
            if (r == null || r.vertices == 0) return;
            flushes.add(new Flush(type, r.vertices, r.color.clone()));
            totals.merge(type, r.vertices, Integer::sum);
        }

        /** Host side: the batches flushed so far. */
        public List<Flush> flushes() {
            return Collections.unmodifiableList(flushes);
        }

        /** Host side: all vertices flushed for a render type. */
        public int vertexCount(RenderType type) {
            return totals.getOrDefault(type, 0);
        }

        public void clearRecords() {
            flushes.clear();
            totals.clear();
        }

        private static final class Recorder implements VertexConsumer {
            int vertices;
            final float[] color = {1f, 1f, 1f, 1f};

            @Override
            public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
                vertices++;
                return this;
            }

            @Override
            public VertexConsumer setColor(float r, float g, float b, float a) {
                color[0] = r;
                color[1] = g;
                color[2] = b;
                color[3] = a;
                return this;
            }

            @Override
            public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
                return this;
            }
        }
    }
}
