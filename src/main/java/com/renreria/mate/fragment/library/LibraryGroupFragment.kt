/*
 * Shows the groups list as a RecyclerView run by LibraryGroupController. That controller is also
 * this fragment's toolbar click listener and supplies its item manipulator. The controller is
 * created in onCreateView. The fragment then forwards configuration changes and saved-state saving
 * and restoring to it, so those calls need the view to exist first.
 */
package com.renreria.mate.fragment.library

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.renreria.mate.R
import com.renreria.mate.controller.library.LibraryGroupController
import com.renreria.mate.controller.library.LibraryToolbarController
import com.renreria.mate.controller.library.itemManupulator.BaseItemManipulator
import com.renreria.mate.event.rxbus.RefreshLiveModeIconEvent
import com.renreria.mate.event.rxbus.ToolbarBus
import com.renreria.mate.listener.LibraryControllerListener
import com.renreria.mate.permissions.PermissionHandler

class LibraryGroupFragment : LibraryFragment() {

    private lateinit var libraryGroupController: LibraryGroupController

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_library_group, container, false)
        // The layout root must be a RecyclerView, and the host activity must implement both
        // LibraryControllerListener and PermissionHandler, or these casts throw.
        libraryGroupController = LibraryGroupController(
            requireContext(),
            viewLifecycleOwner,
            view as RecyclerView,
            activity as LibraryControllerListener,
            activity as PermissionHandler
        )
        return view
    }

    override fun onResume() {
        super.onResume()
        // super has already published the resume event to the container; this then asks the
        // toolbar to refresh its live-mode icon.
        ToolbarBus.publish(RefreshLiveModeIconEvent())
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        libraryGroupController.onConfigurationChanged(newConfig)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after onCreateView, so the controller exists; restoring happens only when there is
        // saved state.
        savedInstanceState?.let {
            libraryGroupController.restoreState(it)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The controller writes its own state into the same bundle.
        libraryGroupController.saveState(outState)
    }

    override fun getToolbarClickListener(): LibraryToolbarController.LibraryToolbarClickListener {
        return libraryGroupController
    }

    override fun getItemManipulator(): BaseItemManipulator {
        return libraryGroupController.itemManipulator
    }
}
