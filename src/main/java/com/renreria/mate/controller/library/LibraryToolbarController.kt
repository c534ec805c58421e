/*
 * Shows one of four toolbar views in the library container at a time (main, selection, tag manager
 * and group), records the current and previous toolbar types so the back action can return, and
 * enables buttons from selection counts, login and sync state. The constructor looks up every
 * view, turns cloud sync status into cloud button states, observes device LiveData, and registers
 * bus handlers for toolbar changes, refreshes, selection counts and tag picks. Button clicks reach
 * the outside only after setToolbarClickListener is called; until then no listeners are attached.
 * itemManipulator must be assigned before a selection toolbar is shown or a selection event
 * arrives, because setSelectionItemsEnabled reads it without an initialization check.
 */
package com.renreria.mate.controller.library

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.Transformations
import com.renreria.mate.R
import com.renreria.mate.cloud.sync.CloudSyncSchedulerImpl
import com.renreria.mate.cloud.sync.CloudSyncStatus
import com.renreria.mate.connectivity.SmartpadConnectivityState
import com.renreria.mate.connectivity.SmartpadServiceState
import com.renreria.mate.controller.DeviceButtonController
import com.renreria.mate.controller.library.itemManupulator.BaseItemManipulator
import com.renreria.mate.controller.library.itemManupulator.GroupItemsManipulator
import com.renreria.mate.dialog.ContextMenuManager
import com.renreria.mate.dialog.TagDialogClickDelegate
import com.renreria.mate.event.rxbus.ChangeToolbarEvent
import com.renreria.mate.event.rxbus.ClearSelectionEvent
import com.renreria.mate.event.rxbus.LibraryBus
import com.renreria.mate.event.rxbus.RefreshLiveModeIconEvent
import com.renreria.mate.event.rxbus.RefreshToolbarEvent
import com.renreria.mate.event.rxbus.RxBusSubscriber
import com.renreria.mate.event.rxbus.SelectionItemEvent
import com.renreria.mate.event.rxbus.TagSelectedEvent
import com.renreria.mate.event.rxbus.ToolbarBus
import com.renreria.mate.event.rxbus.UpdateSelectionButtonEvent
import com.renreria.mate.listener.ToolbarNavigator
import com.renreria.mate.persistence.DatabaseManager
import com.renreria.mate.preferences.InkSpaceAccountPreferences
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.uicommon.alertdialog.extensions.applyTitleFontStyle
import com.renreria.mate.uicommon.utils.SingleClickListener
import com.renreria.mate.view.CloudStatefulButton
import com.renreria.mate.view.DeviceStatefulButton
import com.renreria.mate.view.TintableImageView
import com.renreria.mate.view.library.ImageGenerator
import com.renreria.nimbus.authentication.NimbusAuthenticator
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

/**
 * Views are looked up once in init from the four toolbar layouts inside libraryContainer.
 * fragmentManager is used only to build the DeviceButtonController.
 */
