/*
 * Drives the library screen's grid of groups: it attaches a GroupsAdapter, a GroupItemsManipulator
 * and a GridLayoutHelper to the given RecyclerView, then reacts to toolbar buttons, library bus
 * events, lifecycle resume and cloud sync status. Selection is held by the item manipulator, and
 * rename and delete read its selectedPositions, change the adapter, write to both the database
 * manager and the groups manager, then leave selection mode. Adding and renaming share one dialog
 * whose confirm button follows the typed text. Configuration changes recompute span count,
 * decoration and preview size from the helper.
 */
package com.renreria.mate.controller.library

import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.renreria.mate.R
import com.renreria.mate.adapter.GroupsAdapter
import com.renreria.mate.cloud.manager.Note
import com.renreria.mate.cloud.sync.CloudSyncSchedulerImpl
import com.renreria.mate.cloud.sync.CloudSyncStatus
import com.renreria.mate.controller.library.itemManupulator.GroupItemsManipulator
import com.renreria.mate.event.rxbus.ChangeToolbarEvent
import com.renreria.mate.event.rxbus.ClearSelectionEvent
import com.renreria.mate.event.rxbus.LibraryBus
import com.renreria.mate.event.rxbus.RxBusSubscriber
import com.renreria.mate.event.rxbus.SelectionItemEvent
import com.renreria.mate.event.rxbus.ShowAddGroupDialogEvent
import com.renreria.mate.event.rxbus.ToolbarBus
import com.renreria.mate.listener.LibraryControllerListener
import com.renreria.mate.listener.LibraryItemsNavigation
import com.renreria.mate.permissions.PermissionHandler
import com.renreria.mate.uicommon.alertdialog.extensions.applyTitleFontStyle
import com.renreria.mate.uicommon.utils.GridLayoutHelper
import com.renreria.mate.uicommon.utils.KeyboardUtils
import com.renreria.mate.uicommon.utils.ThumbSize
import com.renreria.mate.util.MateItemAnimator
import com.renreria.mate.view.CustomDialog
import com.renreria.mate.view.GroupItemDecoration

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

