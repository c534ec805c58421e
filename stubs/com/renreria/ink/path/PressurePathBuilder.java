// Stand-in for the ink SDK's PressurePathBuilder (no registry serves it): a path whose width follows the pen pressure.
package com.renreria.ink.path;

import java.nio.FloatBuffer;

public class PressurePathBuilder extends PathBuilder {
    public FloatBuffer addPoint(PathUtils.Phase phase, float x, float y, float pressure) {
        return super.addPoint(phase, x, y, pressure);
    }
}
