/*
 * Callback an operation chain invokes after it finishes performing its queued operations.
 */
package com.renreria.mate.undo.operation;

public interface OperationChainListener {

    void onChainEnded();

}
