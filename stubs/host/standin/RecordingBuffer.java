// Stand-in host for Minecraft 1.21.1: a buffer source that keeps every vertex of a frame (position
// after the pose, colour, uv) per render type name.
package standin;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

public final class RecordingBuffer implements MultiBufferSource {
    private final Map<String, List<Vertex>> vertices = new LinkedHashMap<>();

    @Override
    public VertexConsumer getBuffer(RenderType renderType) {
        List<Vertex> list = this.vertices.computeIfAbsent(renderType.name(), ignored -> new ArrayList<>());
        return new VertexConsumer() {
            private Vertex last() {
                return list.get(list.size() - 1);
            }

            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                list.add(new Vertex(x, y, z));
                return this;
            }

            @Override
            public VertexConsumer setColor(float red, float green, float blue, float alpha) {
                Vertex vertex = this.last();
                vertex.red = red;
                vertex.green = green;
                vertex.blue = blue;
                vertex.alpha = alpha;
                return this;
            }

            @Override
            public VertexConsumer setUv(float u, float v) {
                this.last().u = u;
                this.last().v = v;
                return this;
            }

            // Overlay, light and normal are dropped here, unlike a real vertex buffer, which
            // writes them into each vertex, so no caller can read them back.
            @Override
            public VertexConsumer setOverlay(int overlay) {
                return this;
            }

            @Override
            public VertexConsumer setLight(int light) {
                return this;
            }

            @Override
            public VertexConsumer setNormal(float x, float y, float z) {
                return this;
            }
        };
    }

    public List<Vertex> vertices(String renderType) {
        return this.vertices.getOrDefault(renderType, List.of());
    }

    public int quads(String renderType) {
        return this.vertices(renderType).size() / 4;
    }

    public int totalQuads() {
        return this.vertices.values().stream().mapToInt(List::size).sum() / 4;
    }

    public Map<String, Integer> quadsPerRenderType() {
        Map<String, Integer> quads = new LinkedHashMap<>();
        this.vertices.forEach((name, list) -> quads.put(name, list.size() / 4));
        return quads;
    }

    public static final class Vertex {
        public final float x;
        public final float y;
        public final float z;
        public float red = 1.0F;
        public float green = 1.0F;
        public float blue = 1.0F;
        public float alpha = 1.0F;
        public float u;
        public float v;

        Vertex(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public int rgb() {
            return Math.round(this.red * 255.0F) << 16 | Math.round(this.green * 255.0F) << 8 | Math.round(this.blue * 255.0F);
        }

        @Override
        public String toString() {
            return String.format("(%.3f, %.3f, %.3f) #%06X a=%.2f", this.x, this.y, this.z, this.rgb(), this.alpha);
        }
    }
}
