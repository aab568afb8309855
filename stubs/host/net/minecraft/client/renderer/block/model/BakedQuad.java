// Stand-in for Minecraft 1.21.1 (not served here): one textured face of a model.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

public class BakedQuad {
    /**
     * Positions and UVs are kept as separate float arrays here, while Minecraft's BakedQuad packs
     * each vertex into one int array.
     */
    private final float[] positions;
    private final float[] uvs;
    private final int tintIndex;
    private final Direction direction;
    private final TextureAtlasSprite sprite;

    public BakedQuad(float[] positions, float[] uvs, int tintIndex, Direction direction, TextureAtlasSprite sprite) {
        this.positions = positions;
        this.uvs = uvs;
        this.tintIndex = tintIndex;
        this.direction = direction;
        this.sprite = sprite;
    }

    public float[] positions() {
        return this.positions;
    }

    public float[] uvs() {
        return this.uvs;
    }

    public boolean isTinted() {
        return this.tintIndex != -1;
    }

    public int getTintIndex() {
        return this.tintIndex;
    }

    public Direction getDirection() {
        return this.direction;
    }

}
