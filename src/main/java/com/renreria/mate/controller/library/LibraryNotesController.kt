/*
 * Drives the library notes grid, either for the whole library or, when groupId is set, for a
 * single group. The init block wires a NotesManipulator, the RecyclerView grid, an RxBus
 * subscription and a lifecycle observer, and then loads data through the database manager. From
 * then on, the adapter observer reacts to each change by updating the empty, no-match and
 * sticky-header states. Inherited toolbar handling is extended with rotate, delete, merge and
 * tag-clearing actions, which act on itemManipulator.selectedPositions. Thumbnail size is shared
 * between the preference, gridHelper, the adapter and the layout, and updateThumbSize keeps them
 * in step after pinch gestures, resumes and configuration changes.
 */
package com.renreria.mate.controller.library

import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.ScaleGestureDetector
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renreria.mate.R
import com.renreria.mate.adapter.LibraryRecyclerViewAdapter
import com.renreria.mate.cloud.manager.CloudSameThreadListener
import com.renreria.mate.cloud.manager.Note
import com.renreria.mate.controller.MergeController
import com.renreria.mate.controller.library.itemManupulator.BaseItemManipulator
import com.renreria.mate.controller.library.itemManupulator.NotesManipulator
import com.renreria.mate.enums.DialogType
import com.renreria.mate.event.rxbus.ChangeToolbarEvent
import com.renreria.mate.event.rxbus.ClearSelectionEvent
import com.renreria.mate.event.rxbus.LibraryBus
import com.renreria.mate.event.rxbus.RxBusSubscriber
import com.renreria.mate.event.rxbus.TagSelectedEvent
import com.renreria.mate.event.rxbus.ToolbarBus
import com.renreria.mate.event.rxbus.UpdateSelectionButtonEvent
import com.renreria.mate.gesture.LibraryGestureDetector
import com.renreria.mate.listener.LibraryControllerListener
import com.renreria.mate.listener.LibraryItemsNavigation
import com.renreria.mate.permissions.PermissionHandler
import com.renreria.mate.persistence.DatabaseManager
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.uicommon.alertdialog.extensions.applyTitleFontStyle
import com.renreria.mate.uicommon.utils.GridLayoutHelper
import com.renreria.mate.uicommon.utils.SingleClickListener
import com.renreria.mate.uicommon.utils.ThumbSize
import com.renreria.mate.util.MateItemAnimator
import com.renreria.mate.util.OrientationUtils
import com.renreria.mate.util.Utils
import com.renreria.mate.view.CustomDialog
import com.renreria.mate.view.LibraryView
import com.renreria.mate.view.library.ImageGenerator
import com.renreria.mate.view.library.SpaceItemDecoration
import com.renreria.nimbus.authentication.NimbusAuthenticator
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

private const val RECYCLERVIEW_POOL_MAX_ADD_ITEMS = 2

private const val RECYCLERVIEW_POOL_MAX_HEADERS = 10

private const val RECYCLERVIEW_POOL_MAX_ITEMS_PHONE = 50

private const val RECYCLERVIEW_POOL_MAX_ITEMS_TABLET = 100

/**
 * Implements MergeListener so the MergeController created below can call back onMergeStarted.
 */
