/*
 * Removes the stroke at a stroke index within a layer through a weakly held performer, and returns
 * an add operation that reinserts the same stroke there.
 */
package com.renreria.mate.undo.operation.strokes;

import com.renreria.mate.cloud.manager.Stroke;
import com.renreria.mate.undo.operation.Operation;

import java.lang.ref.WeakReference;

public class RemoveStrokeOperation implements Operation {

    private WeakReference<StrokeOperationPerformer> weakReference;
    /**
     * Held only so the inverse add can put the same stroke back; the removal itself uses the two
     * indices alone.
     */
    private Stroke stroke;
    private int strokeIndex;
    private final int layerIndex;

    public RemoveStrokeOperation(StrokeOperationPerformer strokeOperationPerformer, Stroke stroke, int atIndex, int layerIndex){
        weakReference = new WeakReference<>(strokeOperationPerformer);
        this.stroke = stroke;
        this.strokeIndex = atIndex;
        this.layerIndex = layerIndex;
    }

    @Override
    public Operation perform() {
        StrokeOperationPerformer strokeOperationPerformer = weakReference.get();

        // Collected performer: nothing is removed and no inverse is produced.
        if(strokeOperationPerformer == null){
            return null;
        }

        strokeOperationPerformer.removeStroke(strokeIndex, layerIndex);
        return new AddStrokeOperation(strokeOperationPerformer, stroke, strokeIndex, layerIndex);
    }
}
