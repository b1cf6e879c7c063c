// Stand-in for net.minecraft.client.renderer.MultiBufferSource (Minecraft 1.21.1): buffers per RenderType; BufferSource counts what is drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> startedBuilders = new LinkedHashMap<>();
        private final Map<String, Long> drawnByType = new TreeMap<>();
        private long drawnVertices;
        private int draws;

        public BufferSource() {}

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return startedBuilders.computeIfAbsent(renderType, type -> new BufferBuilder(type.mode(), type.format()));
        }

        public void endBatch() {
            for (RenderType type : new ArrayList<>(startedBuilders.keySet())) endBatch(type);
        }

        public void endBatch(RenderType renderType) {
            BufferBuilder builder = startedBuilders.remove(renderType);
            if (builder == null) return;
            MeshData mesh = builder.build();
            if (mesh == null) return;
            renderType.draw(mesh);
            draws++;
            drawnVertices += mesh.vertexCount();
            drawnByType.merge(renderType.name, (long) mesh.vertexCount(), Long::sum);
        }

        /** Host: vertices received since the last reset (drawn batches plus batches still open). */
        public long vertexCount() {
            long pending = 0;
            for (BufferBuilder builder : startedBuilders.values()) pending += builder.vertexCount();
            return drawnVertices + pending;
        }

        /** Host: batches drawn since the last reset. */
        public int drawCount() { return draws; }

        /** Host: vertices drawn per render type name since the last reset. */
        public Map<String, Long> drawnVerticesByType() { return drawnByType; }

        /** Host: starts a new count (e.g. per frame). */
        public void resetCounts() {
            drawnVertices = 0;
            draws = 0;
            drawnByType.clear();
        }
    }
}
