/*
 * Base for the container's child lists: on each resume an instance publishes
 * LibraryFragmentResumedEvent on LibraryBus, so the container can fetch its item manipulator and
 * toolbar click listener for the toolbar.
 */
package com.renreria.mate.fragment.library

import androidx.fragment.app.Fragment

import com.renreria.mate.controller.library.LibraryToolbarController
import com.renreria.mate.controller.library.itemManupulator.BaseItemManipulator
import com.renreria.mate.event.rxbus.LibraryBus
import com.renreria.mate.event.rxbus.LibraryFragmentResumedEvent

abstract class LibraryFragment: Fragment() {
    override fun onResume() {
        super.onResume()
        LibraryBus.publish(LibraryFragmentResumedEvent())
    }

    abstract fun getItemManipulator(): BaseItemManipulator

    abstract fun getToolbarClickListener(): LibraryToolbarController.LibraryToolbarClickListener
}
