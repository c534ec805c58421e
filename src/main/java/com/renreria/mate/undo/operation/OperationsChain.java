/*
 * Bundles several operations into one undoable step: performing it pops them newest first and
 * gathers their non-null inverses into a new chain with the same listener, which it returns.
 */
package com.renreria.mate.undo.operation;

import java.util.Stack;

public class OperationsChain implements Operation {

    private static final String TAG = OperationsChain.class.getSimpleName();
    private static final boolean DEBUG = false;

    private final OperationChainListener chainEndedListener;

    private Stack<Operation> sequenceStack;

    public OperationsChain(OperationChainListener chainEndedListener) {
        this.chainEndedListener = chainEndedListener;
        sequenceStack = new Stack<Operation>();
    }

    public void addOperation(Operation operation) {
        sequenceStack.push(operation);
    }

    @Override
    public Operation perform() {
        OperationsChain operationChain = new OperationsChain(chainEndedListener);
        while (!sequenceStack.isEmpty()) {
            // Popping empties this chain, so a second perform runs nothing and only notifies the
            // listener again. For example, adding A then B runs B, then A, and returns a chain
            // that runs A's inverse, then B's inverse.
            Operation nextOperation = sequenceStack.pop();
            Operation opposite = nextOperation.perform();
            if (opposite != null) {
                operationChain.addOperation(opposite);
            }
        }
        onChainEnded();
        return operationChain;
    }

    public void onChainEnded() {
        if (chainEndedListener != null) {
            chainEndedListener.onChainEnded();
        }
    }

    public boolean isEmpty() {
        return sequenceStack.isEmpty() ? true : false;
    }
}
