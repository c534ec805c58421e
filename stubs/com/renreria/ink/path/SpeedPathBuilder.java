// Stand-in for the ink SDK's SpeedPathBuilder (no registry serves it): a path whose width follows the drawing speed,
// measured in pixels per millisecond from the last kept point (0 at BEGIN).
package com.renreria.ink.path;

import java.nio.FloatBuffer;

public class SpeedPathBuilder extends PathBuilder {
    private long lastTime;

    public FloatBuffer addPoint(PathUtils.Phase phase, float x, float y, long timestamp) {
        float speed = phase == PathUtils.Phase.BEGIN ? 0 : (float) Math.hypot(x - lastX, y - lastY) / Math.max(1, timestamp - lastTime);
        FloatBuffer part = super.addPoint(phase, x, y, speed);
        if (getPathPartSize() > 0) lastTime = timestamp;
        return part;
    }
}
