/*
 * Runs the library screen: two tabs switch a single child container between a notes list and a
 * groups list. A toolbar controller follows whichever list is showing. Each list announces itself
 * on LibraryBus when resumed, and the container then passes that list's click listener and item
 * manipulator to the controller. Opening a group swaps in a notes list for that group on the back
 * stack, hides the tabs and switches the toolbar to group mode. The groups-tab flag survives
 * recreation, but on restore it is reset to the notes list.
 */
package com.renreria.mate.fragment.library

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import com.google.android.material.tabs.TabLayout
import com.renreria.mate.BaseActivity
import com.renreria.mate.R
import com.renreria.mate.cloud.sync.CloudSyncSchedulerImpl
import com.renreria.mate.controller.library.LibraryToolbarController
import com.renreria.mate.controller.library.ToolbarListener
import com.renreria.mate.controller.library.ToolbarType
import com.renreria.mate.dialog.ContextMenuManager
import com.renreria.mate.event.rxbus.ChangeToolbarEvent
import com.renreria.mate.event.rxbus.LibraryBus
import com.renreria.mate.event.rxbus.LibraryFragmentResumedEvent
import com.renreria.mate.event.rxbus.OpenGroupEvent
import com.renreria.mate.event.rxbus.RxBusSubscriber
import com.renreria.mate.event.rxbus.TagSelectedEvent
import com.renreria.mate.event.rxbus.ToolbarBus

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

class LibraryContainerFragment : Fragment(), ToolbarListener {

    private lateinit var toolbarController: LibraryToolbarController
    private lateinit var contextMenuHelper: ContextMenuManager

    /**
     * Each list is built once per container and reused on every tab switch; the index matches the
     * tab position, so 0 is notes and 1 is groups.
     */
    private val libraryFragments = mutableListOf<LibraryFragment>(
        LibraryNotesFragment(),
        LibraryGroupFragment()
    )

    private lateinit var tabLayout: TabLayout
    /**
     * Tracks whether the groups tab is showing; it is written to the saved state so the restore
     * logic below can act on it.
     */
    private var isGroupsTabSelected: Boolean = false

    companion object {
        @JvmStatic
        fun newInstance() = LibraryContainerFragment()
        private const val KEY_IS_GROUPS_TAB_SELECTED = "isGroupsTabSelected"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val view: View = inflater.inflate(R.layout.fragment_library_container, container, false)

        setupTabLayout(view)

        // The host activity must be a BaseActivity, or this cast throws.
        contextMenuHelper = ContextMenuManager.newInstance(activity as BaseActivity)

        // The controller gets the inflated view and the child fragment manager, and this fragment
        // in two argument slots, which lets it call back into hideTabLayout, showTabLayout and
        // popBackStack.
        toolbarController = LibraryToolbarController(requireContext(), this, view, contextMenuHelper, this, childFragmentManager)
        // A null bundle or a missing key both give false.
        isGroupsTabSelected = savedInstanceState?.getBoolean(KEY_IS_GROUPS_TAB_SELECTED) ?: false

        // The tab layout is rebuilt with the library tab selected, so the notes list is shown again
        if (savedInstanceState == null || isGroupsTabSelected) {
            val transaction = childFragmentManager.beginTransaction()
            transaction.replace(R.id.itemsListContainer, libraryFragments[0])
            transaction.commit()
            // When the notes tab is restored, the branch is skipped because the child fragment
            // manager recreates the previous child itself; here the flag is cleared to match the
            // library tab that setupTabLayout selected.
            isGroupsTabSelected = false
        }
        // The observer is bound to the view lifecycle and reacts only to true values.
        CloudSyncSchedulerImpl.getInstance(requireContext())
            .previewsGenerated
            .observe(viewLifecycleOwner, Observer {genFinished ->
                if(genFinished){
                    onPreviewsGenerated()
                }
            })
        // Bus listeners are registered against the view lifecycle, not the fragment's, matching
        // the observer above.
        RxBusSubscriber({ disposable -> registerEventListeners(disposable) }, viewLifecycleOwner.lifecycle)
        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Written after super so the flag is stored with the rest of the fragment state.
        outState.putBoolean(KEY_IS_GROUPS_TAB_SELECTED, isGroupsTabSelected)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Passes configuration changes to the context menu helper.
        contextMenuHelper.onConfigurationChanged()
    }

    override fun onStart() {
        super.onStart()

        // Position 1 is the groups tab, where the tag manager stays hidden each time the fragment
        // starts.
        if (tabLayout.selectedTabPosition == 1) {
            toolbarController.hideTagManager()
        }
    }

