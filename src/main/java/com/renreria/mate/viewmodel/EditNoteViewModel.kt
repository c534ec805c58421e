package com.renreria.mate.viewmodel

import android.app.Application
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.RectF

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.renreria.cloud.manager.CloudTransactionListener
import com.renreria.mate.cloud.manager.CloudSameThreadListener
import com.renreria.mate.cloud.manager.Layer
import com.renreria.mate.cloud.manager.Note
import com.renreria.mate.cloud.manager.Stroke
import com.renreria.mate.cloud.manager.StrokeBuilder
import com.renreria.mate.controller.edit.LayerManipulator
import com.renreria.mate.edit.PasteSelectionData
import com.renreria.mate.edit.events.BaseEditListenerEvent
import com.renreria.mate.edit.states.EditViewEvent
import com.renreria.mate.edit.states.LayersEvent
import com.renreria.mate.edit.states.WillStrokeRendererEvent
import com.renreria.mate.event.LiveDataEvent
import com.renreria.mate.extensions.dispatchValue
import com.renreria.mate.gesture.InputSample
import com.renreria.mate.persistence.DatabaseManager
import com.renreria.mate.preferences.AppPreferences
import com.renreria.mate.preferences.DevicePreferences
import com.renreria.mate.preferences.InkSpaceAccountPreferences
import com.renreria.mate.preferences.MateConfiguration
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.rendering.RenderListener
import com.renreria.mate.undo.OperationManager
import com.renreria.mate.undo.UndoRedoStateListener
import com.renreria.mate.undo.operation.Operation
import com.renreria.mate.util.Clipboard
import com.renreria.mate.util.OrientationUtils
import com.renreria.mate.util.RasterCacheUtils
import com.renreria.mate.util.Utils

class EditNoteViewModel(context: Application) : AndroidViewModel(context), UndoRedoStateListener {

    companion object {
        private val TAG = EditNoteViewModel::class.java.simpleName

        const val DEBUG = false
    }

    val operationManager: OperationManager = OperationManager.getInstance()


    val strokeRendererEvent: MutableLiveData<LiveDataEvent<WillStrokeRendererEvent>> = MutableLiveData()

    val databaseManager: DatabaseManager = DatabaseManager.getInstance(context)


    val baseEditEvent: MutableLiveData<LiveDataEvent<BaseEditListenerEvent>> = MutableLiveData()

    var note: Note? = null
    val noteLoaded: MutableLiveData<Int> = MutableLiveData()


    val editViewEvent: MutableLiveData<LiveDataEvent<EditViewEvent>> = MutableLiveData()

    val undoRedoState: MutableLiveData<Pair<Boolean, Boolean>> = MutableLiveData()

    val layerEvent: MutableLiveData<LiveDataEvent<LayersEvent>> = MutableLiveData()

    val clipboard: Clipboard = Clipboard.getInstance()

    var copyToNewPageInProgress = false
    var newNote: Note? = null

    var isNewNote = false
    /**
     * Helper lock object for synchronization of rendering.
     */
    private val renderingLock = Object()
    fun getRenderingLock() = renderingLock

    init {
        // The manager comes from getInstance, so it is reset here to give each view model an empty
        // undo history.
        operationManager.reset(true)
    }

    override fun onCleared() {
        super.onCleared()
        // Undoes the ignored identifier that loadNote sets for the loaded note.
        databaseManager.setIgnored(null)
    }

    /**
     * Tries to load current note.
     *
     * @return true if successful
     */
    fun loadNote(position: Int): Boolean {
        // A position that yields no loadable note leaves note null, and this returns false.
        note = databaseManager.loadFullNote(databaseManager.getCurrentCollection().getNote(position))

        note?.let {
            databaseManager.setIgnored(it.identifier)
        }

        return note != null
    }

    /**
     * Tries to undo event.
     *
     * @return true if there are events that can be undone.
     */
    fun tryUndo(): Boolean {
        var result = false
        if (operationManager.canUndo()) {
            // The selection is dismissed before undo so it never refers to strokes the undo
            // changed.
            strokeRendererEvent.dispatchValue(LiveDataEvent(WillStrokeRendererEvent.DismissSelection))
            operationManager.undo()
            updateUndoRedoState()
            result = true
        }
        return result
    }

    /**
     * Forwards request to [OperationManager] to redo an event.
     */
    fun redo() {
        strokeRendererEvent.dispatchValue(LiveDataEvent(WillStrokeRendererEvent.DismissSelection))
        operationManager.redo()
        updateUndoRedoState()
    }

    /**
     * Publishes current undo/redo state to [undoRedoState].
     */
    private fun updateUndoRedoState() {
        undoRedoState.dispatchValue(operationManager.canUndo() to operationManager.canRedo())
    }

