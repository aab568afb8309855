// Stand-in for Minecraft 1.21.1 (not served here): the light layers.
package net.minecraft.world.level;

public enum LightLayer {
    SKY,
    BLOCK
}