    /**
     * Each subscription goes into the same CompositeDisposable, so all three are released
     * together.
     */
    private fun registerEventListeners(compositeDisposable: CompositeDisposable) {
        LibraryBus.registerEvent(
            TagSelectedEvent::class.java,
            Consumer {
                // Selecting a tag hides the tab strip.
                hideTabLayout()
            },
            compositeDisposable
        )

        LibraryBus.registerEvent(
            OpenGroupEvent::class.java,
            Consumer { event ->
                openGroup(event.groupId)
            },
            compositeDisposable
        )

        LibraryBus.registerEvent(
            LibraryFragmentResumedEvent::class.java,
            Consumer {
                onLibraryFragmentResumed()
            },
            compositeDisposable
        )
    }

    /**
     * Both tabs use the same custom layout. Their add order gives positions 0 and 1, which index
     * into libraryFragments.
     */
    private fun setupTabLayout(view: View) {
        tabLayout = view.findViewById(R.id.tl_library_container)
        val libraryTab = tabLayout.newTab()
        libraryTab.setCustomView(R.layout.library_tab)
        libraryTab.customView?.findViewById<TextView>(R.id.text)?.text = getString(R.string.tab_library)
        libraryTab.customView?.findViewById<ImageView>(R.id.icon)?.setImageResource(R.drawable.library)

        val groupsTab = tabLayout.newTab()
        groupsTab.setCustomView(R.layout.library_tab)
        groupsTab.customView?.findViewById<TextView>(R.id.text)?.text = getString(R.string.tab_groups)
        groupsTab.customView?.findViewById<ImageView>(R.id.icon)?.setImageResource(R.drawable.groups)

        tabLayout.addTab(libraryTab)
        tabLayout.addTab(groupsTab)

        (tabLayout.getChildAt(0) as ViewGroup).setMotionEventSplittingEnabled(false)
        // The listener is attached only afterwards, so this first selection runs no fragment
        // transaction.
        libraryTab.select()

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {

                // A back stack entry means a group is open; popping it first and restoring the
                // main toolbar means a tab switch leaves the group view.
                if (childFragmentManager.backStackEntryCount > 0) {
                    childFragmentManager.popBackStack()
                    toolbarController.setCurrentToolbar(ToolbarType.MAIN)
                }

                // For example, tapping the groups tab gives position 1 and shows the cached
                // LibraryGroupFragment.
                childFragmentManager
                    .beginTransaction()
                    .replace(R.id.itemsListContainer, libraryFragments[tab.position])
                    .commit()

                // Read after the new selection has been applied, so the flag and the tag manager
                // match the tab just chosen.
                isGroupsTabSelected = groupsTab.isSelected
                when {
                    groupsTab.isSelected -> toolbarController.hideTagManager()
                    libraryTab.isSelected -> toolbarController.showTagManager()
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }

        })
    }

    private fun onLibraryFragmentResumed() {
        // The as? cast gives null if the container is empty or holds a non-LibraryFragment, and
        // the toolbar wiring is then skipped.
        val fragment = childFragmentManager.findFragmentById(R.id.itemsListContainer) as? LibraryFragment
        if (fragment != null) {
            toolbarController.setToolbarClickListener(fragment.getToolbarClickListener())
            toolbarController.itemManipulator = fragment.getItemManipulator()
        }

        // On the groups tab, the tag manager is hidden again whenever a child resumes.
        if (tabLayout.selectedTabPosition == 1) {
            toolbarController.hideTagManager()
        }
    }

    private fun openGroup(groupId: String) {
        val fragment = LibraryNotesFragment.newInstance(groupId)

        // Because this transaction is on the back stack, a later pop or tab switch returns to the
        // list shown before.
        childFragmentManager
            .beginTransaction()
            .replace(R.id.itemsListContainer, fragment)
            .addToBackStack(null)
            .commit()

        hideTabLayout()

        // The toolbar switches to group mode through ToolbarBus, not through a direct call on the
        // controller.
        ToolbarBus.publish(ChangeToolbarEvent(ToolbarType.GROUP))
    }

    /**
     * Once previews exist, the tag manager is set again for the current tab and the search button
     * is shown.
     */
    private fun onPreviewsGenerated() {
        if (tabLayout.selectedTabPosition == 1) {
            toolbarController.hideTagManager()
        } else {
            toolbarController.showTagManager()
        }
        toolbarController.showSearchButton()
    }

    /**
     * Returns the controller's answer on whether it consumed the back press.
     */
    fun onBackPressed(): Boolean {
        return toolbarController.onBackPressed()
    }

    override fun hideTabLayout() {
        tabLayout.visibility = View.GONE
    }

    override fun showTabLayout() {
        tabLayout.visibility = View.VISIBLE
    }

    override fun popBackStack() {
        val manager = childFragmentManager
        // Popping is skipped when the back stack is empty.
        if (manager.backStackEntryCount > 0) {
            manager.popBackStack()
        }
    }
}