class LibraryNotesController(explicitContext: Context,
                             private val groupId: String?,
                             private val libraryView: LibraryView,
                             listener: LibraryControllerListener,
                             permissionHandler: PermissionHandler,
                             lifecycle: Lifecycle) : LibraryBaseController(explicitContext, libraryView, listener, permissionHandler), MergeController.MergeListener {

    companion object {
        private val TAG: String = LibraryNotesController::class.java.simpleName

        private const val DEBUG = false

        /**
         * Change-animation duration in milliseconds, put back on the recycler's item animator when
         * the rotate timer finishes.
         */
        private const val CHANGE_ANIMATION_DURATION = 250L
    }

    /**
     * Exposes the backing field under the narrower NotesManipulator type. init assigns it before
     * initRecyclerView reads it.
     */
    override val itemManipulator: NotesManipulator get() {
        return _itemManipulator
    }

    /**
     * Set to true when a delete dialog opens, and set back to false by each dialog button.
     */
    private var isDeleteDialogShown = false
    /**
     * Name of the tag currently filtering the collection, or null when no tag filter is active. It
     * also decides whether the add-item button may show.
     */
    private var activeTag: String? = null

    internal val adapter: LibraryRecyclerViewAdapter = LibraryRecyclerViewAdapter(explicitContext)

    private val mergeController = MergeController(context, this)
    /**
     * Pinch gestures on the recycler reach this detector, which calls updateThumbSize with the new
     * size.
     */
    private val libraryGestureDetector = LibraryGestureDetector(adapter, this::updateThumbSize)
    private val scaleGestureDetector = ScaleGestureDetector(context, libraryGestureDetector)
    private val nimbusAuthenticator = NimbusAuthenticator

    /**
     * Starts from the stored preference. onResume compares it with the preference to detect
     * changes made elsewhere.
     */
    private var thumbSize = appPreferences.libraryThumbnailSize
    /**
     * Grid sizing starts from the screen's pixel width and height. Orientation and thumb size are
     * applied to it later.
     */
    private val gridHelper: GridLayoutHelper = GridLayoutHelper(explicitContext, resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels)

    private val _itemManipulator: NotesManipulator

    // whether we're displaying single group
    private var inGroup = groupId != null

    /**
     * Timer started after a rotation is saved. Each new save replaces it, and it sets itself back
     * to null when it fires.
     */
    internal var rotateTimer: CountDownTimer? = null

    private val spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            // Headers fill a whole row and every other item takes one cell; for example, with
            // spanCount 4 a header spans 4 cells.
            return if (adapter.isItemHeader(position)) gridHelper.spanCount else 1
        }
    }

    private val libraryAdapterObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            handleEmptyStates()
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            handleEmptyStates()
            adapter.setIsLibraryEmpty(false)

            // When all items except one arrive at position 0, for example 10 inserted into a total
            // of 11, the list scrolls to the last position.
            if (positionStart == 0 && itemCount == adapter.itemCount - 1) {
                libraryView.smoothScrollToPosition(adapter.itemCount - 1)
            }

            // Inside a group, the selection button is enabled only while the adapter holds more
            // than one item.
            if (groupId != null) {
                ToolbarBus.publish(UpdateSelectionButtonEvent(adapter.itemCount > 1))
            }

            // The add-item button is turned on only in the full library, with no tag filter and at
            // least one item.
            if (!inGroup && activeTag == null && adapter.itemCount > 0) {
                adapter.setAddItemButtonVisible(true)
            }
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            handleEmptyStates()

            if (groupId != null) {
                ToolbarBus.publish(UpdateSelectionButtonEvent(adapter.itemCount > 1))

                // When the database has no notes left, the group view is marked empty and its
                // add-to-group button is disabled.
                if (!databaseManager.hasNotes()) {
                    adapter.setIsLibraryEmpty(true)
                    adapter.disableAddToGroupButton()
                }
            }

            // The sticky header is hidden while the adapter holds at most one item.
            libraryView.libraryRecyclerView.setStickyHeaderVisibility(if (adapter.itemCount <= 1) View.GONE else View.VISIBLE)
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
            handleEmptyStates()
        }
    }

    /**
     * Start and finish post their view changes to the main looper, so they run on the main thread
     * whatever thread calls them. onLoadingAbandoned does not post and scrolls the view directly.
     */
    private val loadLibraryCallback = object : DatabaseManager.LoadLibraryCallback {
        val mainThreadHandler = Handler(Looper.getMainLooper())

        override fun onLoadingStarted() {
            mainThreadHandler.post { libraryView.showProgressIndicator(false) }
        }

        override fun onLoadingFinished() {
            mainThreadHandler.post { libraryView.hideProgressIndicator() }
        }

        override fun onLoadingAbandoned() {
            libraryView.scrollToPosition(adapter.itemCount - 1)
        }
    }

    /**
     * Handles the empty layout's two buttons: the blank-page button adds a note at once, while
     * create-note goes through the device pairing check.
     */
    private val emptyLayoutClickListener = SingleClickListener { v ->
        when (v.id) {
            R.id.tv_new_blankpage -> {
                creteNewNoteManually()
            }
            R.id.btn_create_note -> {
                createNewNoteWithDevice()
            }
        }
    }

    private val lifecycleObserver = object : DefaultLifecycleObserver {
        override fun onResume(owner: LifecycleOwner) {
            // update items preview size when the thumbnail size preference has changed
            if (thumbSize != appPreferences.libraryThumbnailSize) {
                thumbSize = appPreferences.libraryThumbnailSize

                adapter.setSmallLayout(thumbSize === ThumbSize.SMALL)
                gridHelper.setItemGridStrategy(thumbSize)

                // updateThumbSize writes the size back to preferences and lays the grid out again
                // at the new size.
                updateThumbSize(thumbSize)
            }
        }
    }

    init {
        // Assigned first because initRecyclerView reads itemManipulator. The listener must also
        // implement LibraryItemsNavigation, or this cast throws.
        _itemManipulator = NotesManipulator(explicitContext, listener as LibraryItemsNavigation, groupId)

        // Quick scale (double-tap then drag) is turned off, so only a two-finger pinch changes the
        // thumbnail size.
        scaleGestureDetector.isQuickScaleEnabled = false

        initRecyclerView()

        // The subscription is tied to the lifecycle, and registerEventListeners adds its event
        // handlers to the disposable it is given.
        RxBusSubscriber({ event -> registerEventListeners(event) }, lifecycle)

        lifecycle.addObserver(lifecycleObserver)

        // The manipulator receives the adapter and recycler after initRecyclerView has attached
        // them to the view.
        itemManipulator.adapter = adapter
        itemManipulator.recyclerView = libraryView.libraryRecyclerView

        val isInitDownload = Preferences.getInkspaceAccountPreferences(explicitContext).isInitDownload
        // loading is postponed while the initial download or image generation is running
        val isLoadingPending = isInitDownload || ImageGenerator.isImageGenerationInProgress()

        // For a group, its contents are read right after loadGroup returns in order to set the
        // empty flag and the sticky header.
        if (groupId != null) {
            databaseManager.loadGroup(groupId)

            adapter.setIsLibraryEmpty(databaseManager.notesCollection?.notes.isNullOrEmpty())

            libraryView.libraryRecyclerView.setStickyHeaderVisibility(if (adapter.itemCount <= 1) View.GONE else View.VISIBLE)

            if (adapter.itemCount > 1) {
                libraryView.smoothScrollToPosition(adapter.itemCount - 1)
            }
        } else {
            // The full library loads unless loading is pending for a logged-in user. Without a
            // logged-in user it loads even while a download or image generation is pending.
            if (!isLoadingPending || !nimbusAuthenticator.hasLoggedUser) databaseManager.loadLibrary(loadLibraryCallback)
        }
    }

    /**
     * Here the empty flag is only ever set to true; inserts and manual note creation clear it. The
     * no-match view shows only when an active filter leaves 0 items.
     */
    private fun handleEmptyStates() {
        if (!databaseManager.hasNotes()) {
            adapter.setIsLibraryEmpty(true)
        }

        val isFilterActive = databaseManager.getCurrentCollection().getHasFilter()
        libraryView.shouldShowEmptyLayout(isFilterActive, adapter.itemCount)
        libraryView.showNoMatchView(isFilterActive && adapter.itemCount == 0)
    }

    private fun initRecyclerView() {
        val orientation = resources.getConfiguration().orientation

        // Orientation is set on the helper before the strategy is chosen, and padding, span count
        // and child size are read afterwards.
        gridHelper.orientation = orientation
        gridHelper.setItemGridStrategy(thumbSize)
        val padding = gridHelper.padding
        val spanCount = gridHelper.spanCount

        // Created with a single span; the helper's span count is set once the size lookup is
        // attached.
        val layoutManager = LibraryLayoutManager(context, 1, RecyclerView.VERTICAL, false)
        layoutManager.spanSizeLookup = spanSizeLookup
        layoutManager.setSpanCount(spanCount)

        val previewSize = gridHelper.childSize
        adapter.setPreviewViewSize(previewSize)

        adapter.setItemClickHelper(itemManipulator as BaseItemManipulator)
        // Stable ids let the recycler match items to views across the notifyDataSetChanged calls
        // made in updateThumbSize.
        adapter.setHasStableIds(true)

        adapter.setInGroup(inGroup)

        if (groupId != null) {
            databaseManager.createGroupCollection(adapter, groupId)
        } else {
            databaseManager.createNotesCollection(adapter)
        }

        val sideMargin = resources.getDimensionPixelSize(R.dimen.library_grid_side_margin)
        val layoutParams = libraryView.recyclerViewLayoutParams
        // Each side margin is sideMargin - padding; for example, 16 px and 4 px give 12 px.
        layoutParams.setMargins(sideMargin - padding, 0, sideMargin - padding, 0)

        libraryView.setRecyclerViewLayoutParams(layoutParams)

        libraryView.setStickyHeader()
        libraryView.setLibraryRecyclerViewLayoutManager(layoutManager)
        libraryView.setLibraryRecyclerViewItemDecorator(SpaceItemDecoration(adapter, padding))
        libraryView.setLibraryRecyclerViewItemAnimator(MateItemAnimator())
        libraryView.setLibraryRecyclerViewAdapter(adapter)
        // After this registration, every adapter change runs handleEmptyStates through the
        // observer.
        libraryView.registerRecyclerViewAdapterObservable(libraryAdapterObserver)

        libraryView.setCreateNoteListener(emptyLayoutClickListener)

        libraryView.libraryRecyclerView.setScaleGestureDetector(scaleGestureDetector)

        // Content views keep 100 recycled views on tablets and 50 otherwise. Headers and the add
        // note item keep 10 and 2.
        val maxPreviewViewsToCache = if (resources.getBoolean(R.bool.isTablet)) RECYCLERVIEW_POOL_MAX_ITEMS_TABLET else RECYCLERVIEW_POOL_MAX_ITEMS_PHONE
        libraryView.libraryRecyclerView.recycledViewPool.setMaxRecycledViews(LibraryRecyclerViewAdapter.VIEW_TYPE_HEADER, RECYCLERVIEW_POOL_MAX_HEADERS)
        libraryView.libraryRecyclerView.recycledViewPool.setMaxRecycledViews(LibraryRecyclerViewAdapter.VIEW_TYPE_ADD_NOTE, RECYCLERVIEW_POOL_MAX_ADD_ITEMS)
        libraryView.libraryRecyclerView.recycledViewPool.setMaxRecycledViews(LibraryRecyclerViewAdapter.VIEW_TYPE_CONTENT, maxPreviewViewsToCache)

        // First empty-layout check, made with no filter active.
        libraryView.shouldShowEmptyLayout(false, adapter.itemCount)
    }

    override fun onToolbarButtonClick(buttonId: Int) {
        // The inherited ids are handled first by super, and the notes-only ids are handled below.
        super.onToolbarButtonClick(buttonId)

        when (buttonId) {
            R.id.btn_rotate -> onRotateClicked()

            R.id.btn_delete -> onDeleteClicked()

            R.id.library_selection_overflow_menu_merge -> onMergeClicked()

            R.id.text_search_toolbar_close -> clearSelectedTag()

            R.id.tag_manager_tag_word_dismiss -> clearSelectedTag()
        }
    }

    private fun clearSelectedTag() {
        // Does nothing when no tag is active. Inside a group, the add-item button comes back even
        // when no items are shown.
        if (activeTag != null) {
            libraryView.showNoMatchView(false)
            libraryView.shouldShowEmptyLayout(inGroup, adapter.itemCount)

            if (adapter.itemCount > 0 || inGroup) {
                adapter.setAddItemButtonVisible(true)
            }

            databaseManager.getCurrentCollection().clearFilter(false)
            activeTag = null
        }
    }

    private fun onMergeClicked() {
        val selectedPositions = itemManipulator.selectedPositions
        // sort() reorders the manipulator's own list in place, so selectedPositions stays in
        // ascending order after this call.
        selectedPositions.sort()

        // The lowest selected position supplies the root note that every selected note is checked
        // against, and it is the root passed to mergeNotes.
        val rootIndex = 0
        // The !! assumes each selected position maps to an item; a null item throws here.
        val rootNote = adapter.getItemForPosition(selectedPositions[rootIndex])!!.note

        for (position in selectedPositions) {
            var errorMessageDescription = 0
            var errorMessageTittle = 0

            val currentNote = adapter.getItemForPosition(position)!!.note
            val areSameOrientation = areSameOrientation(rootNote, currentNote)
            val areSameSize = areSameSize(rootNote, currentNote)
            val areSameTemplates = areSameTemplates(rootNote, currentNote)

            // A template mismatch is reported first, then orientation, then size. The first
            // mismatch found picks the dialog text and abandons the whole merge.
            if (!areSameTemplates) {
                errorMessageDescription = R.string.merge_pages_template_mismatch
                errorMessageTittle = R.string.library_merge_not_allowed_dialog_title
            } else if (!areSameOrientation) {
                errorMessageDescription = R.string.library_merge_not_allowed_dialog_description
                errorMessageTittle = R.string.library_merge_not_allowed_dialog_title
            } else if (!areSameSize) {
                errorMessageDescription = R.string.merge_pages_size_mismatch
                errorMessageTittle = R.string.library_merge_not_allowed_dialog_title
            }

            // `or` here is the non-short-circuit Boolean or, applied to values that are already
            // computed.
            if (!areSameOrientation or !areSameTemplates or !areSameSize) {
                showMergeErrorDialog(errorMessageTittle, errorMessageDescription)
                return
            }
        }

        mergeController.mergeNotes(selectedPositions, selectedPositions[rootIndex])

        firebaseAnalyticsUtils.makeCombinePagesAnalyticsEvent("Library", selectedPositions.size)
    }

    /**
     * True only when both notes are portrait or both are landscape; a note that is neither makes
     * the result false.
     */
    private fun areSameOrientation(noteA: Note, noteB: Note): Boolean {
        if (OrientationUtils.isInPortrait(noteA.orientation) && OrientationUtils.isInPortrait(noteB.orientation)
                || OrientationUtils.isInLandscape(noteA.orientation) && OrientationUtils.isInLandscape(noteB.orientation)) {
            return true
        }

        return false
    }

    /**
     * Needs an exact match of heightDP and widthDP, and a null first note counts as different.
     */
    private fun areSameSize(noteA: Note?, noteB: Note): Boolean {
        if (noteA != null && noteA.heightDP == noteB.heightDP && noteA.widthDP == noteB.widthDP) {
            return true
        }

        return false
    }

    /**
     * Template ids are compared only on the Bravetec variant; on other variants templates always
     * count as matching.
     */
    private fun areSameTemplates(noteA: Note?, noteB: Note): Boolean =
            if (Utils.isBravetecVariant()) {
                noteA?.templateId == noteB.templateId
            } else
                true

    private fun showMergeErrorDialog(title: Int, msg: Int) {
        // Not cancelable, so the dialog closes only through OK.
        val alertDialog = AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.custom_dialog_button_ok, null)
                .setCancelable(false)
                .show()

        alertDialog.applyTitleFontStyle()
    }

    /**
     * The selection is dismissed as soon as merging starts.
     */
    override fun onMergeStarted() {
        dismissSelection()
    }

    private fun onDeleteClicked() {
        if (inGroup) {
            deleteNoteFromGroup()
        } else {
            deleteNote()
        }
    }

    private fun deleteNote() {
        isDeleteDialogShown = true

        val isUserLoggedIn = nimbusAuthenticator.hasLoggedUser

        // The message differs depending on whether a user is logged in.
        val dialogMessage = if (isUserLoggedIn) R.string.dialog_delete_msg_2
        else R.string.dialog_delete_msg

        val alertDialog = AlertDialog.Builder(context)
                .setTitle(R.string.dialog_delete_title)
                .setMessage(dialogMessage)
                .setPositiveButton(R.string.common_delete) { dialog, _ ->
                    deleteNotesFromDb()
                    // The notes are removed first, because deleteNotesFromDb reads
                    // selectedPositions and dismissSelection turns selection mode off. The cloud
                    // flag takes its default of true.
                    dismissSelection()
                    isDeleteDialogShown = false
                }
                .setNegativeButton(R.string.custom_dialog_button_cancel) { dialog, _ ->
                    firebaseAnalyticsUtils.makeDeleteContentAnalyticsEvent("Library", "Delete Canceled", 0)
                    isDeleteDialogShown = false
                }
                .show()

        alertDialog.applyTitleFontStyle()
    }

    private fun deleteNoteFromGroup() {
        isDeleteDialogShown = true

        // The positive button removes the pages from the group only. The negative button deletes
        // them with fromCloud true, and the neutral button cancels.
        val alertDialog = AlertDialog.Builder(context)
                .setTitle(R.string.dialog_delete_title)
                .setMessage(R.string.delete_from_group_message)
                .setPositiveButton(R.string.remove_from_group) { dialog, which ->
                    deletePage(dialog, false)
                }
                .setNegativeButton(R.string.common_delete) { dialog, which ->
                    deletePage(dialog, true)
                }
                .setNeutralButton(R.string.common_cancel) { dialog, which ->
                    cancelDelete(dialog)
                }.show()

        alertDialog.applyTitleFontStyle()
    }

    private fun cancelDelete(dialog: DialogInterface) {
        isDeleteDialogShown = false
        dialog.dismiss()
    }

    private fun deletePage(dialog: DialogInterface, fromCloud: Boolean) {
        // The pages are deleted before the selection is dismissed, for the same reason as in
        // deleteNote.
        deleteNotesFromGroup(fromCloud)
        dismissSelection()
        isDeleteDialogShown = false
        dialog.dismiss()
    }

    override fun dismissSelection() {
        // Does nothing outside selection mode. Otherwise it switches back to the group or main
        // toolbar depending on groupId.
        if (itemManipulator.isSelectionMode) {
            adapter.setIsSelection(false)
            itemManipulator.isSelectionMode = false
            ToolbarBus.publish(ChangeToolbarEvent(if (groupId != null) ToolbarType.GROUP else ToolbarType.MAIN))
        }
    }

    private fun deleteNotesFromGroup(fromCloud: Boolean) {
        // Without a groupId, or when the group is not found, nothing is deleted.
        if (groupId == null) {
            return
        }

        val group = databaseManager.groupsManager.findGroupById(groupId)

        if (group != null) {
            val selectedNotes = itemManipulator.selectedPositions
            // sortDescending reorders the shared selectedPositions in place, and removeNotes later
            // receives them in that order.
            selectedNotes.sortDescending()

            for (position in selectedNotes) {
                // Notes without an identifier are skipped when ids are taken off the group.
                adapter.getNote(position)?.note?.identifier?.let { group.removeDocumentId(it) }
            }

            // The group is saved and updated before the notes themselves are removed.
            databaseManager.groupsManager.saveGroup(group)
            databaseManager.updateGroup(group)
            deleteNotesFromDb(fromCloud)
        }
    }

    /**
     * deleteFromCloud defaults to true. The analytics count is read from selectedPositions after
     * removeNotes has run.
     */
    private fun deleteNotesFromDb(deleteFromCloud: Boolean = true) {
        adapter.setIsSelection(false)
        databaseManager.removeNotes(itemManipulator.selectedPositions, null, deleteFromCloud)

        if (!databaseManager.hasNotes()) {
            adapter.setIsLibraryEmpty(true)
        }

        firebaseAnalyticsUtils.makeDeleteContentAnalyticsEvent("Library", "Delete Confirmed",
                itemManipulator.selectedPositions.size)
    }

    private fun onRotateClicked() {
        val selectedPositions = itemManipulator.selectedPositions

        // The save goes through saveRotationListener, which restarts the post-rotation timer.
        databaseManager.rotateItems(selectedPositions, saveRotationListener)

        firebaseAnalyticsUtils.makePageRotateAnalyticsEvent("Library", selectedPositions.size)
    }

    private fun creteNewNoteManually() {
        // The empty flag is cleared before the listener adds the note.
        adapter.setIsLibraryEmpty(false)
        listener.addNewNote()

        libraryView.hideEmptyLayout()
    }

    private fun createNewNoteWithDevice() {
        // Without a paired device, the user is sent to device settings with false as the paired
        // flag.
        if (devicePreferences.hasPairedDevice()) {
            listener.onLibraryDialogRequest(DialogType.CREATE_FIRST_NOTE)
        } else {
            listener.onDeviceSettingsRequested(false)
        }
    }

    override fun enterSelectionMode() {
        // The selection toolbar is published before the manipulator and adapter switch to
        // selection mode.
        ToolbarBus.publish(ChangeToolbarEvent(ToolbarType.SELECTION))
        itemManipulator.isSelectionMode = true
        adapter.setIsSelection(true)
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        // The size comes from the adapter's layout flag, not the stored field, and a null
        // configuration changes nothing.
        val thumbSize = if (adapter.isSmallLayout) ThumbSize.SMALL else ThumbSize.BIG

        newConfig?.let {
            gridHelper.orientation = newConfig.orientation
            updateThumbSize(thumbSize)
        }
    }

    /**
     * Loads full notes for the selected positions, skipping positions that have no item or note.
     * They are returned in ascending creationDate order.
     */
    override fun getSelectedNotes(): List<Note> {
        val list = ArrayList<Note>()

        for (position in itemManipulator.selectedPositions) {
            val item = adapter.getItemForPosition(position)
            item?.note?.let { list.add(databaseManager.loadFullNote(it)) }
        }

        if (list.size > 1) {
            list.sortBy { note -> note.creationDate }
        }

        return list
    }

    /**
     * Persists the size, recomputes the grid and uses sideMargin - padding margins as
     * initRecyclerView does. notifyDataSetChanged then rebinds every item at the new preview size.
     */
    private fun updateThumbSize(thumbSize: ThumbSize) {
        this.thumbSize = thumbSize
        appPreferences.setLibraryThumbnailSize(thumbSize)

        gridHelper.setItemGridStrategy(thumbSize)
        val sideMargin = resources.getDimensionPixelSize(R.dimen.library_grid_side_margin)
        val padding = gridHelper.padding
        val spanCount = gridHelper.spanCount

        val recyclerViewLayoutParams = libraryView.recyclerViewLayoutParams
        recyclerViewLayoutParams.setMargins(sideMargin - padding, 0, sideMargin - padding, 0)

        libraryView.setLibraryRecyclerViewItemDecorator(SpaceItemDecoration(adapter, padding))
        libraryView.setRecyclerViewLayoutParams(recyclerViewLayoutParams)

        val previewSize = gridHelper.childSize

        adapter.setPreviewViewSize(previewSize)
        libraryView.setSpanCount(spanCount)
        adapter.notifyDataSetChanged()
    }

    private fun filterNotes(tag: String) {
        val foundTag = databaseManager.findTagByName(tag)

        // Only a tag found by name filters the current collection and hides the add-item button.
        if (foundTag != null) {
            val notesCollection = databaseManager.getCurrentCollection()
            notesCollection.filterByTag(foundTag)
            adapter.setAddItemButtonVisible(false)
        }
    }

    private fun clearSelection() {
        // The tag filter is cleared before the selection is dismissed.
        clearSelectedTag()
        dismissSelection()
    }

    private fun onTagSelected(tag: String) {
        // Selecting the tag that is already active again is ignored.
        if (tag != activeTag) {
            libraryView.showNoMatchView(false)
            activeTag = tag
            filterNotes(tag)

            firebaseAnalyticsUtils.makeFilterByTagAnalyticsEvent("TagManager")

            // When the filter leaves zero items, the empty layout is hidden.
            if (adapter.itemCount == 0) {
                libraryView.hideEmptyLayout()
            }
        }
    }

    private fun registerEventListeners(compositeDisposable: CompositeDisposable) {
        // Both handlers are added to the lifecycle-bound disposable provided by RxBusSubscriber.
        LibraryBus.registerEvent(ClearSelectionEvent::class.java, Consumer { clearSelection() }, compositeDisposable)

        LibraryBus.registerEvent(TagSelectedEvent::class.java, Consumer { event -> onTagSelected(event.tag) }, compositeDisposable)
    }


    override fun onShouldShowDialog(typeOfDialog: CustomDialog.TypeOfDialog) {

    }

    override fun restoreState(stateBundle: Bundle) {
    }

    override fun saveState(output: Bundle) {
    }

    /**
     * After each completed save, any running timer is cancelled and a single 1500 ms timer starts.
     * When it ends, the item animator's change duration is set to 250 ms.
     */
    private val saveRotationListener = object : CloudSameThreadListener<List<Note>>() {

        override fun onCompleted(result: List<Note>, success: Boolean) {
            rotateTimer?.cancel()

            rotateTimer = object : CountDownTimer(1500, 1500) {
                override fun onTick(millisUntilFinished: Long) {}

                override fun onFinish() {
                    rotateTimer = null
                    libraryView.libraryRecyclerView.itemAnimator?.changeDuration = CHANGE_ANIMATION_DURATION
                }
            }.start()
        }
    }
}
