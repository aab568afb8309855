// Stand-in for the Sable mod (not served here): a box in world space.
package dev.ryanhcode.sable.companion.math;

public record BoundingBox3d(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) implements BoundingBox3dc {
}
