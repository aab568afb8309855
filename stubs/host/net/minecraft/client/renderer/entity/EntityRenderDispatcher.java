// Stand-in for Minecraft 1.21.1 (not served here): draws an entity as the six faces of its bounding
// box, relative to the entity's position, in the "entity_box" render type.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;

public class EntityRenderDispatcher {
    public static final RenderType ENTITY_BOX = RenderType.create("entity_box", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, true, false,
        RenderType.CompositeState.builder().createCompositeState(true));

    /**
     * Draws a plain white box sized from the entity type and ignores rotationYaw and partialTicks,
     * while Minecraft's dispatcher passes the entity to its registered renderer to draw its model.
     */
    public <E extends Entity> void render(E entity, double x, double y, double z, float rotationYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        float halfWidth = entity.getType().getWidth() / 2.0F;
        float height = entity.getType().getHeight();
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        Matrix4f pose = poseStack.last().pose();
        VertexConsumer consumer = buffer.getBuffer(ENTITY_BOX);
        float x0 = -halfWidth;
        float x1 = halfWidth;
        float z0 = -halfWidth;
        float z1 = halfWidth;
        float[][] faces = {
            {x0, 0, z0, x1, 0, z0, x1, 0, z1, x0, 0, z1},
            {x0, height, z0, x0, height, z1, x1, height, z1, x1, height, z0},
            {x0, 0, z0, x0, height, z0, x1, height, z0, x1, 0, z0},
            {x0, 0, z1, x1, 0, z1, x1, height, z1, x0, height, z1},
            {x0, 0, z0, x0, 0, z1, x0, height, z1, x0, height, z0},
            {x1, 0, z0, x1, height, z0, x1, height, z1, x1, 0, z1}
        };
        for (float[] face : faces) {
            for (int vertex = 0; vertex < 4; vertex++) {
                consumer.addVertex(pose, face[vertex * 3], face[vertex * 3 + 1], face[vertex * 3 + 2])
                    .setColor(1.0F, 1.0F, 1.0F, 1.0F)
                    .setLight(packedLight);
            }
        }
        poseStack.popPose();
    }
}