    /**
     * Adds a new command to [OperationManager]
     *
     * @param operation The [Operation] which should be saved to stack
     */
    override fun addCommand(operation: Operation) {
        operationManager.save(operation)
        updateUndoRedoState()
    }

    /**
     * Clears current redo stack and
     * updates current undo/redo state.
     */
    override fun clearRedoStack() {
        operationManager.clearRedo()
        updateUndoRedoState()
    }

    /**
     * Checks if we can save current note.
     *
     * @return true if we can
     */
    fun canSaveNote(): Boolean {
        return operationManager.hasChanges()
    }

    /**
     * Saves current note data and resets [OperationManager] state.
     */
    fun saveNote(layers: List<Layer>) {
        // Layers are written into the note before saving. The operation manager is reset
        // afterwards, so hasChanges is false until the next edit.
        setDataToNote(layers)
        saveNote(getCloudListener())
        operationManager.reset(true)
    }

    /**
     * Fires a cancel event for [baseEditEvent].
     *
     * This is used when discarding changes to note.
     */
    fun resetNote() {
        operationManager.reset(true)
        baseEditEvent.dispatchValue(LiveDataEvent(BaseEditListenerEvent.Cancel))
    }

    /**
     * Checks if we can/should save note in background mode.
     *
     * Note: In case of saving, [OperationManager] will be reset to default
     *       state.
     *
     * @return true if we're going to save current note
     */
    fun tryBackgroundSave(layers: List<Layer>): Boolean {
        // postValue may be called from any thread, unlike a direct value assignment.
        strokeRendererEvent.postValue(LiveDataEvent(WillStrokeRendererEvent.DismissSelection))
        if (!operationManager.hasChanges()) {
            return false
        }
        setDataToNote(layers)
        editViewEvent.postValue(LiveDataEvent(EditViewEvent.SHOW_LOADING_INDICATOR))
        saveNote(backgroundListener)
        operationManager.reset(false)
        return true
    }

    /**
     * Sets current editing data to a note's layers
     * and updates their last modified date.
     */
    private fun setDataToNote(layers: List<Layer>) {
        note?.let { note ->
            note.setLayers(layers)
            note.layers.forEach { layer ->
                layer.updateLastModifiedDate()
            }
        }
    }

    /**
     * Creates a new blank [Note].
     *
     */
    fun createBlankNote(appPreferences: AppPreferences, devicePreferences: DevicePreferences, inkspacePreferences: InkSpaceAccountPreferences) {
        var width = devicePreferences.widthDP
        var height = devicePreferences.heightDP
        val orientation = devicePreferences.preferredOrientation
        // If either dimension is 0, both are replaced, so a known width is never paired with a
        // default height.
        if (width == 0 || height == 0) {
            // default page size
            width = 592
            height = 864
        }
        val newNote = Note(System.currentTimeMillis(), orientation, width, height, MateConfiguration.appStream)
        newNote.setLanguage(inkspacePreferences.cloudHWRLanguage)
        if (Utils.isBravetecVariant()) {
            newNote.setTemplateId(appPreferences.defaultTemplate)
        }
        newNote.addLayer(Layer(newNote, System.currentTimeMillis()))
        databaseManager.addNote(newNote, object : CloudTransactionListener<Note> {
            override fun onTransactionCompleted(item: Note?, success: Boolean) {
                // Posts the position of the last note in the current collection, even when success
                // is false.
                noteLoaded.postValue(databaseManager.getCurrentCollection().notesCount - 1)
            }
        })
    }

    private fun saveNote(listener: CloudTransactionListener<Note>?) {
        note?.let { note ->
            RasterCacheUtils.invalidateThumbs(getApplication<Application>(), note.identifier)
            databaseManager.saveNoteContent(note, listener)
        }
    }

    private val backgroundListener: CloudSameThreadListener<Note> = object : CloudSameThreadListener<Note>() {
        override fun onCompleted(item: Note?, success: Boolean) {
            editViewEvent.postValue(LiveDataEvent(EditViewEvent.HIDE_LOADING_INDICATOR))
        }
    }

    /**
     * Posts a loading error if there's no note, otherwise passes the note's
     * layers to [layerManipulator] and requests a redraw.
     */
    fun loadStrokesResponseEvent(layerManipulator: LayerManipulator, renderListener: RenderListener) {
        // The note is read once into a local so the null check and the use see the same value.
        note.let { note ->
            if (note == null) {
                baseEditEvent.postValue(LiveDataEvent(BaseEditListenerEvent.LoadingError))
                return
            } else {
                layerManipulator.setLayers(note.layers)
                strokeRendererEvent.postValue(LiveDataEvent(WillStrokeRendererEvent.RedrawPathsWithListener(renderListener)))
            }
        }
    }

