/*
 * Wraps a size-capped TwoStackChronology as a process-wide singleton and forwards save, undo, redo
 * and reset calls to it. It also reports how many moves remain in each direction. Operations enter
 * only through save, and undo and redo report through their Boolean result whether the chronology
 * moved.
 */
package com.renreria.mate.undo

import com.renreria.mate.undo.chronology.TwoStackChronology
import com.renreria.mate.undo.operation.Operation

// Implements an MRU undo chronology limited to n elements. n is chosen by the size passed as argument.

class OperationManager private constructor(maxChronologySize: Int) {

    private val chronology: TwoStackChronology = TwoStackChronology.getInstance(maxChronologySize)

    /**
     * Undo maps to backward moves in the chronology and redo maps to forward moves.
     */
    val availableUndoMoves: Int get() = chronology.availableBackwards

    val availableRedoMoves: Int get() = chronology.availableForwards

    fun save(operation: Operation) {
        chronology.append(operation)
    }

    fun undo(): Boolean {
        return chronology.moveBackward()
    }

    fun redo(): Boolean {
        return chronology.moveForward()
    }

    fun reset(clearStack: Boolean) {
        chronology.reset(clearStack)
    }

    fun canUndo(): Boolean {
        return chronology.canMoveBackward()
    }

    fun canRedo(): Boolean {
        return chronology.canMoveForward()
    }

    fun hasChanges(): Boolean {
        return chronology.hasChanges()
    }

    fun clearRedo() {
        chronology.resetForwardMoves()
    }

    companion object {
        private const val MAX_ALLOWED_OPERATIONS_COUNT = 20

        @Volatile
        private var instance: OperationManager? = null

        @JvmStatic
        @JvmOverloads
        fun getInstance(size: Int = MAX_ALLOWED_OPERATIONS_COUNT): OperationManager {
            // Once an instance is stored, later calls return it and ignore their size argument.
            return instance ?: synchronized(this) {
                val instance = OperationManager(size)
                Companion.instance = instance
                instance
            }
        }
    }
}
