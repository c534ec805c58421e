// Stand-in for the ink SDK's Intersectable (no registry serves it): a stroke as the Intersector reads it.
package com.renreria.ink.manipulation;

import android.graphics.RectF;

import java.nio.FloatBuffer;

public interface Intersectable {
    FloatBuffer getPoints();

    int getSize();

    int getStride();

    /** Four floats per segment: left, top, width, height; may be null. */
    FloatBuffer getSegmentsBounds();

    RectF getBounds();

    float getWidth();

    float getStartValue();

    float getEndValue();
}
