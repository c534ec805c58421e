/*
 * Inserts a stroke at a stroke index within a given layer through a weakly held performer, and
 * returns the remove operation that undoes it.
 */
package com.renreria.mate.undo.operation.strokes;

import com.renreria.mate.cloud.manager.Stroke;
import com.renreria.mate.undo.operation.Operation;

import java.lang.ref.WeakReference;

public class AddStrokeOperation implements Operation {

    private WeakReference<StrokeOperationPerformer> weakReference;
    private Stroke stroke;
    private int strokeIndex;
    /**
     * Both indices pass unchanged to the inverse, so undo targets the same layer and the same
     * slot.
     */
    private final int layerIndex;

    public AddStrokeOperation(StrokeOperationPerformer strokeOperationPerformer, Stroke stroke, int atIndex, int layerIndex){
        weakReference = new WeakReference<>(strokeOperationPerformer);
        this.stroke = stroke;
        this.strokeIndex = atIndex;
        this.layerIndex = layerIndex;
    }

    @Override
    public Operation perform() {
        StrokeOperationPerformer strokeOperationPerformer = weakReference.get();

        // Once the performer is collected, the step does nothing and returns null.
        if(strokeOperationPerformer == null){
            return null;
        }

        strokeOperationPerformer.addStroke(stroke, strokeIndex, layerIndex);
        return new RemoveStrokeOperation(strokeOperationPerformer, stroke, strokeIndex, layerIndex);
    }
}
