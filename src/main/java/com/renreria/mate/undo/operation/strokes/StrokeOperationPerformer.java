/*
 * Receives stroke inserts and removals, each addressed by a stroke position within a layer
 * position.
 */
package com.renreria.mate.undo.operation.strokes;

import com.renreria.mate.cloud.manager.Stroke;

public interface StrokeOperationPerformer {

    void addStroke(Stroke stroke, int atPos, int layerPos);

    void removeStroke(int atPos, int layerPos);

}
