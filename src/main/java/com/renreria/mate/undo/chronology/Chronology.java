/*
 * Step-through operation history: operations are appended, then stepped backward or forward, with
 * counts of available steps and a change flag.
 */
package com.renreria.mate.undo.chronology;

import com.renreria.mate.undo.operation.Operation;

public interface Chronology {

    void append(Operation operation);

    boolean moveForward();

    boolean moveBackward();

    boolean canMoveForward();

    boolean canMoveBackward();

    void reset(boolean force);

    int getAvailableBackwards();

    int getAvailableForwards();

    void resetForwardMoves();

    boolean hasChanges();
}
