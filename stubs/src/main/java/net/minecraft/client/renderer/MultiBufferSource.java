// Stand-in for Minecraft: net.minecraft.client.renderer.MultiBufferSource, hands out a vertex buffer per render type.
package net.minecraft.client.renderer;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /** Keeps one counting buffer per render type, so callers can see what was drawn with what. */
    final class Counting implements MultiBufferSource {
        public final Map<RenderType, VertexConsumer.Counting> buffers = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return buffers.computeIfAbsent(type, t -> new VertexConsumer.Counting());
        }
    }
}
