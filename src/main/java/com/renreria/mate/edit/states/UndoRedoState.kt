/*
 * Holds two mutable flags for whether undo and redo are currently available.
 */
package com.renreria.mate.edit.states

class UndoRedoState (
    var canUndo: Boolean,
    var canRedo: Boolean)
