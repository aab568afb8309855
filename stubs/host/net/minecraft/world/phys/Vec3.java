// Stand-in for Minecraft 1.21.1 (not served here): a double vector.
package net.minecraft.world.phys;

import net.minecraft.core.Position;
import net.minecraft.core.Vec3i;

public class Vec3 implements Position {
    public static final Vec3 ZERO = new Vec3(0.0D, 0.0D, 0.0D);
    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static Vec3 atCenterOf(Vec3i pos) {
        return new Vec3(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D);
    }

    public Vec3 add(double dx, double dy, double dz) {
        return new Vec3(this.x + dx, this.y + dy, this.z + dz);
    }

    @Override
    public double x() {
        return this.x;
    }

    @Override
    public double y() {
        return this.y;
    }

    @Override
    public double z() {
        return this.z;
    }

    @Override
    public boolean equals(Object other) {
        // Uses ==, so here -0.0 equals 0.0 and NaN never equals itself. Minecraft compares each
        // part with Double.compare, which gives the opposite in both cases.
        return other instanceof Vec3 vec && vec.x == this.x && vec.y == this.y && vec.z == this.z;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(this.x) * 961 + Double.hashCode(this.y) * 31 + Double.hashCode(this.z);
    }

    @Override
    public String toString() {
        return "(" + this.x + ", " + this.y + ", " + this.z + ")";
    }
}