class LibraryGroupController(context: Context,
                             lifecycleOwner: LifecycleOwner,
                             private val recycler: RecyclerView,
                             listener: LibraryControllerListener,
                             permissionHandler: PermissionHandler) :
        LibraryBaseController(context, recycler, listener, permissionHandler) {


    /**
     * Groups are stored through both this manager and databaseManager; rename, delete and create
     * write to them separately.
     */
    private val groupManager = databaseManager.groupsManager
    // View Adapter for group views.
    private val adapter = GroupsAdapter(context)
    // Item manipulator for group view adapter.
    override val itemManipulator: GroupItemsManipulator = GroupItemsManipulator(context, adapter, listener as LibraryItemsNavigation)
    // Create grid and recycler view helper.
    private var gridHelper: GridLayoutHelper
    // Item group decoration.
    private lateinit var itemDecoration: GroupItemDecoration

    //region Observers

    private val lifecycleObserver = object : DefaultLifecycleObserver {

        override fun onResume(owner: LifecycleOwner) {
            // Reloads the groups each time the owner resumes, so the grid matches the stored
            // groups.
            adapter.refreshGroups()            
        }

    }

    //endregion


    init {
        // The helper must have its orientation and BIG strategy set before initRecyclerView, which
        // reads spanCount and childSize from it.
        gridHelper = GridLayoutHelper(context, resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels)
        gridHelper.orientation = resources.configuration.orientation
        gridHelper.setItemGridStrategy(ThumbSize.BIG)
        initRecyclerView()
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
        // RxBusSubscriber is given the owner's lifecycle and calls registerEventListeners with the
        // CompositeDisposable that the bus subscriptions are added to.
        RxBusSubscriber(::registerEventListeners, lifecycleOwner.lifecycle)
        // Status updates are observed with the lifecycle owner; onSyncStatusChanged only acts on
        // SYNCED.
        CloudSyncSchedulerImpl.getInstance(context).syncStatus.observe(
                lifecycleOwner, Observer { status ->
            onSyncStatusChanged(status)
        })
    }


    private fun isEmptyLibrary(): Boolean {
        // Counts as empty when the collection or its notes list is null, not only when the list
        // has no notes.
        return databaseManager.notesCollection?.notes?.isEmpty() ?: true
    }


    private fun initRecyclerView() {
        adapter.itemManipulator = itemManipulator
        adapter.previewViewSize = gridHelper.childSize
        // Stable ids require the adapter to return a unique, unchanging id for each group.
        adapter.setHasStableIds(true)
        itemDecoration = GroupItemDecoration(context)
        recycler.apply {
            layoutManager = LibraryLayoutManager(this@LibraryGroupController.context, gridHelper.spanCount, RecyclerView.VERTICAL, false).apply {
                // Opens the grid scrolled to the last group.
                scrollToPosition(this@LibraryGroupController.adapter.itemCount - 1)
            }
            addItemDecoration(this@LibraryGroupController.itemDecoration)
            itemAnimator = MateItemAnimator()
            adapter = this@LibraryGroupController.adapter
        }
        // The manipulator receives the recycler only after the adapter and layout manager are
        // attached.
        itemManipulator.recyclerView = recycler
    }


    /**
     * Callback handler for toolbar button click action.
     * @buttonType
     *     Type of toolbar button that was click.
     */
    override fun onToolbarButtonClick(buttonType: Int) {
        // Base handling runs first; only rename and delete are handled here, and other ids fall
        // through.
        super.onToolbarButtonClick(buttonType)
        when (buttonType) {
            R.id.btn_rename -> showRenameGroupDialog()
            R.id.btn_delete -> showDeleteGroupDialog()
        }
    }


    private fun showDeleteGroupDialog() {
        // Positive deletes only the groups, negative deletes the groups and their notes, neutral
        // cancels.
        AlertDialog.Builder(context)
                .setTitle(R.string.delete_group_dialog_title)
                .setMessage(R.string.delete_group_dialog_message)
                .setPositiveButton(R.string.delete_group_only_btn_text) { dialog: DialogInterface, _: Int ->
                    deleteGroup(dialog, false)
                }
                .setNegativeButton(R.string.delete_group_and_pages_btn_text) { dialog: DialogInterface, _: Int ->
                    deleteGroup(dialog, true)
                }
                .setNeutralButton(android.R.string.cancel) { dialog: DialogInterface, _: Int ->
                    dialog.dismiss()
                }
                .show().applyTitleFontStyle()
    }


    private fun deleteGroup(dialog: DialogInterface, deleteItems: Boolean) {
        // Holds document ids; as a set, a note found in several selected groups is removed only
        // once.
        val groupIds = HashSet<String>()
        // Descending order keeps indexes valid while removing: for selected positions [1, 3],
        // position 3 is deleted first, so 1 still points at the same group, whereas ascending
        // order would shift the old 3 to 2.
        itemManipulator.selectedPositions.sortedDescending().forEach {
            val group = adapter.getItem(it)
            adapter.delete(group)
            databaseManager.deleteGroup(group)
            groupManager.deleteGroup(group)
            groupIds.addAll(group.documents)
        }
        // Notes are removed only for the "group and pages" choice; otherwise they stay in the
        // library.
        if (deleteItems) {
            groupIds.forEach { documentId ->
                databaseManager.removeNote(documentId)
            }
        }
        dismissSelection()
        dialog.dismiss()
        // Resets the selection counters shown by the toolbar to zero after the groups are gone.
        ToolbarBus.publish(SelectionItemEvent(0, 0))        
    }


    private fun showRenameGroupDialog() {
        // Only the first selected group is renamed; an empty selection throws
        // IndexOutOfBoundsException here.
        val curGroupName = adapter.getItem(itemManipulator.selectedPositions[0]).name
        showAddOrRenameGroupDialog(curGroupName = curGroupName, isNewGroup = false, positiveCallback = ::renameGroup)
    }


    private fun showAddOrRenameGroupDialog(curGroupName: String? = null, isNewGroup: Boolean,
                                           positiveCallback: (dialog: DialogInterface?, newGroupName: String) -> Unit) {
        // Inflated without a parent because the dialog hosts the view through setView.
        val content: View = LayoutInflater.from(context).inflate(R.layout.rename_group_edit_text, null)
        val editText: EditText = content.findViewById(R.id.rename_group_edit)
        curGroupName?.let {
            editText.setText(it)
        }
        val titleId: Int = if (isNewGroup) R.string.new_group_dialog_title else R.string.rename_group_dialog_title
        val messageId: Int = if (isNewGroup) R.string.new_group_dialog_message else R.string.rename_group_dialog_message

        val dialog = AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(messageId)
                .setView(content)
                .setNegativeButton(android.R.string.cancel) { dialog: DialogInterface, _: Int ->
                    dialog.dismiss()
                }
                .setPositiveButton(R.string.new_group_dialog_confirm) { dialog: DialogInterface, _: Int ->
                    positiveCallback(dialog, editText.editableText.toString())
                }.create()

        // The watcher only fires on later edits, so the starting state of the confirm button is
        // set separately below.
        editText.addTextChangedListener(createTextWatcher(dialog))
        dialog.show()
        dialog.applyTitleFontStyle()
        // getButton returns the button only after show(), so this must follow dialog.show().
        val posButton: Button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // A rename dialog with a non-empty current name starts enabled; a new-group dialog starts
        // disabled until text is typed.
        posButton.isEnabled = (curGroupName != null) && curGroupName.isNotEmpty()
        KeyboardUtils.showKeyboard(context, editText)
    }


    private fun renameGroup(dialog: DialogInterface?, newGroupName: String) {
        // Mutates the adapter's own item in place, so notifyItemChanged is enough to redraw it.
        val selectedGroup = adapter.getItem(itemManipulator.selectedPositions[0]).apply {
            name = newGroupName
        }
        groupManager.saveGroup(selectedGroup)
        databaseManager.updateGroup(selectedGroup)
        // Uses the selected position before dismissSelection leaves selection mode.
        adapter.notifyItemChanged(itemManipulator.selectedPositions[0])
        dismissSelection()
        dialog?.dismiss()
    }


    override fun enterSelectionMode() {
        // Switches the toolbar first, then puts both the manipulator and the adapter into
        // selection mode.
        ToolbarBus.publish(ChangeToolbarEvent(ToolbarType.SELECTION, true))
        itemManipulator.isSelectionMode = true
        adapter.isSelection = true
    }


    /**
     * Leaves selection mode, clears the selection in the adapter and switches the selection
     * toolbar back to the main toolbar.
     */
    override fun dismissSelection() {
        // The guard means repeated calls, such as several ClearSelectionEvents, publish the main
        // toolbar only once.
        if (itemManipulator.isSelectionMode) {
            itemManipulator.isSelectionMode = false
            adapter.isSelection = false
            ToolbarBus.publish(ChangeToolbarEvent(ToolbarType.MAIN, true))
        }
    }


    /**
     * Handler when a configuration change occurs. Pass new configuration to Grid Helper and refresh
     * all grid values to properly compute the new item preview size.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        // A null configuration leaves the grid unchanged.
        if (newConfig == null) return
        gridHelper.run {
            orientation = newConfig.orientation
            setItemGridStrategy(ThumbSize.BIG)
            (recycler.layoutManager as GridLayoutManager).spanCount = gridHelper.spanCount
            // The decoration is swapped for a new instance built from the current context.
            recycler.removeItemDecoration(itemDecoration)
            itemDecoration = GroupItemDecoration(context)
            recycler.addItemDecoration(itemDecoration)
            adapter.previewViewSize = gridHelper.childSize
        }
    }


    override fun getSelectedNotes(): List<Note> {
        val list = ArrayList<Note>()
        val seenIds = HashSet<String>()
        // Notes are gathered across all selected groups and loaded in full; seenIds skips
        // duplicates and missing notes are skipped. Example: groups [n1, n2] and [n2, n3] yield
        // n1, n2, n3, each loaded once.
        itemManipulator.selectedPositions.forEach {
            val group = adapter.getItem(it)
            group.documents?.forEach { documentId ->
                val libNote = databaseManager.findNoteById(documentId)
                if (libNote != null && seenIds.add(documentId)) {
                    list.add(databaseManager.loadFullNote(libNote))
                }

            }
        }
        if (list.size > 1) {
            // Sorted ascending by creation date, so the result does not depend on group order.
            list.sortBy { note -> note.creationDate }
        }
        return list
    }


    override fun onShouldShowDialog(typeOfDialog: CustomDialog.TypeOfDialog) {
        // UNUSED
    }


    private fun showAddGroupDialog() {
        showAddOrRenameGroupDialog(isNewGroup = true, positiveCallback = ::createGroup)
    }


    private fun createGroup(dialog: DialogInterface?, groupName: String) {
        // The new group is saved before it is added to the adapter, then navigation opens adding
        // notes to it, passing whether the library has no notes.
        val group = groupManager.createGroup(groupName)
        groupManager.saveGroup(group)
        adapter.add(group)
        dialog?.dismiss()
        listener.openAddNotesToGroup(group.identifier, true, isEmptyLibrary())
    }


    override fun saveState(state: Bundle) {
        // Unused
    }


    override fun restoreState(state: Bundle) {
        // Unused
    }

    //region private methods

    /**
     * Callback handler of cloud sync status changed notification.
     */
    private fun onSyncStatusChanged(status: CloudSyncStatus) {
        when (status) {
            // Only SYNCED reloads the groups; every other status is ignored.
            CloudSyncStatus.SYNCED -> adapter.refreshGroups()
            else -> {
                // Do nothing
            }
        }
    }


    //endregion


    //region RxBus Events

    private fun registerEventListeners(compositeDisposable: CompositeDisposable) {
        // ClearSelectionEvent leaves selection mode and ShowAddGroupDialogEvent opens the
        // new-group dialog.
        LibraryBus.registerEvent(ClearSelectionEvent::class.java, Consumer { dismissSelection() }, compositeDisposable)
        LibraryBus.registerEvent(ShowAddGroupDialogEvent::class.java, Consumer { showAddGroupDialog() },
                compositeDisposable)
    }


    //endregion


    private fun createTextWatcher(dialog: AlertDialog): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Blank or null text disables confirm: "  " disables it, while " a" enables it.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = s?.isNotBlank() ?: false
            }
        }
    }

}
