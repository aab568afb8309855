/*
 * Runs a scripted session against a Host. It loads the mod and prints the mod's own registered
 * blocks, items, block entity types and creative tabs. It then starts a server, lays a small patch
 * of ground, joins a player, places a holo map, opens its screen and types 16 into the scan area
 * box. Last, it closes the screen and renders frames until one contains quads. The run throws
 * unless a quad was drawn and both the server and client block entities report a scan size of 16.
 */
package dev.valvolin.example;

import dev.valvolin.ValvoLinBlockEntity;
import dev.valvolin.ValvoLinMod;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import standin.Host;
import standin.RecordingBuffer;

/**
 * Plays a short session on the stand-in host: loads the mod, starts a small world, places a holo map,
 * opens its screen, types a scan area and renders frames until the hologram is built.
 */
public final class ValvoLinExample {
    private ValvoLinExample() {
    }

    public static void main(String[] args) {
        Host host = Host.load(ValvoLinMod.class);
        System.out.println("Blocks: " + ids(BuiltInRegistries.BLOCK.keySet()));
        System.out.println("Items: " + ids(BuiltInRegistries.ITEM.keySet()));
        System.out.println("Block entity types: " + ids(BuiltInRegistries.BLOCK_ENTITY_TYPE.keySet()));
        System.out.println("Creative tabs: " + ids(BuiltInRegistries.CREATIVE_MODE_TAB.keySet()));

        host.startServer();
        // Builds a 17 by 17 patch from -8 to 8, with dirt at y 62 and, at y 63, water where x*x +
        // z*z < 9 and grass elsewhere. For example, (2, 2) gives 8 and is water, while (3, 0)
        // gives 9 and is grass.
        for (int x = -8; x <= 8; x++) {
            for (int z = -8; z <= 8; z++) {
                host.serverLevel.setBlock(new BlockPos(x, 62, z), Blocks.DIRT.defaultBlockState(), 3);
                host.serverLevel.setBlock(new BlockPos(x, 63, z), (x * x + z * z < 9 ? Blocks.WATER : Blocks.GRASS_BLOCK).defaultBlockState(), 3);
            }
        }
        host.serverLevel.setBlock(new BlockPos(4, 64, -4), Blocks.STONE.defaultBlockState(), 3);
        host.serverLevel.setBlock(new BlockPos(4, 65, -4), Blocks.OAK_LEAVES.defaultBlockState(), 3);
        host.joinPlayer("Dev", 4, 0.5D, 64.0D, 6.5D, 180.0F);

        BlockPos mapPos = new BlockPos(0, 64, 4);
        host.setHeldItem(new ItemStack(ValvoLinMod.HOLO_MAP_ITEM.get()));
        // Using the item on the top face of the block below mapPos places the map at mapPos (0,
        // 64, 4). The block it sits on, at (0, 63, 4), is grass because 0 + 16 is not below 9.
        host.useItemOn(mapPos.below(), Direction.UP);
        System.out.println("Placed: " + host.serverLevel.getBlockState(mapPos));

        // With an empty hand the next use reaches the block's useWithoutItem, which opens the
        // screen only on the client side.
        host.setHeldItem(ItemStack.EMPTY);
        host.useItemOn(mapPos, Direction.UP);
        Screen screen = host.minecraft.screen;
        System.out.println("Screen: " + (screen == null ? "none" : screen.getTitle().getString()));

        // Finds the scan area box by its message prefix; orElseThrow ends the run if no child
        // matches.
        EditBox scanArea = (EditBox) screen.children().stream()
            .filter(child -> child instanceof AbstractWidget widget && widget.getMessage().getString().startsWith("Scan Area"))
            .findFirst()
            .orElseThrow();
        // The click focuses the box so that later key and char events reach it. The backspace loop
        // empties whatever value it held, so typing the two digits leaves exactly "16".
        screen.mouseClicked(scanArea.getX() + 1, scanArea.getY() + 1, 0);
        while (!scanArea.getValue().isEmpty()) {
            screen.keyPressed(EditBox.KEY_BACKSPACE, 0, 0);
        }
        for (char digit : "16".toCharArray()) {
            screen.charTyped(digit, 0);
        }
        // The server and the client each hold their own block entity at mapPos. Both are read to
        // show that the typed value reached each side.
        ValvoLinBlockEntity server = (ValvoLinBlockEntity) host.serverLevel.getBlockEntity(mapPos);
        ValvoLinBlockEntity client = (ValvoLinBlockEntity) host.clientLevel.getBlockEntity(mapPos);
        System.out.println("Typed scan area: " + scanArea.getValue());
        System.out.println("Scan area on the server: " + server.scanSize() + ", on the client: " + client.scanSize());

        // Closes the screen before rendering. renderUntil stops at the first frame whose buffer
        // has quads, with 400 as its bound, and the check below still fails if that last frame is
        // empty.
        host.minecraft.setScreen(null);
        RecordingBuffer frame = host.renderUntil(buffer -> buffer.totalQuads() > 0, 400);
        System.out.println("Hologram quads per render type: " + frame.quadsPerRenderType());
        if (frame.totalQuads() == 0 || server.scanSize() != 16 || client.scanSize() != 16) {
            throw new IllegalStateException("The holo map did not take the scan area or drew no hologram");
        }
    }

    /**
     * Joins with ", " only those ids whose string form starts with the mod id and a colon. The
     * separator is added only once the builder already holds text, and the result is "" when
     * nothing matches.
     */
    private static String ids(Iterable<?> ids) {
        StringBuilder builder = new StringBuilder();
        for (Object id : ids) {
            if (id.toString().startsWith(ValvoLinMod.MOD_ID + ":")) {
                builder.append(builder.isEmpty() ? "" : ", ").append(id);
            }
        }
        return builder.toString();
    }
}
