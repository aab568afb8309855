// Stand-in for Minecraft 1.21.1 (not served here): block reads with tints.
package net.minecraft.world.level;

public interface BlockAndTintGetter extends BlockGetter {
}
