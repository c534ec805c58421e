/*
 * Connects the pen device's live mode to stored notes. startLiveMode picks a fresh note, or an
 * existing one at the position saved in shared preferences, then enables the live-mode service.
 * Its stroke callbacks stream path chunks onto LiveModeBus and add each finished stroke to the
 * current layer and the shared strokes list. onButtonPress saves the note and starts an empty one,
 * and disable turns live mode off and saves. Saves either update a previewed note or add a new
 * one, and their completion resets the saved position and, mid-session, the strokes list.
 */
package com.renreria.mate.connectivity

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.renreria.bootstrap.lib.InvalidLicenseException
import com.renreria.cdl.InkDevice
import com.renreria.cdl.callbacks.LiveModeCallback
import com.renreria.cdl.callbacks.OnCompleteCallback
import com.renreria.cdl.deviceservices.DeviceServiceType
import com.renreria.cdl.deviceservices.LiveModeDeviceService
import com.renreria.cdl.exceptions.InvalidOperationException
import com.renreria.cdlcore.InkStroke
import com.renreria.cloud.manager.CloudTransactionListener
import com.renreria.ink.path.PathChunk
import com.renreria.ink.rasterization.BlendMode
import com.renreria.mate.cloud.manager.Layer
import com.renreria.mate.cloud.manager.Note
import com.renreria.mate.cloud.manager.Stroke
import com.renreria.mate.cloud.manager.StrokeBuilder
import com.renreria.mate.connectivity.utils.NoteUtils
import com.renreria.mate.connectivity.utils.TransformationUtils
import com.renreria.mate.event.rxbus.CurrentPathEvent
import com.renreria.mate.event.rxbus.LiveModeBus
import com.renreria.mate.event.rxbus.LiveModeStatusEvent
import com.renreria.mate.event.rxbus.NewNoteCreatedEvent
import com.renreria.mate.event.rxbus.SmartpadBus
import com.renreria.mate.extensions.dispatchValue
import com.renreria.mate.persistence.DatabaseManager
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.util.RasterCacheUtils
import com.renreria.mate.util.StrokeUtils
import com.renreria.smartpad.enums.PenType

class LiveModeConnectionController(private val context: Context, inkDevice: InkDevice) {

    private val databaseManager = DatabaseManager.getInstance(context)

    private val appPreferences = Preferences.getAppPreferences(context)

    private val devicePreferences = Preferences.getDevicePreferences(context)

    private val accountPreferences = Preferences.getInkspaceAccountPreferences(context)

    /**
     * Holds every stroke shown in live mode for the current note, both strokes loaded from a
     * previewed note and strokes drawn since. The same list instance is republished after each
     * change and cleared when a note is finished without exiting.
     */
    private val strokes = arrayListOf<Stroke?>()

    /**
     * Read once at construction, so later preference changes do not affect this controller.
     */
    private val devicePointRatio = devicePreferences.getDevicePointRatio()

    private val liveModeDeviceService = inkDevice.getDeviceService(DeviceServiceType.LIVE_MODE_DEVICE_SERVICE) as LiveModeDeviceService

    private var note: Note

    private var layer: Layer

    private var strokeCreationDate: Long = 0L

    /**
     * True while the current note was loaded from storage. It decides whether saveNote updates or
     * adds the note and whether saveLayer attaches the layer.
     */
    private var isStartedFromPreview = false