class LibraryToolbarController(private val context: Context, private val lifecycleOwner: LifecycleOwner,
                     libraryContainer: View, private val contextMenuManager: ContextMenuManager, private val toolbarListener: ToolbarListener?,
                     fragmentManager: FragmentManager) : ToolbarNavigator {

    private val nimbusAuthenticator: NimbusAuthenticator
    private val inkspacePreferences: InkSpaceAccountPreferences
    private val deviceButtonController: DeviceButtonController
    /**
     * Derived from the sync scheduler's status in init and observed once by initSyncStatusIcon, so
     * the cloud button follows every later status change.
     */
    private val buttonState: LiveData<CloudStatefulButton.State>

    /**
     * Assigned from outside after construction. Overflow, export and tag menus also read it, and
     * setSelectionButtonState is the only reader that checks whether it is set.
     */
    lateinit var itemManipulator: BaseItemManipulator
    /**
     * Number of selected items from the last SelectionItemEvent. It is reset to 0 whenever the
     * selection toolbar opens or is left, and it drives the count title.
     */
    private var selectedItems: Int = 0
    /**
     * Kept separately so the share button can compare it with the export limit when clicked.
     */
    private var selectedNotesCount: Int = 0
    private var toolbarClickListener: LibraryToolbarController.LibraryToolbarClickListener? = null

    /**
     * Toolbar to return to on back or on clearing a tag. setCurrentToolbar and onTagSelected are
     * the only places that update the pair.
     */
    private var prevToolbar = ToolbarType.MAIN
    private var currentToolbar = ToolbarType.MAIN

    fun getToolbarClickListener(): LibraryToolbarController.LibraryToolbarClickListener? {
        return toolbarClickListener
    }

    /**
     * Attaches the shared listeners. Plain buttons forward their view id, the two close buttons
     * run onBackPressed, and the two tag-clear views restore the previous toolbar. Calling it
     * again keeps the same listener objects and only swaps the receiver.
     */
    fun setToolbarClickListener(toolbarClickListener: LibraryToolbarController.LibraryToolbarClickListener?) {
        this.toolbarClickListener = toolbarClickListener
        btnDeviceState.setOnClickListener(clickListener)
        btnCloud.setOnClickListener(clickListener)
        btnTagManagerMain.setOnClickListener(clickListener)
        btnSearch.setOnClickListener(clickListener)
        btnLiveMode.setOnClickListener(clickListener)
        btnClose.setOnClickListener(btnCloseClickListener)
        btnDelete.setOnClickListener(clickListener)
        btnRotate.setOnClickListener(clickListener)
        btnRename.setOnClickListener(clickListener)

        tagManagerToolbar.findViewById<TintableImageView>(R.id.text_search_toolbar_close).setOnClickListener(clearTagClickListener)
        tagManagerToolbar.findViewById<ImageView>(R.id.tag_manager_tag_word_dismiss).setOnClickListener(clearTagClickListener)

        btnCloseGroup.setOnClickListener(btnCloseClickListener)
        btnTagManagerGroup.setOnClickListener(clickListener)
        btnSearchGroup.setOnClickListener(clickListener)
        btnSelectGroup.setOnClickListener(clickListener)

        setContextMenuButtonsClickListener()
    }

    private val clickListener: SingleClickListener
    private val btnCloseClickListener: SingleClickListener
    private val clearTagClickListener: SingleClickListener

    private val mainToolbar: View
    private val selectionToolbar: View
    private val tagManagerToolbar: View
    private val groupToolbar: View
    private val btnDeviceState: DeviceStatefulButton
    private val btnCloud: CloudStatefulButton

    private val btnTagManagerMain: View
    private val btnSearch: View
    private val btnOverflowMain: View
    private val btnLiveMode: View

    private val tvSelectionCount: TextView
    private val btnClose: View
    private val btnOverflowSelection: View
    private val btnDelete: View
    private val btnRotate: View
    private val btnRename: View
    private val btnTagManagerSelect: View
    private val btnShare: View
    private val btnCollaboration: View

    private val tvTag: TextView

    private val btnCloseGroup: View
    private val btnTagManagerGroup: View
    private val btnSearchGroup: View
    private val btnSelectGroup: View

    init {
        mainToolbar = libraryContainer.findViewById(R.id.library_toolbar_main)
        selectionToolbar = libraryContainer.findViewById(R.id.library_toolbar_selection)
        tagManagerToolbar = libraryContainer.findViewById(R.id.library_toolbar_tagmanager)
        groupToolbar = libraryContainer.findViewById(R.id.library_toolbar_group)
        btnDeviceState = mainToolbar.findViewById<DeviceStatefulButton>(R.id.btn_device_state)
        btnCloud = mainToolbar.findViewById<CloudStatefulButton>(R.id.btn_inkspace_options)
        btnTagManagerMain = mainToolbar.findViewById(R.id.btn_tag_manager)
        btnSearch = mainToolbar.findViewById(R.id.btn_search)
        btnOverflowMain = mainToolbar.findViewById(R.id.btn_overflow)
        btnLiveMode = mainToolbar.findViewById(R.id.btn_live_mode)

        btnClose = selectionToolbar.findViewById(R.id.btn_close)
        tvSelectionCount = selectionToolbar.findViewById(R.id.tv_selected_items_value)
        btnOverflowSelection = selectionToolbar.findViewById(R.id.btn_overflow)
        btnDelete = selectionToolbar.findViewById(R.id.btn_delete)
        btnRotate = selectionToolbar.findViewById(R.id.btn_rotate)
        btnRename = selectionToolbar.findViewById(R.id.btn_rename)
        btnTagManagerSelect = selectionToolbar.findViewById(R.id.btn_tag_manager)
        btnShare = selectionToolbar.findViewById(R.id.btn_share)
        btnCollaboration = selectionToolbar.findViewById(R.id.btn_collaboration)

        tvTag = tagManagerToolbar.findViewById(R.id.tag_toolbar_text)

        btnCloseGroup = groupToolbar.findViewById(R.id.btn_close)
        btnTagManagerGroup = groupToolbar.findViewById(R.id.btn_tag_manager)
        btnSearchGroup = groupToolbar.findViewById(R.id.btn_search)
        btnSelectGroup = groupToolbar.findViewById(R.id.library_overflow_menu_select)

        nimbusAuthenticator = NimbusAuthenticator
        inkspacePreferences = Preferences.getInkspaceAccountPreferences(context)
        deviceButtonController = DeviceButtonController(context, lifecycleOwner.lifecycle, btnDeviceState, fragmentManager)

        // SYNC_ERROR and SYNC_DISABLED both become DISCONNECTED, and NOT_LOGGED_IN stays
        // UNDEFINED. Any status not listed, including null, falls through to the UNDEFINED
        // default, so an error and a disabled sync look the same on the button.
        buttonState = Transformations.map(CloudSyncSchedulerImpl.getInstance(context).syncStatus) { input ->
            var value: CloudStatefulButton.State = CloudStatefulButton.State.UNDEFINED
            when (input) {
                CloudSyncStatus.SYNCING -> value = CloudStatefulButton.State.SYNCHRONIZING
                CloudSyncStatus.SYNC_DISABLED -> value = CloudStatefulButton.State.DISCONNECTED
                CloudSyncStatus.SYNCED -> value = CloudStatefulButton.State.SYNCHRONIZED
                CloudSyncStatus.NOT_LOGGED_IN -> value = CloudStatefulButton.State.UNDEFINED
                CloudSyncStatus.SYNC_ERROR -> value = CloudStatefulButton.State.DISCONNECTED
            }
            value
        }

        // Runs before the click listeners below are assigned. This is harmless because no view
        // gets a listener until setToolbarClickListener is called.
        setCurrentToolbar()
        initSyncStatusIcon()
        refreshToolbar()

        // Handlers are registered through RxBusSubscriber with the owner's lifecycle. Each
        // registration in registerRxBusEvents adds its disposable to the supplied
        // CompositeDisposable.
        RxBusSubscriber(this::registerRxBusEvents, lifecycleOwner.lifecycle)

        // The connection value itself is ignored. enableLiveModeIcon decides from the
        // paired-device preference and the tablet flag, so this only triggers a recheck.
        SmartpadServiceState.isDeviceConnected.observe(lifecycleOwner, Observer<Boolean?> {
            enableLiveModeIcon()
        })
        // Activation of the live mode icon follows whether the preconditions are met, while its
        // visibility is handled separately by enableLiveModeIcon.
        SmartpadConnectivityState.areSmartpadPreconditionsSatisfied.observe(lifecycleOwner,
                Observer<Boolean> { areSatisfied ->
                    deviceButtonController.refreshState()
                    (btnLiveMode as? TintableImageView)?.isActivated = areSatisfied
                })

        // Clicks are dropped while contextMenuManager reports a nonzero menuShown, so toolbar
        // buttons do nothing while a context menu is open.
        clickListener = SingleClickListener { v ->
            if (contextMenuManager.menuShown == 0 && toolbarClickListener != null) {
                toolbarClickListener!!.onToolbarButtonClick(v.id)
            }
        }
        btnCloseClickListener = SingleClickListener { onBackPressed() }
        // Restores the previous toolbar before forwarding the id. For example, MAIN then a tag
        // pick gives prev=MAIN and current=TAG, and clearing shows MAIN with prev=TAG and
        // current=MAIN.
        clearTagClickListener = SingleClickListener { v ->
            setCurrentToolbar(prevToolbar)
            if (toolbarClickListener != null) {
                toolbarClickListener!!.onToolbarButtonClick(v.id)
            }
        }
    }

    /**
     * Order matters: hideAllButtons first hides the login-gated buttons and the count, and the
     * later steps show only those whose conditions currently hold.
     */
    private fun refreshToolbar() {
        hideAllButtons()
        initDeviceStatusIcon()
        enableLiveModeIcon()
        enableOnlineFeatures()
        setToolbarTitle()
        setSelectionButtonState()
    }

    /**
     * Shows the tag toolbar directly rather than through setCurrentToolbar, so the tag text
     * updates even when TAG is already current. prevToolbar is kept when already on TAG, so after
     * SELECTION, tag A and then tag B, going back still returns to SELECTION.
     */
    private fun onTagSelected(tag: String) {
        showTagManagerToolbar(tag)
        if (currentToolbar !== ToolbarType.TAG) {
            prevToolbar = currentToolbar
        }
        currentToolbar = ToolbarType.TAG
    }

    /**
     * A request for the already current type returns at once, so asking for SELECTION again with a
     * different inGroups does not rebuild the buttons. The TAG branch shows an empty tag text.
     */
    override fun setCurrentToolbar(toolbarType: ToolbarType, inGroups: Boolean) {
        if (currentToolbar === toolbarType) {
            return
        }
        when (toolbarType) {
            ToolbarType.MAIN -> showMainToolbar()
            ToolbarType.SELECTION -> showSelectionToolbar(inGroups)
            ToolbarType.TAG -> showTagManagerToolbar("")
            ToolbarType.GROUP -> showGroupToolbar()
        }
        prevToolbar = currentToolbar
        currentToolbar = toolbarType
    }

    /**
     * The selection count is hidden here too. On a non-tablet, setToolbarTitle never touches it,
     * so it stays hidden after a refresh.
     */
    private fun hideAllButtons() {
        btnTagManagerMain.visibility = View.GONE
        btnSearch.visibility = View.GONE
        tvSelectionCount.visibility = View.GONE
        btnTagManagerSelect.visibility = View.GONE
    }

    /**
     * Sets a starting icon, then the observer replaces it whenever the mapped sync state emits.
     */
    private fun initSyncStatusIcon() {
        btnCloud.setState(if (nimbusAuthenticator != null) CloudStatefulButton.State.DISCONNECTED else CloudStatefulButton.State.UNDEFINED)
        buttonState.observe(lifecycleOwner, Observer<CloudStatefulButton.State> { state -> btnCloud.setState(state) })
    }

    private fun initDeviceStatusIcon() {
        btnDeviceState.visibility = View.VISIBLE
        deviceButtonController.refreshState()
    }

    /**
     * Search and tag buttons appear only when no initial download or image generation is running
     * and a user is logged in. The group and selection toolbars and showTagManager repeat the same
     * test.
     */
    private fun enableOnlineFeatures() {
        if (!inkspacePreferences.isInitDownload && !ImageGenerator.isImageGenerationInProgress()
                && nimbusAuthenticator.hasLoggedUser) {
            btnSearch.visibility = View.VISIBLE
            btnTagManagerMain.visibility = View.VISIBLE
            btnTagManagerSelect.visibility = View.VISIBLE
        }
    }

    /**
     * The icon is shown only on tablets that have a paired device per preferences, and it is
     * hidden otherwise. Without resources, the visibility is left unchanged.
     */
    private fun enableLiveModeIcon() {
        val res = context.resources
        if (res != null) {
            val isTablet = res.getBoolean(R.bool.isTablet)
            val hasConnectedDevice = Preferences.getDevicePreferences(context).hasPairedDevice()
            btnLiveMode.visibility = if (hasConnectedDevice && isTablet) View.VISIBLE else View.GONE
        }
    }

    /**
     * The check is needed because refreshToolbar runs in the constructor, before itemManipulator
     * can be assigned. An itemCount of 1 disables the three group buttons, and any other count,
     * including 0, enables them.
     */
    private fun setSelectionButtonState() {
        if (this::itemManipulator.isInitialized) {
            val enableGroupButtons = itemManipulator.itemCount != 1
            btnSelectGroup.isEnabled = enableGroupButtons
            btnSearchGroup.isEnabled = enableGroupButtons
            btnTagManagerGroup.isEnabled = enableGroupButtons
        }
    }

    /**
     * Returning to the main toolbar is where the tab layout comes back, and showSelectionToolbar
     * is where it is hidden.
     */
    private fun showMainToolbar() {
        mainToolbar.visibility = View.VISIBLE
        selectionToolbar.visibility = View.GONE
        tagManagerToolbar.visibility = View.GONE
        groupToolbar.visibility = View.GONE
        if (toolbarListener != null) {
            toolbarListener.showTabLayout()
        }
    }

    /**
     * Rename is allowed only for a single item. With 2 selected, setSelectionItemsEnabled first
     * enables it and the check below then disables it again. With 0 selected, every action is
     * disabled.
     */
    private fun onSelectionItemEvent(event: SelectionItemEvent) {
        selectedItems = event.selectedItemCount
        selectedNotesCount = event.selectedNotesCount
        setSelectionItemsEnabled(selectedItems != 0, event.selectedNotesCount)
        if (selectedItems != 1) {
            btnRename.isEnabled = false
        }
        setToolbarTitle()
    }

    /**
     * Overrides the group buttons' enabled state directly, independent of the item-count rule in
     * setSelectionButtonState.
     */
    private fun onUpdateSelectionButtonEvent(event: UpdateSelectionButtonEvent) {
        val enable = event.isEnabled
        btnSelectGroup.isEnabled = enable
        btnSearchGroup.isEnabled = enable
        btnTagManagerGroup.isEnabled = enable
    }

    /**
     * Search and tag buttons use the same login, download and image-generation test as elsewhere.
     * Select is enabled only if the database's group collection has notes, and a missing
     * collection or note list counts as zero.
     */
    private fun showGroupToolbar() {
        mainToolbar.visibility = View.GONE
        tagManagerToolbar.visibility = View.GONE
        selectionToolbar.visibility = View.GONE
        groupToolbar.visibility = View.VISIBLE

        val tagManagerVisibility = if (inkspacePreferences.isInitDownload || ImageGenerator.isImageGenerationInProgress()
                || !nimbusAuthenticator.hasLoggedUser) View.GONE else View.VISIBLE
        btnSearchGroup.visibility = tagManagerVisibility
        btnTagManagerGroup.visibility = tagManagerVisibility

        val databaseManager = DatabaseManager.getInstance(context)
        btnSelectGroup.isEnabled = (databaseManager.groupCollection?.notes?.size ?: 0) != 0
    }

    /**
     * Only the tag text is set here, and the current and previous toolbar types are left to the
     * callers.
     */
    private fun showTagManagerToolbar(filter: String) {
        mainToolbar.visibility = View.GONE
        tagManagerToolbar.visibility = View.VISIBLE
        selectionToolbar.visibility = View.GONE
        groupToolbar.visibility = View.GONE
        tvTag.text = filter
    }

    /**
     * Resets the count so the title hides until a SelectionItemEvent arrives. Inside groups,
     * rename replaces rotate and overflow. Every action starts disabled, because
     * setSelectionItemsEnabled(false) leaves notesSelected at 0.
     */
    private fun showSelectionToolbar(inGroups: Boolean = false) {
        selectedItems = 0
        setToolbarTitle()
        mainToolbar.visibility = View.GONE
        tagManagerToolbar.visibility = View.GONE
        groupToolbar.visibility = View.GONE
        selectionToolbar.visibility = View.VISIBLE
        val tagManagerVisibility = if (inkspacePreferences.isInitDownload || ImageGenerator.isImageGenerationInProgress()
                || !nimbusAuthenticator.hasLoggedUser) View.GONE else View.VISIBLE
        btnTagManagerSelect.visibility = tagManagerVisibility
        if (inGroups) {
            btnRotate.visibility = View.GONE
            btnOverflowSelection.visibility = View.GONE
            btnRename.visibility = View.VISIBLE
        } else {
            btnRotate.visibility = View.VISIBLE
            btnOverflowSelection.visibility = View.VISIBLE
            btnRename.visibility = View.GONE
        }
        setSelectionItemsEnabled(false)
        if (toolbarListener != null) {
            toolbarListener.hideTabLayout()
        }
    }

    /**
     * Share and tag need at least one selected note. For a GroupItemsManipulator, share also needs
     * exactly one selected position with at least one child. For example, two groups selected, or
     * one group with no children, disables share.
     */
    private fun setSelectionItemsEnabled(enable: Boolean, notesSelected: Int = 0) {
        btnRotate.isEnabled = enable
        btnRename.isEnabled = enable
        btnDelete.isEnabled = enable
        btnOverflowSelection.isEnabled = enable
        if (itemManipulator is GroupItemsManipulator) {
            btnShare.isEnabled = enable && notesSelected > 0 && itemManipulator.childrenCount > 0
                    && itemManipulator.selectedPositions.size == 1
        } else {
            btnShare.isEnabled = enable && notesSelected > 0
        }
        btnTagManagerSelect.isEnabled = enable && notesSelected > 0
    }

    /**
     * Only tablets show the count. With 3 selected, the formatted library_toolbar_selection_text
     * is shown, and with 0 the view is hidden.
     */
    private fun setToolbarTitle() {
        val res = context.resources
        if (res != null && res.getBoolean(R.bool.isTablet)) {
            if (selectedItems == 0) {
                tvSelectionCount.visibility = View.GONE
            } else {
                val title = context.getString(R.string.library_toolbar_selection_text, selectedItems)
                tvSelectionCount.visibility = View.VISIBLE
                tvSelectionCount.text = title
            }
        }
    }

    /**
     * These buttons open menus through ContextMenuClickListener with the shared contextMenuManager
     * instead of forwarding ids. It is called from setToolbarClickListener, so they stay inactive
     * until a listener is set.
     */
    private fun setContextMenuButtonsClickListener() {
        btnOverflowMain.setOnClickListener(ContextMenuClickListener(contextMenuManager
        ) { v -> createOverflowMenu(v, false) })
        btnOverflowSelection.setOnClickListener(ContextMenuClickListener(contextMenuManager
        ) { v -> createOverflowMenu(v, true) })
        btnShare.setOnClickListener(ContextMenuClickListener(contextMenuManager
        ) { v ->
            val res = context.resources
            if (res != null) {
                // The selected note count from the last selection event is compared with the
                // max_export_items resource. Above the limit, an error dialog appears instead of
                // the export menu.
                if (selectedNotesCount <= res.getInteger(R.integer.max_export_items)) {
                    createOverflowExportMenu(v)
                } else {
                    showErrorExportDialog()
                }
            }
        })
        btnTagManagerSelect.setOnClickListener(ContextMenuClickListener(contextMenuManager
        ) { v -> showTagDialog(v) })
    }

    /**
     * The title font is applied after show(), since applyTitleFontStyle works on the dialog it
     * returns.
     */
    private fun showErrorExportDialog() {
        val exportErrorDialog = AlertDialog.Builder(context, R.style.AlertDialogTheme)
                .setTitle(R.string.error_export_title)
                .setMessage(R.string.error_export_message)
                .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
                .show()
        exportErrorDialog.applyTitleFontStyle()
    }

    /**
     * The overflow menu uses the selection menu array when isSelection is true and the library
     * array otherwise. A chosen item is forwarded by its view id, like a toolbar button.
     */
    private fun createOverflowMenu(v: View, isSelection: Boolean) {
        contextMenuManager
                .create(1)
                .setAnchorView(v)
                .setItemManipulator(itemManipulator)
                .setOnClickListener(SingleClickListener { v ->
                    if (toolbarClickListener != null) {
                        toolbarClickListener!!.onToolbarButtonClick(v.id)
                    }
                })
                .setStyle(R.style.ContextMenu_OverFlow)
                .setMenuArray(if (isSelection) R.array.context_menu_library_selection else R.array.context_menu_library)
                .show()
    }

    /**
     * The single-item flag is set when exactly one position is selected and it has at most one
     * child.
     */
    private fun createOverflowExportMenu(v: View) {
        contextMenuManager
                .create(2)
                .setAnchorView(v)
                .setOnClickListener(SingleClickListener { v ->
                    if (toolbarClickListener != null) {
                        toolbarClickListener!!.onToolbarButtonClick(v.id)
                    }
                })
                .setStyle(R.style.ContextMenu_Export)
                .setSingleItem(itemManipulator.selectedPositions.size == 1
                        && itemManipulator.childrenCount <= 1)
                .show()
    }

    /**
     * The cast requires a non-null listener; with none set, casting null to a non-null type
     * throws. Any LibraryToolbarClickListener passes, since it extends TagDialogClickDelegate.
     */
    private fun showTagDialog(v: View) {
        contextMenuManager
                .create(3)
                .setAnchorView(v)
                .setSelectedNotes(itemManipulator.selectedNotes)
                .setItemsCount(itemManipulator.selectedNotes.size)
                .setClickDelegate(toolbarClickListener as TagDialogClickDelegate)
                .show()
    }

    /**
     * Returns true when the press was handled. From SELECTION or TAG it goes back to the previous
     * toolbar and publishes ClearSelectionEvent. From GROUP it calls setCurrentToolbar() and pops
     * the back stack. On MAIN it returns false so the caller can handle back itself.
     */
    fun onBackPressed(): Boolean {
        var backPressed = true
        when (currentToolbar) {
            ToolbarType.SELECTION, ToolbarType.TAG -> {
                selectedItems = 0
                setToolbarTitle()
                setCurrentToolbar(prevToolbar)
                LibraryBus.publish(ClearSelectionEvent())
                // showMainToolbar already shows the tabs when the switch happens. This also covers
                // the case where setCurrentToolbar returned early.
                if (currentToolbar === ToolbarType.MAIN && toolbarListener != null) {
                    toolbarListener.showTabLayout()
                }
            }

            ToolbarType.GROUP -> {
                setCurrentToolbar()
                if (toolbarListener != null) toolbarListener.popBackStack()
            }

            else -> backPressed = false
        }
        return backPressed
    }

    /**
     * Shows search with no login or download check, unlike enableOnlineFeatures.
     */
    fun showSearchButton() {
        btnSearch.visibility = View.VISIBLE
    }

    fun hideTagManager() {
        btnTagManagerMain.visibility = View.GONE
    }

    /**
     * Applies the same login, download and image-generation test as enableOnlineFeatures, so the
     * button is not shown while those conditions block it.
     */
    fun showTagManager() {
        if (!inkspacePreferences.isInitDownload && !ImageGenerator.isImageGenerationInProgress()
                && nimbusAuthenticator.hasLoggedUser) {
            btnTagManagerMain.visibility = View.VISIBLE
        }
    }

    /**
     * Toolbar-bus events drive toolbar switches, full refreshes, live mode rechecks and selection
     * updates. The library bus supplies tag picks.
     */
    private fun registerRxBusEvents(eventDisposables: CompositeDisposable) {
        ToolbarBus.registerEvent(ChangeToolbarEvent::class.java, Consumer { event -> setCurrentToolbar(event.toolbarType, event.inGroups) }, eventDisposables)
        ToolbarBus.registerEvent(RefreshToolbarEvent::class.java, Consumer { refreshToolbar() }, eventDisposables)
        ToolbarBus.registerEvent(RefreshLiveModeIconEvent::class.java, Consumer { enableLiveModeIcon() }, eventDisposables)
        ToolbarBus.registerEvent(SelectionItemEvent::class.java, Consumer { onSelectionItemEvent(it) }, eventDisposables)
        ToolbarBus.registerEvent(UpdateSelectionButtonEvent::class.java, Consumer { onUpdateSelectionButtonEvent(it) }, eventDisposables)

        LibraryBus.registerEvent(TagSelectedEvent::class.java, Consumer { event -> onTagSelected(event.tag) }, eventDisposables)
    }

    /**
     * Receives the toolbar button clicks. The ToolbarController handles
     * click listeners, which call onToolbarButtonClick.
     */
    interface LibraryToolbarClickListener : TagDialogClickDelegate {
        /**
         * Handles a click event from the ToolbarController
         *
         * @param id
         * the id of the clicked button
         */
        fun onToolbarButtonClick(id: Int)
    }
}
