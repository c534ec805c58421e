/*
 * Hosts the library notes screen. The fragment inflates a LibraryView and hands it to a
 * LibraryNotesController, along with the hosting activity and the view's lifecycle. It then
 * forwards configuration changes, state saving and restoring, toolbar clicks and item manipulation
 * to that controller. An optional group id arrives through the arguments Bundle built by
 * newInstance, and it decides whether the group database is disposed on destroy. The controller is
 * assigned only in onCreateView, so every later callback relies on that having run first.
 */
package com.renreria.mate.fragment.library

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.renreria.mate.R
import com.renreria.mate.controller.library.LibraryNotesController
import com.renreria.mate.controller.library.LibraryToolbarController
import com.renreria.mate.controller.library.itemManupulator.BaseItemManipulator
import com.renreria.mate.event.rxbus.RefreshToolbarEvent
import com.renreria.mate.event.rxbus.ToolbarBus
import com.renreria.mate.listener.LibraryControllerListener
import com.renreria.mate.permissions.PermissionHandler
import com.renreria.mate.persistence.DatabaseManager
import com.renreria.mate.view.LibraryView

class LibraryNotesFragment : LibraryFragment() {

    companion object {
        const val TAG = "LibraryNotesFragment"

        private const val GROUP_ID = "groupId"

        /**
         * Stores the group id in the arguments so it survives fragment recreation; onCreateView
         * reads it back, and a null id means the fragment is not tied to a group.
         */
        fun newInstance(forGroupWithId: String): LibraryNotesFragment {
            return LibraryNotesFragment().apply {
                arguments = Bundle().apply {
                    putString(GROUP_ID, forGroupWithId)
                }
            }
        }
    }

    private lateinit var controller: LibraryNotesController

    private var groupId: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_library_notes, container, false) as LibraryView

        groupId = arguments?.getString(GROUP_ID, null)

        // The hosting activity must implement both LibraryControllerListener and
        // PermissionHandler, or these casts throw ClassCastException. Passing the view lifecycle
        // binds the controller to the view rather than to the fragment.
        controller = LibraryNotesController(
            explicitContext = requireContext(),
            groupId = groupId,
            libraryView = view,
            listener = activity as LibraryControllerListener,
            permissionHandler = activity as PermissionHandler,
            lifecycle = viewLifecycleOwner.lifecycle
        )

        return view
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        controller.onConfigurationChanged(newConfig)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // State is restored only on recreation; onActivityCreated runs after onCreateView, so the
        // controller already exists here.
        savedInstanceState?.let { state ->
            controller.restoreState(state)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        controller.saveState(outState)
    }

    override fun onResume() {
        super.onResume()

        // refresh toolbar on resume
        ToolbarBus.publish(RefreshToolbarEvent())
    }

    override fun onDestroy() {
        super.onDestroy()

        //In case the NotesFragment is created for a specific group, the database used for that group only needs to disposed in the end.
        if(null != groupId) {
            DatabaseManager.getInstance(context).disposeGroup()
        }
    }

    /**
     * The controller itself serves as the toolbar click listener.
     */
    override fun getToolbarClickListener(): LibraryToolbarController.LibraryToolbarClickListener = controller

    override fun getItemManipulator(): BaseItemManipulator = controller.itemManipulator
}
