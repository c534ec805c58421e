/*
 * Lets the user pick notes from the library and add them to a group. On construction it reads the
 * notes collection from the database. If the collection exists, it builds a grid of thumbnails;
 * otherwise it tells the listener to finish with false. Pinch gestures change the thumbnail size
 * through updateThumbSize, which stores the size and rebuilds the grid's spacing, margins and span
 * count. Confirming writes the selected notes off the main thread, then always notifies the
 * listener on the main thread. The pending work is disposed when the lifecycle is destroyed.
 */
package com.renreria.mate.controller

import android.content.Context
import android.content.res.Configuration
import android.util.Log
import android.view.ScaleGestureDetector
import android.widget.RelativeLayout
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.GridLayoutManager
import com.renreria.mate.R
import com.renreria.mate.adapter.AddNotesToGroupAdapter
import com.renreria.mate.controller.library.LibraryLayoutManager
import com.renreria.mate.controller.library.itemManupulator.AddNotesToGroupManipulator
import com.renreria.mate.gesture.LibraryGestureDetector
import com.renreria.mate.listener.AddNotesToGroupListener
import com.renreria.mate.model.LibraryNote
import com.renreria.mate.persistence.DatabaseManager
import com.renreria.mate.preferences.AppPreferences
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.uicommon.utils.GridLayoutHelper
import com.renreria.mate.uicommon.utils.SingleClickListener
import com.renreria.mate.uicommon.utils.ThumbSize
import com.renreria.mate.util.MateItemAnimator
import com.renreria.mate.view.AddNotesToGroupView
import com.renreria.mate.view.LibraryRecyclerView
import com.renreria.mate.view.library.SpaceItemDecoration
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class AddNotesToGroupController(private val context: Context,
                                private val groupId: String,
                                private val isNewGroup: Boolean,
                                private val view: AddNotesToGroupView,
                                private val listener: AddNotesToGroupListener,
                                lifecycle: Lifecycle) {
    private val TAG: String by lazy { AddNotesToGroupController::class.java.simpleName }

    private val appPreferences: AppPreferences = Preferences.getAppPreferences(context)
    private val databaseManager = DatabaseManager.getInstance(context)
    private val groupManager = databaseManager.groupsManager
    /**
     * Looked up once at construction and may be null; the null case is only handled when the user
     * confirms.
     */
    private val group = groupManager.findGroupById(groupId)
    /**
     * Assigned only in initRecyclerView, so getSelectedDocumentIds may only run after the notes
     * collection was found.
     */
    private lateinit var notes: List<LibraryNote>

    private val libraryRecyclerView: LibraryRecyclerView = view.libraryRecyclerView
    private val adapter = AddNotesToGroupAdapter(context, group)
    private lateinit var gridHelper: GridLayoutHelper
    private val itemManipulator = AddNotesToGroupManipulator()
    private val libraryGestureDetector = LibraryGestureDetector(adapter, ::updateThumbSize)
    private val scaleGestureDetector = ScaleGestureDetector(context, libraryGestureDetector)
    private val rxDisposables = CompositeDisposable()

    /**
     * Headers fill a whole row and notes take one cell each; with spanCount 4, a header spans 4
     * columns and each note spans 1.
     */
    private val spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            return if (adapter.isItemHeader(position))
                gridHelper.spanCount
            else
                1
        }
    }

    /**
     * Disposing on destroy stops a pending insert from calling the listener after its owner is
     * gone.
     */
    private val lifecycleObserver = object : DefaultLifecycleObserver {
        override fun onDestroy(owner: LifecycleOwner) {
            rxDisposables.dispose()
        }
    }

    /**
     * gridHelper must exist before initRecyclerView, because that method reads its spanCount,
     * childSize and padding.
     */
    init {
        val width = context.resources.displayMetrics.widthPixels
        val height = context.resources.displayMetrics.heightPixels
        gridHelper = GridLayoutHelper(context, width, height)

        lifecycle.addObserver(lifecycleObserver)

        // This local shadows the notes field, which initRecyclerView sets.
        val notes = DatabaseManager.getInstance(context).notesCollection?.notes

        if (notes != null)
            initRecyclerView(notes)
        else
            listener.onFinishAddingNotes(false)
    }

    /**
     * Close finishes without saving anything; the overflow button runs the confirm flow.
     */
    val onCLickListener = SingleClickListener { v ->
        when (v.id) {
            R.id.btn_close -> listener.onFinishAddingNotes(isNewGroup)
            R.id.btn_overflow -> confirmClicked()
        }
    }

    /**
     * Each selected position from the manipulator is used directly as an index into notes, and the
     * note identifier at that index is returned.
     */
    private fun getSelectedDocumentIds(): List<String> {
        return itemManipulator.selectedPositions.map {
            val position = it.toInt()
            notes[position].note.identifier
        }.toMutableList()
    }

    private fun initRecyclerView(notes: MutableList<LibraryNote>) {
        this.notes = notes
        scaleGestureDetector.isQuickScaleEnabled = false
        // Orientation and thumbnail size must be set on gridHelper first, because the span count
        // passed to the layout manager depends on them.
        gridHelper.orientation = this@AddNotesToGroupController.context.resources.configuration.orientation
        gridHelper.setItemGridStrategy(appPreferences.libraryThumbnailSize)
        val layoutManager = LibraryLayoutManager(this@AddNotesToGroupController.context, gridHelper.spanCount, GridLayoutManager.VERTICAL, false)

        layoutManager.spanSizeLookup = spanSizeLookup
        layoutManager.scrollToPosition(notes.size - 1) // Bring the last inserted note into view


        // The adapter is fully configured before setNotes and before it is attached, so the first
        // bind already uses the right size and click handling.
        adapter.setPreviewViewSize(gridHelper.childSize)
        adapter.setItemClickHelper(itemManipulator)
        adapter.setHasStableIds(true)
        adapter.setAddItemButtonVisible(false)

        adapter.setNotes(notes)

        libraryRecyclerView.layoutParams = getThumbMargins()
        libraryRecyclerView.layoutManager = layoutManager
        libraryRecyclerView.addItemDecoration(SpaceItemDecoration(adapter, gridHelper.padding))
        libraryRecyclerView.itemAnimator = MateItemAnimator()
        libraryRecyclerView.adapter = adapter
        libraryRecyclerView.setScaleGestureDetector(scaleGestureDetector)
    }

    /**
     * Called by the gesture detector when a pinch changes the size. The size is saved so the next
     * screen starts with it. The grid strategy is set first so padding, childSize and spanCount
     * reflect the new size.
     */
    private fun updateThumbSize(thumbSize: ThumbSize) {
        appPreferences.libraryThumbnailSize = thumbSize
        gridHelper.setItemGridStrategy(thumbSize)

        // All decorations are removed before one is added again, so paddings from earlier sizes do
        // not stack.
        libraryRecyclerView.removeAllItemDecorations()
        libraryRecyclerView.addItemDecoration(SpaceItemDecoration(adapter, gridHelper.padding))

        libraryRecyclerView.layoutParams = getThumbMargins()

        adapter.setPreviewViewSize(gridHelper.childSize)

        val layoutManager = libraryRecyclerView.layoutManager as GridLayoutManager
        layoutManager.spanCount = gridHelper.spanCount

        // A full rebind lets every item pick up the new preview size.
        adapter.notifyDataSetChanged()
    }

    /**
     * Edits the view's existing layout params and returns them. With a side margin of 16px and
     * grid padding of 4px, each side margin becomes 12px, so the item padding brings the visual
     * edge back to 16px.
     */
    private fun getThumbMargins(): RelativeLayout.LayoutParams {
        val sideMargin = context.resources
                .getDimensionPixelSize(R.dimen.library_grid_side_margin)

        val params = libraryRecyclerView.layoutParams as RelativeLayout.LayoutParams

        params.setMargins(sideMargin - gridHelper.padding, 0,
                sideMargin - gridHelper.padding, 0)

        return params
    }

    /**
     * A missing group becomes an error. An empty selection succeeds without writing anything.
     */
    private fun addSelectedNotesToGroup(): Single<Unit> {
        return Single.create<Unit> {
            if (group != null) {
                if (getSelectedDocumentIds().isNotEmpty()) {
                    databaseManager.addSelectedNotesToGroup(group, getSelectedDocumentIds())
                    addSelectedNotesToGroupCollection()
                }
                it.onSuccess(Unit)
            } else {
                it.onError(IllegalStateException("Group with id $groupId does not exist anymore"))
            }
        }
    }

    /**
     * For each selected note, walks the group collection backwards to find the last note created
     * earlier, then inserts right after it. For example, with dates [1,3,5] and a new note dated
     * 4: 5 is skipped, 3 is earlier (index 1), so the note goes in at index 2, giving [1,3,4,5].
     * If no earlier note is found, prevNote stays null and the note goes in at index 0. If
     * groupCollection is null, nothing is added.
     */
    private fun addSelectedNotesToGroupCollection() {
        getSelectedDocumentIds().forEach {
            val note = databaseManager.findNoteById(it)
            if (note != null) {
                var prevNote: LibraryNote? = null
                databaseManager.groupCollection?.notes?.let {
                    val iter = it.listIterator(it.size)
                    while (iter.hasPrevious()) {
                        val current = iter.previous()
                        val currentNote = current.note
                        if (currentNote != null && currentNote.creationDate < note.creationDate) {
                            prevNote = current
                            break
                        }
                    }
                }

                val index = databaseManager.groupCollection?.notes?.indexOf(prevNote) ?: -1
                databaseManager.groupCollection?.addNote(index + 1, note)
            }
        }
    }

    /**
     * The size is taken from the adapter's current layout, not from preferences. A null config
     * changes nothing.
     */
    fun onConfigurationChanged(newConfig: Configuration?) {
        val thumbSize = if (adapter.isSmallLayout) ThumbSize.SMALL else ThumbSize.BIG
        newConfig?.let {
            gridHelper.orientation = it.orientation
            updateThumbSize(thumbSize)
        }
    }

    /**
     * The progress bar shows before the work starts. The work runs on the computation scheduler,
     * and the result is delivered on the main thread. Both success and error finish with
     * isNewGroup; errors are only logged.
     */
    private fun confirmClicked() {
        view.showProgressBar()
        val disposable = addSelectedNotesToGroup()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.computation())
                .subscribe({ listener.onFinishAddingNotes(isNewGroup) },
                        {
                            Log.e(TAG, "Group does not exist", it)
                            listener.onFinishAddingNotes(isNewGroup)
                        })

        rxDisposables.add(disposable)
    }
}
