/*
 * Removes the layer at a stored index through a weakly held performer and returns an add operation
 * that puts the same layer back at that index.
 */
package com.renreria.mate.undo.operation.layers;

import com.renreria.mate.cloud.manager.Layer;
import com.renreria.mate.undo.operation.Operation;

import java.lang.ref.WeakReference;

public class RemoveLayerOperation implements Operation {

    private static final String TAG = RemoveLayerOperation.class.getSimpleName();
    private static final boolean DEBUG = false;

    private WeakReference<LayerOperationPerformer> weakReference;
    /**
     * Kept only so the inverse can reinsert it; the removal itself goes by index alone.
     */
    private Layer layer;
    private int atIndex;

    public RemoveLayerOperation(LayerOperationPerformer layerOperationPerformer, Layer layer, int atIndex){
        weakReference = new WeakReference<>(layerOperationPerformer);
        this.layer = layer;
        this.atIndex = atIndex;
    }

    @Override
    public Operation perform() {
        LayerOperationPerformer layerOperationPerformer = weakReference.get();

        // Collected performer: nothing is removed and no inverse is returned.
        if(layerOperationPerformer == null){
            return null;
        }
        layerOperationPerformer.removeLayer(atIndex);
        return new AddLayerOperation(layerOperationPerformer, layer, atIndex);
    }
}
