/*
 * Receives strokes while the pad is in real-time mode: first a descriptor naming the pen, then its
 * points, each with a phase and a timestamp. Calls arrive on the handler given to
 * setRealTimeCallback, or on the client's own thread when none is given.
 */
package com.renreria.smartpad.callbacks;

import com.renreria.smartpad.enums.PathPointPhase;
import com.renreria.smartpad.enums.PenType;
import com.renreria.smartpad.enums.SmartPadError;

public interface SmartPadRealTimeCallback {
    void onPathDescriptor(long timestamp, PenType penType, byte[] penIdBytes);

    void onPathPoint(int xPos, int yPos, int pressure, PathPointPhase phase, long timestamp);

    void onNewLayerCreated();

    void onError(SmartPadError error);
}
