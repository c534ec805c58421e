/*
 * Adds a stored layer at a fixed index through a weakly held performer and returns the matching
 * remove operation as its inverse.
 */
package com.renreria.mate.undo.operation.layers;

import com.renreria.mate.cloud.manager.Layer;
import com.renreria.mate.undo.operation.Operation;

import java.lang.ref.WeakReference;

public class AddLayerOperation implements Operation {

    private static final String TAG = AddLayerOperation.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Held weakly so a queued undo step does not keep the performer alive. Once the performer is
     * collected, perform does nothing and returns null, and a chain skips that null.
     */
    private WeakReference<LayerOperationPerformer> weakReference;
    private Layer layer;
    private int atIndex;

    public AddLayerOperation(LayerOperationPerformer layerOperationPerformer, Layer layer, int forIndex){
        weakReference = new WeakReference<>(layerOperationPerformer);
        this.layer = layer;
        this.atIndex = forIndex;
    }

    @Override
    public Operation perform() {
        LayerOperationPerformer layerOperationPerformer = weakReference.get();

        if(layerOperationPerformer == null){
            return null;
        }

        layerOperationPerformer.addLayer(layer, atIndex);
        return new RemoveLayerOperation(layerOperationPerformer, layer, atIndex);
    }

}
