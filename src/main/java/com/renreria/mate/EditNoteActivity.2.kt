/*
 * Runs the note editor screen. It loads a note by list position, or asks the view model for a
 * blank note, then connects EditNoteView's toolbar, tool and color popups and layer list to
 * EditNoteViewModel and ToolsViewModel. Every touch goes to a GestureManager, which feeds an
 * inking handler, scale and pan handlers for zoom, and a lasso-selection handler that moves the
 * selection and opens context menus. Setup runs in a fixed order: onCreate, then
 * setupEditNoteViewModel, then initialize. initialize builds the LayerManipulator and
 * WillStrokeRenderer before it wires listeners and observers, then calls loadStrokes and finally
 * setupGestures. Most listeners here share the nullable strokeRenderer, and stroke ends, selection
 * moves and cancels all run under the view model's rendering lock. Saving goes through save(), the
 * view model's baseEditEvent, and then onSave, onCancel or onNoteLoadingError, which set the
 * result and finish.
 */
package com.renreria.mate

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewTreeObserver

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.renreria.mate.controller.edit.LayerManipulator
import com.renreria.mate.dialog.ContextMenuHelper
import com.renreria.mate.dialog.ListMenuFactory
import com.renreria.mate.dialog.MenuData
import com.renreria.mate.dialog.MenuItemData
import com.renreria.mate.edit.WillStrokeRenderer
import com.renreria.mate.edit.events.BaseEditListenerEvent
import com.renreria.mate.edit.states.EditViewEvent
import com.renreria.mate.edit.states.WillStrokeRendererEvent
import com.renreria.mate.event.LiveDataEvent
import com.renreria.mate.gesture.GestureManager
import com.renreria.mate.gesture.InputSample
import com.renreria.mate.gesture.LassoSelectionListener
import com.renreria.mate.gesture.PanGestureHandler
import com.renreria.mate.gesture.ScaleGestureHandler
import com.renreria.mate.gesture.SelectionGestureHandler
import com.renreria.mate.gesture.WritingTouchHandler
import com.renreria.mate.gesture.WritingTouchListener
import com.renreria.mate.gesture.ZoomAndPanGestureListener
import com.renreria.mate.listener.EditLayerListener
import com.renreria.mate.listener.ToolsAndColorsDialogDismissListener
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.preferences.inktools.ToolType
import com.renreria.mate.rendering.RenderListener
import com.renreria.mate.templates.TemplateProvider
import com.renreria.mate.uicommon.utils.SingleClickListener
import com.renreria.mate.util.Utils
import com.renreria.mate.view.CustomDialog
import com.renreria.mate.view.CustomFadingProgressDialog
import com.renreria.mate.view.EditNoteView
import com.renreria.mate.view.TintableImageView
import com.renreria.mate.viewmodel.EditNoteViewModel
import com.renreria.mate.viewmodel.ToolsViewModel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import kotlin.math.abs

class EditNoteActivity : BaseActivity(), EditLayerListener {

    /**
     * Holds the Rx subscription for the template URI lookup in initialize; it is disposed in
     * onDestroy so a lookup still running no longer calls back into the view.
     */
    private val disposable = CompositeDisposable()

    /**
     * The last long-press point, kept in note coordinates (inverse of pathTransformation) rather
     * than screen pixels. getSelectionContextMenuPosition maps it forward again with the current
     * transformation, so the menu and a paste target follow later zoom and pan.
     */
    private val contextMenuPositionInNoteCoordinates = FloatArray(2)

    /**
     * Set once any configuration change arrives, and reported to the caller as the "orientChanged"
     * result extra in onSave.
     */
    private var isOrientationChanged: Boolean = false
    /**
     * -1 means no position was supplied, and onCreate treats that as a loading error.
     */
    private var currentNotePosition = 0
    /**
     * Null until initialize has loaded a note, and again after onDestroy, so every use goes
     * through a safe call.
     */
    private var strokeRenderer: WillStrokeRenderer? = null

    private lateinit var editNoteViewModel: EditNoteViewModel
    private lateinit var toolsViewModel: ToolsViewModel
    /**
     * Records that the drawing-tool popup was open when the configuration changed;
     * toolDialogDismissListener reopens it once and clears the flag.
     */
    private var toolsWereShown = false
    /**
     * Same role as toolsWereShown, but for the color palette and colorDialogDismissListener.
     */
    private var colorsWereShown = false
    /**
     * Set by copyToNewPage and passed back under DUPLICATE_TO_NEW_PAGE in onSave, so the caller
     * can tell a duplicate from a plain save.
     */
    private var duplicateToNewPage = false
    lateinit var editNoteView: EditNoteView
    lateinit var layerManipulator: LayerManipulator
    private lateinit var contextMenuHelper: ContextMenuHelper

    private lateinit var gestureManager: GestureManager
    private lateinit var inkingListener: InkingListener
    private lateinit var zoomAndPanGestureListener: ZoomAndPanGestureListener

    private lateinit var inkingGestureHandler: WritingTouchHandler

    /**
     * Replaced by a new dialog in onCreate, loadStrokes and showProgressDialog; dismissDialog
     * closes and clears it except while a copy to a new page is running.
     */
    var progressDialog: CustomFadingProgressDialog? = null

    val renderListener: RenderListener = EditNoteRenderListener(this)

