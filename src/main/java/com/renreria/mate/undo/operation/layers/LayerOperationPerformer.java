/*
 * Receives the layer edits that the layer operations apply, each addressed by a position in the
 * layer list.
 */
package com.renreria.mate.undo.operation.layers;

import com.renreria.mate.cloud.manager.Layer;

public interface LayerOperationPerformer {

    void addLayer(Layer layer, int pos);

    void removeLayer(int pos);

    void moveLayer(int oldPos, int newPos);

}
