// Stand-in for Minecraft 1.21.1 (not served here): gives each block state a plain cube model whose
// six faces use the block's sprite from a 16x16 block atlas; tinted blocks tint every face.
package net.minecraft.client.renderer.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    private final BlockColors blockColors;

    public BlockRenderDispatcher(BlockColors blockColors) {
        this.blockColors = blockColors;
    }

    /**
     * A new unit cube is built on each call, with its sprite placed by the block's registry order
     * in a 16 by 16 grid. Minecraft's dispatcher returns the model baked from the block state's
     * resource files, so shapes, variants and atlas UVs differ.
     */
    public BakedModel getBlockModel(BlockState state) {
        Block block = state.getBlock();
        int index = 0;
        for (Block registered : BuiltInRegistries.BLOCK) {
            if (registered == block) {
                break;
            }
            index++;
        }
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        float u0 = (index % 16) / 16.0F;
        float v0 = (index / 16 % 16) / 16.0F;
        TextureAtlasSprite sprite = new TextureAtlasSprite(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "block/" + id.getPath()), u0, u0 + 1.0F / 16.0F, v0, v0 + 1.0F / 16.0F);
        int tintIndex = this.blockColors.hasTint(block) ? 0 : -1;
        List<BakedQuad> faces = new ArrayList<>();
        for (Direction direction : Direction.values()) {
            faces.add(new BakedQuad(facePositions(direction), new float[] {
                sprite.getU0(), sprite.getV0(), sprite.getU1(), sprite.getV0(), sprite.getU1(), sprite.getV1(), sprite.getU0(), sprite.getV1()
            }, tintIndex, direction, sprite));
        }
        return new BakedModel() {
            @Override
            public List<BakedQuad> getQuads(BlockState quadState, Direction side, RandomSource random) {
                return side == null ? List.of() : List.of(faces.get(side.ordinal()));
            }

            @Override
            public TextureAtlasSprite getParticleIcon() {
                return sprite;
            }
        };
    }

    private static float[] facePositions(Direction direction) {
        return switch (direction) {
            case DOWN -> new float[] {0, 0, 1, 0, 0, 0, 1, 0, 0, 1, 0, 1};
            case UP -> new float[] {0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0};
            case NORTH -> new float[] {1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0};
            case SOUTH -> new float[] {0, 1, 1, 0, 0, 1, 1, 0, 1, 1, 1, 1};
            case WEST -> new float[] {0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1};
            case EAST -> new float[] {1, 1, 1, 1, 0, 1, 1, 0, 0, 1, 1, 0};
        };
    }
}
