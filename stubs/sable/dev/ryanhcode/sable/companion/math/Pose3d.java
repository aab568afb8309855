// Stand-in for the Sable mod (not served here): a ship's pose.
package dev.ryanhcode.sable.companion.math;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/** A turn by a yaw about a rotation point in the plot, then a move of that point to a world position. */
public class Pose3d {
    private final Vector3d position;
    private final Vector3d rotationPoint;
    private final double yaw;

    public Pose3d(Vector3dc position, Vector3dc rotationPoint, double yawDegrees) {
        this.position = new Vector3d(position);
        this.rotationPoint = new Vector3d(rotationPoint);
        this.yaw = Math.toRadians(yawDegrees);
    }

    /** Plot to world. */
    public Vector3d transformPosition(double x, double y, double z) {
        return new Vector3d(x, y, z).sub(this.rotationPoint).rotateY(this.yaw).add(this.position);
    }

    /** World to plot. */
    public Vector3d inverseTransformPosition(double x, double y, double z) {
        return new Vector3d(x, y, z).sub(this.position).rotateY(-this.yaw).add(this.rotationPoint);
    }
}
