// Stand-in for the Sable mod (not served here): a read-only box in world space.
package dev.ryanhcode.sable.companion.math;

public interface BoundingBox3dc {
    double minX();

    double minY();

    double minZ();

    double maxX();

    double maxY();

    double maxZ();
}
