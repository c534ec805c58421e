/*
 * Contract for a renderer that takes input samples in begin, continue and end order, and also
 * listens for zoom and pan changes.
 */
package com.renreria.mate.edit;

import com.renreria.mate.gesture.InputSample;
import com.renreria.mate.gesture.ZoomAndPanGestureListener;

public interface MateStrokeRenderer extends ZoomAndPanGestureListener.TransformationListener {

    boolean beginStroke(InputSample sample);

    float continueStroke(InputSample sample);

    void endStroke(InputSample sample);

    void abortStrokeAndUpdate();

    void clear();

    void finish();
}
