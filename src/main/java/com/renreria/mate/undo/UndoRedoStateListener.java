/*
 * Callback for newly recorded operations and for clearing redo history.
 */
package com.renreria.mate.undo;

import com.renreria.mate.undo.operation.Operation;

public interface UndoRedoStateListener {

    void addCommand(Operation operation);

    void clearRedoStack();

}
