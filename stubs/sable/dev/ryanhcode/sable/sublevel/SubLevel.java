// Stand-in for the Sable mod (not served here): a ship, its plot of blocks and its pose.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

public class SubLevel {
    private final LevelPlot plot;
    private final Pose3d pose;

    public SubLevel(LevelPlot plot, Pose3d pose) {
        this.plot = plot;
        this.pose = pose;
    }

    public Pose3d logicalPose() {
        return this.pose;
    }

    /** A ship that does not move between ticks is drawn where it stands. */
    public Pose3d renderPose() {
        return this.pose;
    }

    public LevelPlot getPlot() {
        return this.plot;
    }
}
