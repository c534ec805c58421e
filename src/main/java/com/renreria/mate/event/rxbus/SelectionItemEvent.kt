/*
 * Toolbar event carrying counts of selected items and of selected notes.
 */
package com.renreria.mate.event.rxbus

class SelectionItemEvent(
    val selectedItemCount: Int,
    val selectedNotesCount: Int
) : ToolbarEvent