    private val sharedPrefs: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(context)
    }

    /**
     * -1 means no stored note is selected. A value of 0 or more indexes the database's current
     * collection.
     */
    private var currentNotePosition: Int

    /**
     * Builds a placeholder note and layer so the non-null properties hold values before
     * startLiveMode replaces them.
     */
    init {
        val defaultTemplate = appPreferences.getDefaultTemplate()
        val cloudHWRLanguage = accountPreferences.getCloudHWRLanguage()

        note = NoteUtils.createNote(System.currentTimeMillis(), defaultTemplate, cloudHWRLanguage, devicePreferences)
        layer = Layer(note, System.currentTimeMillis())

        currentNotePosition = sharedPrefs.getInt(PREF_CURRENT_NOTE_POSITION, -1)
    }

    fun startLiveMode() {
        // Re-read on each start because finishNote writes -1 back after every save.
        currentNotePosition = sharedPrefs.getInt(PREF_CURRENT_NOTE_POSITION, -1)

        if (currentNotePosition < 0) {
            isStartedFromPreview = false

            //create a new empty note for the stroke/s
            createEmptyNote()
        } else {
            isStartedFromPreview = true

            // open existing note and fill the strokes array with its content
            openNoteFromPreview(currentNotePosition)
        }

        // The matrix is derived from device preferences, so changes there apply on the next start.
        liveModeDeviceService.setTransformationMatrix(TransformationUtils.getTransformation(devicePreferences))

        try {
            liveModeDeviceService.enable(object : LiveModeCallback {
                override fun onHover(x: Int, y: Int) {

                }

                override fun onStrokeStart(pathChunk: PathChunk) {
                    // Stamped at pen-down, so the built stroke's creation date marks when drawing
                    // began, not when it ended.
                    strokeCreationDate = System.currentTimeMillis()

                    // true flags the first chunk of a new path, while move events publish false.
                    LiveModeBus.publish(CurrentPathEvent(pathChunk, true))
                }

                override fun onStrokeMove(pathChunk: PathChunk) {
                    LiveModeBus.publish(CurrentPathEvent(pathChunk, false))
                }

                override fun onStrokeEnd(pathChunk: PathChunk, inkStroke: InkStroke) {
                    // The tool colour is read per stroke, so a colour change applies to the next
                    // stroke, while pen type and blend mode are fixed.
                    val stroke = StrokeBuilder().setParent(layer).setInkStroke(inkStroke).setCreationDate(strokeCreationDate)
                            .setColor(devicePreferences.getToolColor()).setPaintIndex(PenType.BALL_PEN.value).setBlendMode(BlendMode.BLENDMODE_NORMAL).setPointRatio(devicePointRatio).build()

                    strokes.add(stroke)
                    // A layer with no children yet gets a fresh list containing this stroke, and
                    // otherwise the stroke is appended.
                    if (layer.children == null) {
                        val strokeList = arrayListOf(stroke)
                        layer.strokes = strokeList
                    } else
                        layer.addStroke(stroke)

                    SmartpadServiceState.liveModeCurrentStrokes.dispatchValue(strokes)
                }

                override fun onNewLayerCreated() {

                }
            }, LiveModeStartCompleteCallback)

        } catch (e: InvalidOperationException) {
            // A failure to enable is only printed, and the note chosen above stays current.
            e.printStackTrace()
        } catch (e: InvalidLicenseException) {
            e.printStackTrace()
        }
    }

    /**
     * The save completes asynchronously, so the empty note is in place before finishNote later
     * clears the strokes list.
     */
    fun onButtonPress() {
        saveNote(false)
        SmartpadBus.publish(NewNoteCreatedEvent())
        createEmptyNote()
    }

    fun disable(callback: OnCompleteCallback? = null) {
        (SmartpadServiceState.liveModeCurrentStrokes.value as ArrayList<*>?)?.clear()
        if (liveModeDeviceService.isEnabled) {
            liveModeDeviceService.disable(callback)
            saveNote(true)
        } else {
            callback?.onComplete(true)
        }
    }

    private fun createEmptyNote() {
        val defaultTemplate = appPreferences.getDefaultTemplate()
        val cloudHWRLanguage = accountPreferences.getCloudHWRLanguage()
        note = NoteUtils.createNote(System.currentTimeMillis(), defaultTemplate, cloudHWRLanguage, devicePreferences)
        layer = Layer(note, System.currentTimeMillis())
    }

    private fun openNoteFromPreview(currentNotePosition: Int) {
        val collection = databaseManager.currentCollection
        val noteFromDb = collection.getNote(currentNotePosition)
        // loadFullNote supplies the layers and strokes that the plain collection entry may lack.
        val note = databaseManager.loadFullNote(noteFromDb)
        this.note = note

        val layers = note.layers

        // this.layer ends as the last layer, which receives new strokes. With no layers, the
        // previous layer stays current.
        for (layer in layers) {
            this.layer = layer

            val fetchedLayers = layer.strokes

            fetchedLayers?.let { fetchedStrokes ->
                fetchedStrokes.forEach { StrokeUtils.decodeStroke(it) }
                this.strokes.addAll(fetchedStrokes)
            }
        }

        SmartpadServiceState.liveModeCurrentStrokes.dispatchValue(this.strokes)
    }

    private fun saveLayer() {
        val layerStrokesList = layer.strokes
        // Only a new note gets the layer attached, because a previewed note's layer was taken from
        // that note's own layers.
        if (layerStrokesList != null && !layerStrokesList.isEmpty() && !isStartedFromPreview) {
            note.addLayer(layer)
        }
    }

    private fun saveNote(exitLiveMode: Boolean) {
        saveLayer()
        // A note without strokes is not saved, but on exit SAVE_COMPLETE is still published so the
        // exit reports completion.
        if (NoteUtils.noteHasStrokes(note)) {
            if (isStartedFromPreview) {
                RasterCacheUtils.invalidateThumbs(context, note.identifier)
                databaseManager.saveNoteContent(note, object : CloudTransactionListener<Note> {
                    override fun onTransactionCompleted(savedNote: Note?, result: Boolean) {
                        finishNote(exitLiveMode)
                    }
                })
                // Reset as soon as the request is made, so the next note in this session is added
                // rather than updated.
                isStartedFromPreview = false
            } else {
                databaseManager.addNote(note, object : CloudTransactionListener<Note> {
                    override fun onTransactionCompleted(savedNote: Note?, result: Boolean) {
                        finishNote(exitLiveMode)
                    }
                })
            }
        } else if (exitLiveMode) {
            SmartpadBus.publish(LiveModeStatusEvent.SAVE_COMPLETE)
        }
    }

    private fun finishNote(exitLiveMode: Boolean) {
        // The save result is ignored here, and the position is always reset so the next start
        // creates a new note.
        sharedPrefs.edit().putInt(PREF_CURRENT_NOTE_POSITION, -1).apply()
        if (exitLiveMode) {
            SmartpadBus.publish(LiveModeStatusEvent.SAVE_COMPLETE)
            isStartedFromPreview = false

            // The flag is false after exiting and true when a new note replaces the saved one
            // mid-session.
            sharedPrefs.edit().putBoolean("newNoteFromPreview", false).apply()
        } else {
            sharedPrefs.edit().putBoolean("newNoteFromPreview", true).apply()
            strokes.clear()
            SmartpadServiceState.liveModeCurrentStrokes.dispatchValue(strokes)
        }
    }

    fun isEnabled() = liveModeDeviceService.isEnabled

    companion object {
        const val PREF_CURRENT_NOTE_POSITION = "currentNotePosition"
    }
}
