/*
 * Moves a layer between two positions through a weakly held performer; the inverse is the same
 * move with the positions swapped.
 */
package com.renreria.mate.undo.operation.layers;

import com.renreria.mate.undo.operation.Operation;

import java.lang.ref.WeakReference;

public class MoveLayerOperation implements Operation {

    private WeakReference<LayerOperationPerformer> weakReference;
    private int fromPosition;
    private int toPosition;

    public MoveLayerOperation(LayerOperationPerformer layerOperationPerformer, int oldPosition, int newPosition){
        weakReference = new WeakReference<>(layerOperationPerformer);
        this.fromPosition = oldPosition;
        this.toPosition = newPosition;
    }

    @Override
    public Operation perform() {
        LayerOperationPerformer layerOperationPerformer = weakReference.get();

        // Null once the performer is collected; the step then does nothing and yields no inverse.
        if(layerOperationPerformer == null){
            return null;
        }

        layerOperationPerformer.moveLayer(fromPosition, toPosition);
        // The swapped positions undo the move: moving from 2 to 5 returns a move from 5 to 2.
        return new MoveLayerOperation(layerOperationPerformer, toPosition, fromPosition);
    }
}
