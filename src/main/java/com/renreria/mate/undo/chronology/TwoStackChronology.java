/*
 * Keeps an undo and redo history in two stacks shared through one process-wide instance. Stepping
 * pops an operation, performs it and pushes the returned inverse onto the other stack. Appending a
 * new operation discards the forward stack. Dirty flags report whether the state differs from the
 * last reset.
 */
package com.renreria.mate.undo.chronology;

import com.renreria.mate.undo.operation.Operation;

import java.util.List;
import java.util.Stack;

public class TwoStackChronology implements Chronology {

    private static TwoStackChronology mInstance;

    private Stack<Operation> forwardStack = new Stack<>();

    private Stack<Operation> backwardStack = new Stack<>();

    private int maxChronologySize;

    private boolean isDirty;

    private boolean undoExceeded;

    // Lock guarding the lazy creation of the shared instance
    private static final Object locker = new Object();

    /**
     * Only the first call's size takes effect; later calls return the existing instance and ignore
     * their argument.
     */
    public static TwoStackChronology getInstance(int maxChronologySize) {
        if (mInstance == null) {
            synchronized (locker) {
                if (mInstance == null) {
                    mInstance = new TwoStackChronology(maxChronologySize);
                }
            }
        }

        return mInstance;
    }


    private TwoStackChronology(int maxChronologySize) {
        this.maxChronologySize = maxChronologySize;
    }


    @Override
    public void append(Operation operation) {
        // When full, the oldest entry (index 0, the bottom of the stack) is dropped. For example,
        // with a limit of 3, appending a fourth operation loses the first, so the original state
        // can no longer be reached by undoing.
        if (backwardStack.size() == maxChronologySize) {
            backwardStack.remove(0);//remove first element
            undoExceeded = true;
        }
        isDirty = true;
        backwardStack.push(operation);
        // A new operation invalidates every redo step.
        clearStack(forwardStack);
    }

    @Override
    public boolean moveForward() {
        if(!canMoveForward()) {
            return false;
        }
        step(forwardStack, backwardStack);

        if(!isDirty) {
            isDirty = true;
        }

        return true;
    }

    @Override
    public boolean moveBackward() {
        if (!canMoveBackward()) {
            return false;
        }
        step(backwardStack, forwardStack);
        // Emptying the backward stack means the state is back at the last reset. hasChanges can
        // still be true if entries were dropped for size.
        if(!canMoveBackward()) {
            isDirty = false;
        }

        return true;
    }

    @Override
    public boolean canMoveForward() {
        return !forwardStack.isEmpty();
    }

    @Override
    public boolean canMoveBackward() {
        return !backwardStack.isEmpty();
    }

    @Override
    public void reset(boolean force) {
        if(force) {
            clearStack(forwardStack);
            clearStack(backwardStack);
        }
        undoExceeded = false;
        isDirty = false;
    }


    @Override
    public int getAvailableBackwards() {
        return backwardStack.size();
    }

    @Override
    public int getAvailableForwards() {
        return forwardStack.size();
    }

    @Override
    public void resetForwardMoves() {
        forwardStack.clear();
    }

    @Override
    public boolean hasChanges() {
        return undoExceeded || isDirty;
    }


    private void clearStack(List<Operation> dirtyStack) {
        dirtyStack.clear();
    }

    /**
     * Pops from the first argument and pushes onto the second. If perform returns null, nothing is
     * pushed, so that step cannot be reversed.
     */
    private void step(Stack<Operation> destination, Stack<Operation> source) {
        Operation opposite = destination.pop().perform();
        if (opposite != null) {
            source.push(opposite);
        }
    }
}
