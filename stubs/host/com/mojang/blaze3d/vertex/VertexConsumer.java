// Stand-in for Minecraft 1.21.1 (not served here): receives vertices.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.block.model.BakedQuad;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(float red, float green, float blue, float alpha);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setOverlay(int overlay);

    VertexConsumer setLight(int light);

    VertexConsumer setNormal(float x, float y, float z);

    default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        Vector3f position = pose.transformPosition(x, y, z, new Vector3f());
        return this.addVertex(position.x, position.y, position.z);
    }

    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float red, float green, float blue, float alpha, int light, int overlay) {
        float[] positions = quad.positions();
        float[] uvs = quad.uvs();
        for (int vertex = 0; vertex < 4; vertex++) {
            // Minecraft transforms the face normal by the pose's normal matrix; this stub passes
            // the untransformed face direction.
            this.addVertex(pose.pose(), positions[vertex * 3], positions[vertex * 3 + 1], positions[vertex * 3 + 2])
                .setColor(red, green, blue, alpha)
                .setUv(uvs[vertex * 2], uvs[vertex * 2 + 1])
                .setOverlay(overlay)
                .setLight(light)
                .setNormal(quad.getDirection().getStepX(), quad.getDirection().getStepY(), quad.getDirection().getStepZ());
        }
    }
}
