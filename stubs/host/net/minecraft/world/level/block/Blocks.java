// Stand-in for Minecraft 1.21.1 (not served here): the vanilla blocks the host world uses.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    /**
     * Only these ten blocks are registered, with cut-down properties; Minecraft has far more, and
     * its water block takes a fluid.
     */
    public static final Block AIR = register("air", new Block(Properties.of().air().replaceable().noOcclusion()));
    public static final Block STONE = register("stone", new Block(Properties.of().mapColor(MapColor.STONE).strength(1.5F, 6.0F)));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of().mapColor(MapColor.GRASS).strength(0.6F)));
    public static final Block DIRT = register("dirt", new Block(Properties.of().mapColor(MapColor.DIRT).strength(0.5F)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(Properties.of().mapColor(MapColor.WOOD).strength(2.0F, 3.0F)));
    public static final Block WATER = register("water", new LiquidBlock(Properties.of().mapColor(MapColor.WATER).replaceable().noOcclusion().strength(100.0F)));
    public static final Block OAK_LEAVES = register("oak_leaves", new LeavesBlock(Properties.of().mapColor(MapColor.PLANT).strength(0.2F).noOcclusion()));
    public static final Block GLASS = register("glass", new Block(Properties.of().strength(0.3F).noOcclusion()));
    public static final Block STONE_SLAB = register("stone_slab", new SlabBlock(Properties.of().mapColor(MapColor.STONE).strength(2.0F, 6.0F)));
    public static final Block REDSTONE_BLOCK = register("redstone_block", new PoweredBlock(Properties.of().mapColor(MapColor.FIRE).strength(5.0F, 6.0F)));

    static {
        // Leaves get their tag in code here; in Minecraft, tag membership comes from data files.
        OAK_LEAVES.builtInTags().add(BlockTags.LEAVES);
    }

    private Blocks() {
    }

    private static Block register(String name, Block block) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(name), block);
    }
}
