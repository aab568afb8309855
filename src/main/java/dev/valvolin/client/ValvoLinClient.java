/*
 * Client-side setup: init attaches ValvoLinRenderer to the holo map block entity type and puts the
 * holo map block on the cutout layer. openScreen shows the settings screen for one block entity.
 */
package dev.valvolin.client;

import dev.valvolin.ValvoLinBlockEntity;
import dev.valvolin.ValvoLinMod;
import dev.valvolin.client.renderer.ValvoLinRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;

public final class ValvoLinClient {
    private ValvoLinClient() {
    }

    public static void init() {
        BlockEntityRenderers.register(ValvoLinMod.HOLO_MAP_BLOCK_ENTITY.get(), ValvoLinRenderer::new);
        // The cutout render type drops fully transparent texels instead of blending them.
        ItemBlockRenderTypes.setRenderLayer(ValvoLinMod.HOLO_MAP.get(), RenderType.cutout());
    }

    public static void openScreen(ValvoLinBlockEntity blockEntity) {
        Minecraft.getInstance().setScreen(new ValvoLinScreen(blockEntity));
    }
}