    private fun getCloudListener(): CloudSameThreadListener<Note> {
        return object : CloudSameThreadListener<Note>() {
            override fun onCompleted(item: Note?, success: Boolean) {
                copyToNewPageInProgress = false
                // a newly created page takes precedence over the current note
                val id: String? = if (newNote != null) newNote?.identifier else note?.identifier
                id?.apply {
                    // value is assigned directly rather than posted, so this callback must run on
                    // the main thread.
                    baseEditEvent.value = LiveDataEvent(BaseEditListenerEvent.Save(this))
                }
            }
        }
    }

    /**
     * Special method for creating a new sample for use in gesture handling.
     * For samples that are neither stylus nor eraser, pressure is reset to -1.
     *
     * @param sample The [InputSample] to copy
     */
    fun obtainInputSample(sample: InputSample): InputSample {
        val input = InputSample.obtain(sample)
        if (!(input.toolType == InputSample.ToolType.STYLUS || input.toolType == InputSample.ToolType.ERASER)) {
            input.pressure = -1.0f
        }
        return input
    }

    fun copyToNewPage(saveCurrentNoteChanges: Boolean, layers: List<Layer>, selectionTransformation: Matrix) {
        // Cleared only when the listener from getCloudListener completes.
        copyToNewPageInProgress = true
        note?.apply {
            // The new page takes its orientation and size from the current note.
            val pageNote = Note(System.currentTimeMillis(), orientation, widthDP, heightDP, MateConfiguration.appStream)
            newNote = pageNote
            val newLayer = Layer(pageNote, clipboard.getStrokes(), selectionTransformation, System.currentTimeMillis())
            newNote?.addLayer(newLayer)
            newNote?.setLanguage(Preferences.getInkspaceAccountPreferences(getApplication<Application>()).cloudHWRLanguage)
            if (Utils.isBravetecVariant()) {
                newNote?.setTemplateId(note?.getTemplateId())
            }
        }

        // Current edits are written only when requested and there is something to undo. Otherwise
        // the note is reloaded from the database, replacing the in-memory layers.
        if (saveCurrentNoteChanges && operationManager.canUndo()) {
            setDataToNote(layers)
            saveNote(null)
        } else {
            note = databaseManager.loadFullNote(note)
        }

        databaseManager.addNote(newNote, getCloudListener())
        operationManager.reset(true)

        // Cleared only after the strokes have been copied into the new page's layer.
        clipboard.clearClipboard()
    }

    fun copySelection(selectionStroke: Stroke, selectionStrokes: List<Stroke>, bounds: RectF) {
        val mat = Matrix()
        // The note's rotation is stored with the clipboard data so that paste can cancel it.
        mat.postConcat(getCurrentNoteRotation(bounds))
        clipboard.updateClipboardData(selectionStroke, selectionStrokes, bounds, mat)
    }

    fun tryToPasteSelection(point: Point, boundsRect: RectF): PasteSelectionData {
        // calculate current transformation matrix
        // this matrix cancels the matrix in which
        // the strokes were saved
        val mat = Matrix()
        // Inverting the origin transformation undoes the rotation that copySelection stored. The
        // current note's rotation is then applied, so strokes copied under one orientation paste
        // correctly under another.
        clipboard.getOriginTransformation().invert(mat)

        var dataBounds = clipboard.getDataBounds()
        // apply note's rotation
        mat.postConcat(getCurrentNoteRotation(dataBounds))
        mat.mapRect(dataBounds)

        // return if dataBounds are not contained in boundsRect
        dataBounds.offsetTo(0f, 0f)
        if (!boundsRect.contains(dataBounds)) {
            return PasteSelectionData(false)
        }

        // apply transformation matrix to the strokes
        val strokes = ArrayList<Stroke>(clipboard.getStrokes().size)
        val selection = StrokeBuilder().setStroke(clipboard.getSelectionStroke()).setTransformation(mat).build()
        for (stroke in clipboard.getStrokes()) {
            strokes.add(StrokeBuilder().setStroke(stroke).setTransformation(mat).build())
        }

        return PasteSelectionData(true, point.x.toFloat(), point.y.toFloat(), selection, strokes)
    }

    /**
     * Returns current note rotation around the center of [dataBounds]
     * (identity if there's no note)
     */
    private fun getCurrentNoteRotation(dataBounds: RectF): Matrix {
        val result = Matrix()
        note?.let {
            // The rotation is negated so it runs opposite to the note's orientation, around the
            // centre of the bounds. Example: 90 degrees gives -90 about the centre.
            val rotationDegrees = -OrientationUtils.getDegrees(it.orientation)
            result.setRotate(rotationDegrees.toFloat(), dataBounds.centerX(), dataBounds.centerY())
        }
        return result
    }

}
