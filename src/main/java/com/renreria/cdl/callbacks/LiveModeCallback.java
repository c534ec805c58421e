package com.renreria.cdl.callbacks;

import com.renreria.cdlcore.InkStroke;
import com.renreria.ink.path.PathChunk;

/**
 * Receives ink while it is drawn. Each PathChunk holds the whole path of the current stroke so far.
 */
public interface LiveModeCallback {
    void onHover(int x, int y);

    void onStrokeStart(PathChunk pathChunk);

    void onStrokeMove(PathChunk pathChunk);

    void onStrokeEnd(PathChunk pathChunk, InkStroke inkStroke);

    void onNewLayerCreated();
}