    /**
     * Forwards every touch on the editor to gestureManager. gestureManager is lateinit and is
     * assigned by setupGestures at the end of initialize, in the same main-thread pass that
     * attaches this listener.
     */
    private val touchListener = object : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            return gestureManager.onTouchEvent(event)
        }

    }

    /**
     * Lasso-selection callbacks. A drag that starts inside the selection contour moves the
     * selected strokes through strokeRenderer, and a long press inside the note area opens the
     * selection or paste menu.
     */
    private val selectionGestureListener = object : LassoSelectionListener {

        // Latched in onDragStart so that onDrag and onDragEnd move the selection only when the
        // drag began inside the contour; a drag that starts outside leaves the strokes in place.
        private var isDraggingSelection = false

        override fun onGestureDetectionTriggered(event: MotionEvent): Boolean {
            return true
        }

        override fun onDragStart(gestureHandler: SelectionGestureHandler): Boolean {
            val selectionView = editNoteView.inkView.selectionView
            val isPointInsideSelection = selectionView.isPointInsideSelectionContour(gestureHandler.getCurrentX(), gestureHandler.getCurrentY())
            if (isPointInsideSelection) {
                isDraggingSelection = true
                beginMove(gestureHandler.getCurrentX(), gestureHandler.getCurrentY())
            }
            // Returns whether the drag began inside the selection.
            return isPointInsideSelection
        }

        override fun onDrag(gestureHandler: SelectionGestureHandler): Boolean {
            if (isDraggingSelection) {
                continueMove(gestureHandler.getCurrentX(), gestureHandler.getCurrentY())
            }
            return true
        }

        override fun onDragEnd(gestureHandler: SelectionGestureHandler): Boolean {
            if (isDraggingSelection) {
                endMove(gestureHandler.getCurrentX(), gestureHandler.getCurrentY())
                isDraggingSelection = false
            }
            return true
        }

        override fun onLongPressStart(gestureHandler: SelectionGestureHandler): Boolean {
            val currentX = gestureHandler.getCurrentX()
            val currentY = gestureHandler.getCurrentY()

            // noteViewRect is filled by the layout listener in setupGestures. A long press outside
            // it opens no menu and returns false.
            if (inkingListener.noteViewRect.contains(currentX.toFloat(), currentY.toFloat())) {
                val pathRenderingView = editNoteView.inkView.pathRenderingView
                // Stores the press in note space. Example: if pathTransformation only scales by 2,
                // a press at screen (200,100) is stored as (100,50) and maps back to (200,100)
                // while the zoom is unchanged.
                pathRenderingView.inversePathTransformation.mapPoints(contextMenuPositionInNoteCoordinates, floatArrayOf(currentX.toFloat(), currentY.toFloat()))
                return showSelectionContextMenu()
            }
            return false
        }

        private fun beginMove(currX: Int, currY: Int) {
            strokeRenderer?.beginMove(currX, currY)
        }

        private fun continueMove(currX: Int, currY: Int) {
            strokeRenderer?.continueMove(currX, currY)
        }

        // The final move is committed under the same rendering lock as stroke end and cancel, so
        // it cannot interleave with other work that holds that lock.
        private fun endMove(currX: Int, currY: Int) {
            synchronized(editNoteViewModel.getRenderingLock()) {
                strokeRenderer?.endMove(currX, currY)
            }
        }
    }

    /**
     * Always marks the palette closed in ToolsViewModel. If the palette was open before a
     * configuration change, it reopens it once and clears colorsWereShown so later dismissals stay
     * closed.
     */
    private val colorDialogDismissListener = object : ToolsAndColorsDialogDismissListener {
        override fun onDialogDismiss() {
            toolsViewModel.closeColorPalette()
            if (colorsWereShown) {
                colorsWereShown = false
                toolsViewModel.openColorPalette()
            }
        }
    }
    /**
     * Same close-then-maybe-reopen pattern as the color listener, driven by toolsWereShown.
     */
    private val toolDialogDismissListener = object : ToolsAndColorsDialogDismissListener {
        override fun onDialogDismiss() {
            toolsViewModel.closeDrawingToolPopup()
            if (toolsWereShown) {
                toolsWereShown = false
                toolsViewModel.openDrawingToolPopup()
            }
        }
    }

    private val undoRedoClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                R.id.edit_note_btn_undo -> {
                    // isUpdate is true only when the clicked view contains a child with the redo
                    // id. The redo menu is offered only when undo does nothing (tryUndo returns
                    // false) and no such child exists.
                    val isUpdate = v.findViewById<View>(R.id.edit_note_btn_redo) != null
                    if (!editNoteViewModel.tryUndo() && !isUpdate) {
                        showRedoContextOption(v)
                    }
                    firebaseAnalyticsUtils.makeEditContentAnalyticsEvent("EditNote", "Undo")
                }
                R.id.edit_note_btn_redo -> {
                    editNoteViewModel.redo()
                    firebaseAnalyticsUtils.makeEditContentAnalyticsEvent("EditNote", "Redo")
                }
            }
        }
    }

    /**
     * A single listener shared by the toolbar items and the tool buttons. Tool buttons only change
     * ToolsViewModel's selected tool, and the observers in setupToolsViewModel push that change to
     * the renderer and the buttons.
     */
    private val toolbarClickListener = SingleClickListener { v ->
        when (v.id) {
            R.id.edit_note_btn_pen -> {
                toolsViewModel.setSelectedTool(ToolType.DRAWING_TOOL)
            }
            R.id.edit_note_btn_color -> {
                toolsViewModel.setSelectedTool(ToolType.COLOR)
            }
            R.id.edit_note_btn_eraser -> {
                toolsViewModel.setSelectedTool(ToolType.ERASER)
            }
            R.id.edit_note_btn_selection -> {
                toolsViewModel.setSelectedTool(ToolType.SELECTION)
            }
            R.id.edit_note_btn_save -> {
                save()
            }
            R.id.rollerBallTool -> {
                toolsViewModel.setSelectedTool(ToolType.ROLLER_BALL)
            }
            R.id.fountainTool -> {
                toolsViewModel.setSelectedTool(ToolType.FOUNTAIN_PEN)
            }
            R.id.markerTool -> {
                toolsViewModel.setSelectedTool(ToolType.MARKER)
            }
        }

    }

    /**
     * A long press on undo opens the redo menu and consumes the event; every other view, or an
     * undo view with a redo child, returns false so the press is not consumed.
     */
    private val toolbarLongClickListener = object : View.OnLongClickListener {
        override fun onLongClick(v: View): Boolean {

            when (v.id) {
                R.id.edit_note_btn_undo -> {
                    val isUpdate = v.findViewById<View>(R.id.edit_note_btn_redo) != null
                    if (!isUpdate) {
                        showRedoContextOption(v)
                        return true
                    }
                }

            }
            return false
        }
    }

    private val notificationsListener = EditNoteNotificationsListener(this)

    /**
     * Handles items from the selection and paste context menus built in showSelectionContextMenu.
     */
    private val selectionClickListener = object : View.OnClickListener {

        override fun onClick(v: View) {
            when (v.id) {
                R.id.context_menu_item_copy_as_new -> {
                    // A new note is always copied with its changes saved. An existing note with
                    // undoable work or a moved selection asks first, and touch handling is removed
                    // while the dialog is up. Otherwise the copy goes ahead without saving.
                    if (editNoteViewModel.isNewNote) {
                        copyToNewPage(true)
                    } else if (editNoteViewModel.operationManager.canUndo() || strokeRenderer != null && strokeRenderer!!.selectionHasMoved()) {
                        editNoteView.removeTouchHandling()
                        createCopyToNewPageDialog()
                    } else {
                        copyToNewPage(false)
                    }
                }
                R.id.context_menu_item_copy -> {
                    strokeRenderer?.let {
                        // Copies the lasso stroke, the selected strokes and their bounds into the
                        // view model's clipboard without changing the note.
                        editNoteViewModel.copySelection(it.selectionStroke, it.selectedStrokes, it.selectedStrokesBounds)
                    }
                }
                R.id.context_menu_item_cut -> {
                    strokeRenderer?.let {
                        editNoteViewModel.copySelection(it.selectionStroke, it.selectedStrokes, it.selectedStrokesBounds)
                        // Cut is copy followed by deleting the selection from the note.
                        it.deleteSelection()
                    }

                }
                R.id.context_menu_item_delete -> {
                    strokeRenderer?.deleteSelection()
                }
                R.id.context_menu_item_paste -> {
                    pasteSelection()
                    // pasteSelection launches on Dispatchers.Main, which posts the coroutine body
                    // instead of running it right away. This simulated tap on the selection button
                    // therefore runs before the paste itself.
                    editNoteView.findViewById<TintableImageView>(R.id.edit_note_btn_selection).performClick()
                }
            }
        }
    }

    private val layerSelectedClickListener = LayerSelectedClickListener(this)

    /**
     * The view model is set up before anything else reads editNoteViewModel; the tool buttons then
     * reflect the last tool saved in device preferences.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_note)
        super.setOrientation()


        editNoteView = findViewById(R.id.edit_note_container)
        contextMenuHelper = ContextMenuHelper(this)
        setupEditNoteViewModel()
        editNoteView.updateToolButtons(Preferences.getDevicePreferences(this).lastSelectedTool)

        // New-note path: show progress, ask for a blank note and mark it new. The extra is removed
        // so the hasExtra check in initialize no longer sees it.
        if (intent.getBooleanExtra("createNewNote", false)) {
            progressDialog = createDialog()
            progressDialog?.show()
            addBlankNote()
            editNoteViewModel.isNewNote = true
            intent.removeExtra("createNewNote")
            // No initialize call here; it runs when the noteLoaded observer receives a position.
            return
        }
        // Saved state wins over the intent. Example: recreated with saved position 3 while the
        // intent still says 0 gives 3; if neither holds a value the result is -1.
        currentNotePosition = savedInstanceState?.getInt("currentNotePos") ?: intent.getIntExtra("currentNotePos", -1)
        // A position of -1 skips initialize and finishes with RESULT_ERROR.
        currentNotePosition.takeUnless { it == -1 }?.let { initialize() } ?: onNoteLoadingError()
    }

    private fun initialize() {
        dismissDialog()
        // takeUnless { it } on the Boolean is null when loading succeeds, so the error branch runs
        // only when loadNote returns false.
        editNoteViewModel.loadNote(currentNotePosition).takeUnless { it }?.run {
            onNoteLoadingError()
            return
        }
        val layersRecyclerView: RecyclerView = findViewById(R.id.layer_list)
        layerManipulator = LayerManipulator(this, editNoteViewModel.note, layersRecyclerView, layerSelectedClickListener)

        // The renderer reports to notificationsListener, the same listener attached to the
        // selection and path rendering views below.
        strokeRenderer = WillStrokeRenderer(editNoteView.inkView,editNoteViewModel, layerManipulator, editNoteViewModel.note).also {
            it.setNotificationsListener(notificationsListener)
        }

        editNoteView.inkView.noteViewGroup.setNoteInfo(editNoteViewModel.note)

        // Re-reads the createNewNote flag only if the extra is still present; on the new-note path
        // onCreate has already removed it and set isNewNote to true.
        if(intent!=null && intent.hasExtra("createNewNote")) {
            editNoteViewModel.isNewNote = intent.getBooleanExtra("createNewNote",false)
        }
        editNoteView.inkView.visibility = View.VISIBLE

        // Only for the variant this check accepts, the template URI is resolved on the io
        // scheduler and applied to the view on the main thread; errors go to
        // InitializeErrorConsumer.
        if (Utils.isBravetecVariant()) {
            disposable.add(TemplateProvider.getInstance(this).getTemplateUri(editNoteViewModel.note?.templateId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer<String> { editNoteView.setTemplateId(it) }, InitializeErrorConsumer))
        }
        editNoteView.setToolbarItemsListener(toolbarClickListener)
        editNoteView.setToolClickListener(toolbarClickListener)
        editNoteView.setUndoRedoClickListener(undoRedoClickListener)
        editNoteView.delegateMenuLongClickHandling(toolbarLongClickListener)
        editNoteView.delegateTouchHandling(touchListener)
        // A palette grid selection passes its index straight to ToolsViewModel; the color then
        // reaches the renderer through the colorPaletteColorSelected observer.
        editNoteView.colorPaletteDialogManager.grid.onItemSelectedListener = { _, _, position ->
            toolsViewModel.setSelectedColor(position)
        }
        editNoteView.setToolDialogDismissListener(toolDialogDismissListener)
        editNoteView.setColorDialogDismissListener(colorDialogDismissListener)
        // Done after strokeRenderer exists, because these observers push the selected tool and
        // color into it.
        setupToolsViewModel()

        editNoteView.inkView.selectionView?.setRenderingViewNotificationsListener(notificationsListener)
        editNoteView.inkView.pathRenderingView.setRenderingViewNotificationsListener(notificationsListener)

        // loadStrokes needs layerManipulator, built above. setupGestures comes last because it
        // registers strokeRenderer as a transformation listener.
        loadStrokes()
        setupGestures()
    }

    /**
     * Observers are registered once in onCreate. One-shot events are read through
     * contentIfNotHandled, and a null result falls into the empty else branches.
     */
    private fun setupEditNoteViewModel() {
        editNoteViewModel = ViewModelProvider(this).get(EditNoteViewModel::class.java)

        with(editNoteViewModel) {
            // Handle undo redo state changes
            undoRedoState.observe(this@EditNoteActivity, Observer {
                // The pair's first and second values go to toggleUndoRedoButtons in that order.
                editNoteView.toggleUndoRedoButtons(it.first, it.second)
            })

            //Handle note loading
            noteLoaded.observe(this@EditNoteActivity, Observer {
                // Starts initialize whenever a position arrives; this is how the new-note path
                // from onCreate continues.
                it?.let { position ->
                    currentNotePosition = position
                    initialize()
                }
            })

            // Handle edit note events - LoadingError, Save or Cancel
            baseEditEvent.observe(this@EditNoteActivity, Observer {
                when (val event = it.contentIfNotHandled) {
                    is BaseEditListenerEvent.LoadingError -> onNoteLoadingError()
                    is BaseEditListenerEvent.Cancel -> onCancel()
                    is BaseEditListenerEvent.Save -> {
                        // onSave sets RESULT_OK and finishes; the progress dialog is then closed,
                        // unless a copy to a new page is in progress.
                        onSave(event.identifier)
                        dismissDialog()
                    }
                    else -> { /* Do nothing */
                    }
                }
            })

            //Handle loading indicator events
            editViewEvent.observe(this@EditNoteActivity, Observer {
                when (it.contentIfNotHandled) {
                    EditViewEvent.HIDE_LOADING_INDICATOR -> editNoteView.hideLoadingIndicator()
                    EditViewEvent.SHOW_LOADING_INDICATOR -> editNoteView.showLoadingIndicator()
                    else -> {
                    }
                }
            })

            //Handle layers change
            layerEvent.observe(this@EditNoteActivity, Observer {
                it.contentIfNotHandled?.let {
                    layerManipulator.setLayers(it.layers)
                }
            })

            strokeRendererEvent.observe(this@EditNoteActivity, Observer {
                handleStrokeRendererEvents(it)
            })

        }
    }

    /**
     * Turns view-model requests into renderer calls. A quit without saving drops the selection
     * before finishing the renderer, and Finish does nothing here.
     */
    private fun handleStrokeRendererEvents(strokeRendererEvent: LiveDataEvent<out WillStrokeRendererEvent>) {
        when (val event = strokeRendererEvent.contentIfNotHandled) {
            is WillStrokeRendererEvent.DismissSelection -> strokeRenderer?.dismissSelection()
            is WillStrokeRendererEvent.Finish -> {
                //Do nothing
            }
            is WillStrokeRendererEvent.QuitWithoutSave -> {
                strokeRenderer?.dismissSelection()
                strokeRenderer?.finish()
            }
            is WillStrokeRendererEvent.RedrawPaths -> strokeRenderer?.redrawPaths()
            is WillStrokeRendererEvent.RedrawPathsWithListener -> strokeRenderer?.redrawPaths(event.renderListener)
            else -> {
                //Do nothing
            }
        }
    }


    private fun setupToolsViewModel() {
        toolsViewModel = ViewModelProvider(this).get(ToolsViewModel::class.java)

        toolsViewModel.let {

            // The toolbar choice goes to both the renderer and the toolbar button states.
            it.selectedToolBarItem.observe(this, Observer { type ->
                strokeRenderer?.setSelectedTool(type)
                editNoteView.updateToolbarButtons(type)
            })

            // visible == true treats a null LiveData value as hidden.
            it.drawingToolPopupVisible.observe(this, Observer { visible ->
                toggleToolDialog(visible == true)
            })

            it.colorToolPaletteVisible.observe(this, Observer { visible ->
                toggleColorPaletteDialog(visible == true)
            })

            it.drawingToolSelected.observe(this, Observer { drawingTool ->
                drawingTool?.let { updateDrawingToolSelected(it) }
            })

            it.colorPaletteColorSelected.observe(this, Observer {
                updateColorSelected()
            })

            it.currentColor.observe(this, Observer { color ->
                editNoteView.onSelectedColorChanged(color)
            })

        }
    }

    /**
     * The renderer reads the new color itself, the toolbar color icon is tinted from preferences,
     * and the palette closes.
     */
    private fun updateColorSelected() {
        strokeRenderer?.setSelectedColor()
        updateToolbarColorsIcon()
        editNoteView.colorPaletteDialogManager.hideColorMenu()
    }

    private fun updateDrawingToolSelected(drawingTool: ToolType) {
        strokeRenderer?.setSelectedTool(drawingTool)
        editNoteView.updateToolButtons(drawingTool)
        editNoteView.showToolsMenu(false)
    }

    /**
     * Tints the color button's background with toolColor from device preferences.
     */
    private fun updateToolbarColorsIcon() {
        (findViewById<TintableImageView>(R.id.edit_note_btn_color).background as GradientDrawable).setColor(Preferences.getDevicePreferences(this).toolColor)
    }

    private fun toggleToolDialog(visible: Boolean) {
        editNoteView.showToolsMenu(visible)
    }

    private fun toggleColorPaletteDialog(visible: Boolean) {
        if (visible) {
            editNoteView.colorPaletteDialogManager.showColorsMenu(editNoteView.colorButton)
        } else {
            editNoteView.colorPaletteDialogManager.hideColorMenu()
        }
    }

    /**
     * Reapplies the note view's current transformation to the renderer so that drawing lines up
     * with the visible zoom and pan after resuming.
     */
    override fun onResume() {
        super.onResume()

        val transformation = editNoteView.inkView?.noteViewGroup?.getTransformation()
        if (transformation != null) {
            strokeRenderer?.onTransformationEnd(transformation)
        }
    }

    override fun onPause() {
        // If initialize never finished, for example after a loading error or while a blank note is
        // still being created, there are no layers to save, so pausing skips the background save.
        if (!::layerManipulator.isInitialized) return super.onPause()
        val layers = layerManipulator.getLayers()
        // Logs the analytics event only when tryBackgroundSave returns true.
        editNoteViewModel.tryBackgroundSave(layers).takeIf { it }?.run {
            firebaseAnalyticsUtils.makeEditContentAnalyticsEvent("EditNote", "Canvas Saved")
        }
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onCreate before the intent value, so a recreated activity reopens the same
        // note.
        outState.putInt("currentNotePos", currentNotePosition)
    }

    override fun onStop() {
        super.onStop()
        firebaseAnalyticsUtils.makeEndEditModeAnalyticsEvent("EditNote")
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    /**
     * Resources are released while strokeRenderer is still set, then the reference is dropped. The
     * operation manager is reset, and the template lookup is cancelled through disposable.
     */
    override fun onDestroy() {
        releaseResources()
        strokeRenderer = null
        editNoteViewModel.operationManager.reset(true)
        disposable.dispose()
        super.onDestroy()
    }

    public override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Waits for the first layout in the new configuration, then records which popups are open
        // and hides them; the dismiss listeners reopen them using these flags.
        editNoteView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removed at once so the block runs for a single layout pass only.
                editNoteView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                toolsWereShown = toolsViewModel.drawingToolPopupVisible.value ?: false
                if (toolsWereShown) {
                    editNoteView.showToolsMenu(false)
                }
                colorsWereShown = toolsViewModel.colorToolPaletteVisible.value ?: false
                if (colorsWereShown) {
                    editNoteView.colorPaletteDialogManager.hideColorMenu()
                }
            }
        })

        isOrientationChanged = true
    }

    /**
     * Back never leaves directly; it goes through save, which finishes through the view model's
     * Save or Cancel event.
     */
    override fun onBackPressed() {
        save()
    }

    override fun onSplitLayerRequested(activeLayerId: String) {

    }

    override fun onCancel() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    /**
     * The caller gets the note identifier, whether the orientation changed, and whether this save
     * came from a copy to a new page.
     */
    override fun onSave(identifier: String) {
        val intent = Intent()
        intent.putExtra("currentNoteId", identifier)
        intent.putExtra("orientChanged", isOrientationChanged)
        intent.putExtra(DUPLICATE_TO_NEW_PAGE, duplicateToNewPage)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onNoteLoadingError() {
        // RESULT_ERROR is RESULT_FIRST_USER + 1, which is 2.
        setResult(RESULT_ERROR)
        finish()
    }

    private fun releaseResources() {
        strokeRenderer?.releaseResources()
        editNoteView.inkView.pathRenderingView.releaseResources()
        editNoteView.releaseResources()
    }

    fun dismissDialog() {
        // While a copy to a new page is running, the progress dialog stays on screen.
        if (!editNoteViewModel.copyToNewPageInProgress) {
            progressDialog?.dismiss()
            progressDialog = null
        }
    }

    private fun createDialog(): CustomFadingProgressDialog {
        return CustomFadingProgressDialog(this, R.style.ProgressOverlay_EditNote, null)
    }

    /**
     * Waits for the first pre-draw so the editor has been measured before strokes load. The
     * listener removes itself so loading starts once, and returning true lets that draw go ahead.
     */
    private fun loadStrokes() {
        progressDialog = createDialog()
        //Wait for editNoteView to be drawn
        editNoteView.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {

            override fun onPreDraw(): Boolean {
                editNoteView.viewTreeObserver.removeOnPreDrawListener(this)
                progressDialog?.show()
                editNoteViewModel.loadStrokesResponseEvent(layerManipulator, renderListener)
                return true
            }
        })
    }

    private fun showRedoContextOption(v: View) {
        // Builds the redo menu. Its first item is enabled only when a redo is possible, clicks go
        // to undoRedoClickListener, and the menu stays open after a click so redo can be tapped
        // repeatedly.
        val contextMenuHelper = ContextMenuHelper(this)
        val data: MenuData<MenuItemData> = ListMenuFactory.getMenuData(this, R.array.redo_context_option)
        val slider = data.getDataAt(0)
        slider.enabled = editNoteViewModel.operationManager.canRedo()
        contextMenuHelper.setOnClickListener(undoRedoClickListener)
        contextMenuHelper.keepShowingAfterClick(true)
        contextMenuHelper.showMenu(v, data, R.style.ContextMenu_Redo)
    }

    private fun addBlankNote() {
        // The blank note is built from the app, device and account preference sets.
        val appPreferences = Preferences.getAppPreferences(this)
        val devicePreferences = Preferences.getDevicePreferences(this)
        val inkSpaceAccountPreferences = Preferences.getInkspaceAccountPreferences(this)
        editNoteViewModel.createBlankNote(appPreferences, devicePreferences, inkSpaceAccountPreferences)
    }

    /**
     * Registers four handlers with one GestureManager: inking, scale, pan and selection. Each one
     * is non-blocking and still receives events when blocked. Zoom and pan changes are broadcast
     * to strokeRenderer and inkingListener.
     */
    private fun setupGestures() {

        gestureManager = GestureManager()
        val context = editNoteView.context
        val scaledDensity = context.resources.displayMetrics.density

        val noteView = editNoteView.inkView.noteViewGroup
        zoomAndPanGestureListener = ZoomAndPanGestureListener(noteView)
        editNoteView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                // Only a layout with nonzero width and height updates the hit rectangle and the
                // transformable view. The callback runs on a later layout pass, after
                // inkingListener has been assigned below.
                if (right - left > 0 && bottom - top > 0) {
                    inkingListener.setNoteViewRect(editNoteView.inkView.noteViewTransformedBounds)
                    zoomAndPanGestureListener.setTransformable(noteView)
                }
            }
        })
        inkingListener = InkingListener()
        inkingGestureHandler = WritingTouchHandler(inkingListener, 10, scaledDensity)
        inkingGestureHandler.setBlocking(false)
        inkingGestureHandler.setReceiveEventsWhenBlocked(true)
        val scaleHandler = ScaleGestureHandler(zoomAndPanGestureListener, this, 1) //Scale Gesture Handler
        scaleHandler.setBlocking(false)
        scaleHandler.setReceiveEventsWhenBlocked(true)

        val panHandler = PanGestureHandler(zoomAndPanGestureListener, this, 2) //Drag Gesture Handler
        panHandler.setBlocking(false)
        panHandler.setReceiveEventsWhenBlocked(true)

        val selectionHandler = SelectionGestureHandler(selectionGestureListener, this, 3) //Selection Gesture Handler
        selectionHandler.setBlocking(false)
        selectionHandler.setReceiveEventsWhenBlocked(true)

        // strokeRenderer keeps its rendering in step with zoom and pan, and inkingListener uses
        // onTransformationEnd to move its hit rectangle.
        zoomAndPanGestureListener.addTransformationListener(strokeRenderer)
        zoomAndPanGestureListener.addTransformationListener(inkingListener)
        gestureManager.registerGestureHandler(inkingGestureHandler)
        gestureManager.registerGestureHandler(scaleHandler)
        gestureManager.registerGestureHandler(panHandler)
        gestureManager.registerGestureHandler(selectionHandler)

    }

    /**
     * When the selection or view changes, an open menu is redrawn at the re-mapped position. A
     * menu recorded as kind 2 is only dismissed; showSelectionContextMenu records its menus as 1.
     */
    internal fun refreshContextMenuPosition() {
        if (!contextMenuHelper.isContextMenuDialogShowing()) {
            return
        }
        if (contextMenuHelper.getMenuShown() == 2) {
            contextMenuHelper.dismissContextMenuDialog()
        } else {
            contextMenuHelper.dismissContextMenuDialog()
            showSelectionContextMenu()
        }
    }

    /**
     * An active selection shows the selection menu. Otherwise a non-empty clipboard with a
     * selection stroke shows the paste menu. In any other case nothing is shown and false is
     * returned. A new ContextMenuHelper is created on each call.
     */
    private fun showSelectionContextMenu(): Boolean {
        var menuShown = false
        contextMenuHelper = ContextMenuHelper(this)
        contextMenuHelper.setOnClickListener(selectionClickListener)
        var selectionContextMenu: MenuData<MenuItemData>? = ListMenuFactory.getMenuData(this, R.array.selection_context_menu)
        var pasteContextMenu: MenuData<MenuItemData>? = ListMenuFactory.getMenuData(this, R.array.paste_context_option)

        var style = 0
        // The menu sits half a toolbar below the mapped point. Example: toolbar height 112 and a
        // mapped point (300,400) give y = 456, kept within the editor's bounds rectangle.
        val toolbarHeight = editNoteView.toolbar.height / 2

        val point = getSelectionContextMenuPosition()
        if (strokeRenderer != null && strokeRenderer!!.isSelectionActive) {
            menuShown = true
            style = R.style.ContextMenu_Selection
        } else if (!editNoteViewModel.clipboard.isClipboardEmpty) {
            if (editNoteViewModel.clipboard.selectionStroke != null) {
                menuShown = true
                selectionContextMenu = pasteContextMenu
                style = R.style.ContextMenu_Paste
            }
        }
        if (menuShown) {
            contextMenuHelper.showMenu(point.x, point.y + toolbarHeight, Rect(editNoteView.left, editNoteView.top, editNoteView.right, editNoteView.bottom), selectionContextMenu, style)

            contextMenuHelper.setMenuShown(1)
        }
        return menuShown
    }

    /**
     * Maps the stored note-space press forward through the current pathTransformation, so the
     * result reflects any zoom or pan since the long press.
     */
    private fun getSelectionContextMenuPosition(): Point {
        val inkView = editNoteView.inkView
        val transformedPoint = FloatArray(2)
        inkView.pathRenderingView.pathTransformation.mapPoints(transformedPoint, contextMenuPositionInNoteCoordinates)
        val x = transformedPoint[0]
        val y = transformedPoint[1]
        return Point(x.toInt(), y.toInt())
    }

    private fun pasteSelection() {
        GlobalScope.launch(Dispatchers.Main) {
            editNoteView.showLoadingIndicator()
            val currentNoteBounds = editNoteView.inkView.pathRenderingView.originalNoteBounds
            // The paste target is the context menu point, checked against the note's original
            // bounds; the loading indicator is hidden on success and on failure.
            val pasteSelectionData = editNoteViewModel.tryToPasteSelection(getSelectionContextMenuPosition(), currentNoteBounds)
            if (pasteSelectionData.isSuccessful) {
                strokeRenderer?.pasteSelection(pasteSelectionData.xPoint, pasteSelectionData.yPoint, pasteSelectionData.selectionStroke, pasteSelectionData.strokes)
                editNoteView.hideLoadingIndicator()
            } else {
                editNoteView.hideLoadingIndicator()
                createPasteErrorDialog()
            }
        }
    }

    private fun copyToNewPage(saveCurrentNoteChanges: Boolean) {
        // The flag is set first so onSave reports the duplicate. The renderer is finished, the
        // selection goes to the clipboard and is dismissed, and then the view model copies the
        // layers with the selection's transformation.
        duplicateToNewPage = true
        showProgressDialog()
        strokeRenderer?.let {
            it.finish()
            editNoteViewModel.copySelection(it.selectionStroke, it.selectedStrokes, it.selectedStrokesBounds)
            it.dismissSelection()
        }
        val layers = layerManipulator.getLayers()
        val selectionTransformation = editNoteView.inkView.pathRenderingView.selectionTransformation
        editNoteViewModel.copyToNewPage(saveCurrentNoteChanges, layers, selectionTransformation)
        // Inking is unregistered so no new strokes start while the copy runs.
        gestureManager.unregisterGestureHandler(inkingGestureHandler)
    }

    private fun createCopyToNewPageDialog() {
        // Save copies with the current changes and Discard copies without them. Cancelling
        // restores the touch handling removed before the dialog opened.
        CustomDialog.Builder(this)
                .setPositiveButtonClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        copyToNewPage(true)
                    }

                }).setNegativeButtonClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        copyToNewPage(false)
                    }
                }).setCancelListener(object : DialogInterface.OnCancelListener {
                    override fun onCancel(dialog: DialogInterface) {
                        editNoteView.delegateTouchHandling(touchListener)
                    }
                }).setTitleText(R.string.edit_mode_copy_new_page_title).setDescriptionText(R.string.edit_mode_copy_new_page_description)
                .setPositiveButtonText(R.string.common_save).setNegativeButtonText(R.string.common_discard).build().show()
    }

    private fun createPasteErrorDialog() {
        CustomDialog.Builder(this).setTitleText(R.string.edit_mode_paste_error_title).setDescriptionText(R.string.edit_mode_paste_error_description).setPositiveButtonText(R.string.custom_dialog_button_ok).build().show()
    }

    private fun showProgressDialog() {
        progressDialog = createDialog()
        progressDialog!!.takeIf { !it.isShowing }?.show()
    }

    /**
     * The selection is dismissed and any open stroke finished first, so the save includes them; a
     * note that cannot be saved is reset instead.
     */
    fun save() {
        strokeRenderer?.dismissSelection()
        strokeRenderer?.finish()
        if (editNoteViewModel.canSaveNote()) {
            editNoteView.showLoadingIndicator()
            firebaseAnalyticsUtils.makeEditContentAnalyticsEvent("EditNote", "Canvas Saved")

            val layers = layerManipulator.getLayers()
            editNoteViewModel.saveNote(layers)
        } else {
            editNoteViewModel.resetNote()
        }
    }

    /**
     * Turns touches into strokes only inside the transformed note rectangle, widened by the system
     * edge slop. Touches inside the selection contour are skipped, and inStroke tracks whether a
     * stroke is open.
     */
    private inner class InkingListener : WritingTouchListener, ZoomAndPanGestureListener.TransformationListener {

        /**
         * The last point passed to the renderer, used both for the move threshold and to detect a
         * tap when the stroke ends.
         */
        private val previousPoint = InputSample.obtain()
        /**
         * noteViewRect mapped through the latest transformation; this is the rectangle that hit
         * tests use.
         */
        private val currentViewRect = RectF()
        private val noteEdgeScaleSlop: Float

        private var inStroke = false
        private var strokePointsCount = 0
        private var moveFPS = 0L

        /**
         * The untransformed note bounds from layout; also checked by the long-press handler.
         */
        val noteViewRect = RectF()

        init {
            noteEdgeScaleSlop = ViewConfiguration.get(this@EditNoteActivity)
                    .scaledEdgeSlop
                    .toFloat()
        }

        override fun onGestureDetectionTriggered(event: MotionEvent): Boolean {
            return true
        }

        override fun onTouchBegin(gestureHandler: WritingTouchHandler) {
            val inputSample = editNoteViewModel.obtainInputSample(gestureHandler.currentInputSample)
            val selectionView = editNoteView.inkView.selectionView
            // A touch inside the lasso contour is left to the selection drag, so it starts no ink
            // stroke.
            if (selectionView.isPointInsideSelectionContour(inputSample.x.toInt(), inputSample.y.toInt())) {
                return
            }
            if (isInputInViewRect(inputSample)) {
                beginStroke(inputSample)
            } else {
                inputSample.recycle()
            }
        }

        override fun onTouchMove(gestureHandler: WritingTouchHandler) {
            moveFPS = System.currentTimeMillis()
            val inputSample = editNoteViewModel.obtainInputSample(gestureHandler.currentInputSample)
            // Leaving the rectangle ends the open stroke, and coming back in starts a new one, so
            // a single drag can produce several strokes.
            val isPointInsideViewRect = isInputInViewRect(inputSample)
            val selectionView = editNoteView.inkView.selectionView
            if (selectionView.isPointInsideSelectionContour(inputSample.x.toInt(), inputSample.y.toInt())) {
                return
            }
            if (isPointInsideViewRect) {
                if (inStroke) {
                    continueStroke(inputSample)
                } else {
                    beginStroke(inputSample)
                }
            } else {
                if (inStroke) {
                    endStroke(inputSample)
                } else {
                    inputSample.recycle()
                }
            }
        }

        override fun onTouchEnd(gestureHandler: WritingTouchHandler) {
            // Ending under the rendering lock keeps the stroke commit from interleaving with
            // selection moves and cancels.
            synchronized(editNoteViewModel.getRenderingLock()) {
                val inputSample = editNoteViewModel.obtainInputSample(gestureHandler.currentInputSample)
                if (inStroke) {
                    endStroke(inputSample)
                } else {
                    inputSample.recycle()
                }
            }
        }

        /**
         * The renderer aborts the stroke in progress and is cleared only when asked. inStroke is
         * reset so the next move begins a fresh stroke.
         */
        override fun onTouchCancelled(updateRenderer: Boolean) {
            synchronized(editNoteViewModel.getRenderingLock()) {
                strokeRenderer?.abortStrokeAndUpdate()
                if (updateRenderer) {
                    strokeRenderer?.clear()
                }
                inStroke = false
            }
        }

        override fun onGestureInterrupted() {
            onTouchCancelled(true)
        }

        override fun onTransformationStart(matrix: Matrix) {
            //Do nothing
        }

        override fun onTransformation(matrix: Matrix) {
            //Do nothing
        }

        /**
         * Maps the layout-time rectangle through the new matrix. Example: a scale of 2 about the
         * origin turns (0,0,100,100) into (0,0,200,200).
         */
        override fun onTransformationEnd(matrix: Matrix) {
            matrix.mapRect(currentViewRect, noteViewRect)
        }

        fun setNoteViewRect(rect: RectF) {
            noteViewRect.set(rect)
            currentViewRect.set(rect)
        }

        private fun beginStroke(input: InputSample) {
            // A null renderer, or one that refuses the stroke, leaves inStroke false and keeps no
            // state.
            inStroke = strokeRenderer?.beginStroke(input) ?: false

            if (!inStroke) {
                return
            }
            previousPoint.set(input)
            strokePointsCount = 1

            input.recycle()
            moveFPS = 0
        }

        private fun isInputInViewRect(input: InputSample): Boolean {
            // Example: with left 0 and a slop of 32, x = -20 is accepted and x = -40 is rejected.
            return input.x >= currentViewRect.left - noteEdgeScaleSlop && input.x <= currentViewRect.right + noteEdgeScaleSlop && input.y >= currentViewRect.top - noteEdgeScaleSlop && input.y <= currentViewRect.bottom + noteEdgeScaleSlop
        }


        private fun continueStroke(input: InputSample) {
            // A point is kept only if it moves more than moveThreshold on either axis. Example:
            // with a threshold of 2, dx 1.5 and dy 3 passes, but dx 1 and dy 1 is dropped while
            // still being recycled.
            if (Math.abs(input.x - previousPoint.x) > (strokeRenderer?.moveThreshold ?: 0f) || Math.abs(input.y - previousPoint.y) > (strokeRenderer?.moveThreshold ?: 0f)) {
                strokeRenderer?.continueStroke(input)
                strokePointsCount++
                previousPoint.set(input)
            }
            input.recycle()
        }

        private fun endStroke(input: InputSample) {
            synchronized(editNoteViewModel.getRenderingLock()) {
                // A tap, or a stroke of three points or fewer, has its end point shifted by 1 px
                // on both axes so it is offset from the earlier points. Example: a tap at (50,50)
                // with a single begin point ends at (51,51).
                if (abs(input.x - previousPoint.x) < 0.01f && abs(input.y - previousPoint.y) < 0.01f ||
                        strokePointsCount <= 3) {
                    input.x += 1
                    input.y += 1
                }

                // The loading indicator shows unless the renderer reports a pen.
                if (strokeRenderer?.isUsingPen() != true) editNoteView.showLoadingIndicator()
                strokeRenderer?.endStroke(input)
                strokePointsCount++
                inStroke = false

                input.recycle()

                makeFirebaseAnalyticsEvent()

            }
        }

        private fun makeFirebaseAnalyticsEvent() {
            // Logs by the selected toolbar tool; the selection, eraser and drawing tools each log
            // an event, and any other value logs nothing.
            when (toolsViewModel.selectedToolBarItem.value) {
                ToolType.SELECTION -> {
                    firebaseAnalyticsUtils.makeEditContentAnalyticsEvent("EditNote", "Lasso Tool Used")
                }
                ToolType.ERASER -> {
                    firebaseAnalyticsUtils.makeEditContentAnalyticsEvent("EditNote", "Eraser Used")
                }
                ToolType.DRAWING_TOOL -> {
                    firebaseAnalyticsUtils.makeEditContentAnalyticsEvent("EditNote", "Stroke Made")
                }
            }
        }
    }

    companion object {
        val TAG: String = EditNoteActivity::class.java.simpleName
        const val DEBUG = false
        /**
         * 2, the result code onNoteLoadingError uses to report a failed load.
         */
        const val RESULT_ERROR = Activity.RESULT_FIRST_USER + 1
        /**
         * The result extra key onSave uses to report a copy to a new page.
         */
        const val DUPLICATE_TO_NEW_PAGE = "duplicateToNewPage"
    }
}
