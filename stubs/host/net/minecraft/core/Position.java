// Stand-in for Minecraft 1.21.1 (not served here): a point with double coordinates.
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
