/*
 * Implements the layer move, context menu, selection and item click callbacks with empty bodies,
 * so these events have no effect through this listener.
 */
package com.renreria.mate

import android.view.View
import com.renreria.mate.controller.edit.LayerManipulator

class LayerSelectedClickListener(private val activity: EditNoteActivity) : LayerManipulator.OnItemManipulatedListener {

    override fun onLayerMoved(fromPosition: Int, toPosition: Int) {

    }

    override fun onContextMenuInvoked(anchor: View) {

    }

    override fun onSelectionChanged(position: Int) {

    }

    override fun onItemClicked(position: Int) {

    }
}
