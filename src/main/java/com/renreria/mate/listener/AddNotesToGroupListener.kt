/*
 * Declares one callback, onFinishAddingNotes, whose flag is named for opening the group preview.
 */
package com.renreria.mate.listener

interface AddNotesToGroupListener {
    fun onFinishAddingNotes(openGroupPreview: Boolean)
}
