/*
 * Mirrors the drawing streamed from the smartpad service onto a LiveModeRenderer and manages
 * saving and leaving the live screen. Finished strokes arrive as SmartpadServiceState LiveData and
 * pass through drawStrokes, which either appends new strokes or redraws everything. The stroke
 * being drawn arrives as CurrentPathEvent chunks, redrawn at most about every 16 ms from a moving
 * buffer offset. Leaving takes two steps: finishLiveMode shows a saving dialog and publishes EXIT,
 * and only a later SAVE_COMPLETE leads to handleQuitRequest, which closes the activity. The flags
 * finished, saveInProgress and isConnectionLostDialogDisplayed coordinate these paths and the
 * connection-loss dialog.
 */
package com.renreria.mate.controller

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Matrix
import android.preference.PreferenceManager
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.renreria.mate.R
import com.renreria.mate.cloud.manager.Note
import com.renreria.mate.cloud.manager.Stroke
import com.renreria.mate.colors.ColorToolsRepository
import com.renreria.mate.connectivity.SmartpadServiceState
import com.renreria.mate.edit.LiveModeRenderer
import com.renreria.mate.event.rxbus.CurrentPathEvent
import com.renreria.mate.event.rxbus.LiveModeBus
import com.renreria.mate.event.rxbus.LiveModeStatusEvent
import com.renreria.mate.event.rxbus.NewLayerCreatedEvent
import com.renreria.mate.event.rxbus.NewNoteCreatedEvent
import com.renreria.mate.event.rxbus.RegisterEventCallback
import com.renreria.mate.event.rxbus.RxBusSubscriber
import com.renreria.mate.event.rxbus.SmartpadBus
import com.renreria.mate.gesture.GestureManager
import com.renreria.mate.listener.ToolsAndColorsDialogDismissListener
import com.renreria.mate.persistence.DatabaseManager
import com.renreria.mate.preferences.AppPreferences
import com.renreria.mate.preferences.DevicePreferences
import com.renreria.mate.preferences.MateConfiguration
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.templates.TemplateProvider
import com.renreria.mate.uicommon.alertdialog.extensions.applyTitleFontStyle
import com.renreria.mate.uicommon.utils.SingleClickListener
import com.renreria.mate.util.Utils
import com.renreria.mate.view.CustomFadingProgressDialog
import com.renreria.mate.view.InkView
import com.renreria.mate.view.LiveModeView
import com.renreria.mate.viewmodel.ToolsViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.nio.Buffer
import java.nio.FloatBuffer

/**
 * Properties are initialized in declaration order, so loadedNote and strokeRenderer must stay
 * above note and the init block, which read them.
 */
class LiveModeController(
    private val context: Context,
    private val liveModeView: LiveModeView,
    private val activityBridge: ActivityBridge,
    lifecycleOwner: LifecycleOwner,
    private val toolsViewModel: ToolsViewModel
) {

    /**
     * Lets the controller close its host screen without depending on a concrete Activity type.
     */
    interface ActivityBridge {
        fun closeActivity()
    }

    private val appPreferences: AppPreferences = Preferences.getAppPreferences(context)
    /**
     * Cache of the finished strokes already given to the renderer; drawStrokes compares each
     * update against it to decide between appending and a full redraw.
     */
    private val currentDrawingPaths = ArrayList<Stroke>()
    private val inkView: InkView = liveModeView.inkView
    /**
     * True only until the first in-progress chunk is drawn; onCurrentPathEvent sets it to false
     * after that first updateStroke call.
     */
    private var drawFullPath = true
    /**
     * Records whether the palette was open when the controller was built, so the dismiss listener
     * can reopen it once.
     */
    private var colorsWereShown = toolsViewModel.colorToolPaletteVisible.value ?: false

    private val disposable = CompositeDisposable()

    private var finished: Boolean = false
    private var deviceConnectedAtLeastOnce: Boolean = false
    /**
     * Set while the connection-lost dialog is up; it stops duplicate dialogs and makes
     * handleQuitRequest return early.
     */
    private var isConnectionLostDialogDisplayed: Boolean = false
    /**
     * Raised by onConfigurationChanged and consumed by the next throttled path redraw, which then
     * restarts the buffer offset at 0.
     */
    private var configurationChanged = false
    /**
     * Set by finishLiveMode and cleared by SAVE_COMPLETE; while set, repeated finish requests are
     * ignored.
     */
    private var saveInProgress = false
    private var saveDialog: CustomFadingProgressDialog? = null

    private val loadingTouchIntercept: RelativeLayout? =
        liveModeView.findViewById(R.id.progress_touch_interceptor)
    private val loadingIndicator: ProgressBar? =
        liveModeView.findViewById(R.id.progress_indicator)

    private val dimColor: Int =
        context.resources.getColor(R.color.medium_light_gray_dim_66)

    private val sharedPrefs: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(context)
    }

    /**
     * Stored position of the selected note, defaulting to -1; a value of 0 or more makes
     * onLiveModeStarted show the blocking loading indicator.
     */
    private var currentNotePosition: Int =
        sharedPrefs.getInt("currentNotePosition", -1)

    /**
     * Time of the last in-progress stroke redraw, used for the 16 ms throttle in
     * onCurrentPathEvent.
     */
    private var lastPathRedrawTime: Long = 0
    /**
     * Offset into the current path's points where the next redraw starts, so only the tail is
     * copied each time.
     */
    private var lastBufferPosition: Int = 0

    private val databaseManager: DatabaseManager = DatabaseManager.getInstance(context)

    private val preferences: DevicePreferences =
        Preferences.getDevicePreferences(context)

    private val toolbarClickListener: SingleClickListener = SingleClickListener { view ->
        when (view.id) {
            // The color button opens the palette anchored to itself.
            R.id.edit_note_btn_color -> {
                liveModeView.colorPaletteDialogManager.showColorsMenu(liveModeView.colorButton)
            }

            // Save starts the exit sequence; the activity closes only after SAVE_COMPLETE.
            R.id.edit_note_btn_save -> {
                finishLiveMode()
            }

            else -> Unit
        }
    }

    private val colorDialogDismissListener: ToolsAndColorsDialogDismissListener =
        object : ToolsAndColorsDialogDismissListener {
            // The palette is closed first; if it was open when the controller was created, it is
            // reopened once and the flag is cleared so later dismissals leave it closed.
            override fun onDialogDismiss() {
                toolsViewModel.closeColorPalette()
                if (colorsWereShown) {
                    colorsWereShown = false
                    toolsViewModel.openColorPalette()
                }
            }
        }

    // The stored note currently selected, if any; only used to pick orientation and template
    private val loadedNote: Note? = databaseManager.loadFullNote(
        databaseManager.currentCollection.getNote(currentNotePosition)
    )

    private val strokeRenderer: LiveModeRenderer =
        LiveModeRenderer(
            inkView,
            preferences.widthDP,
            preferences.heightDP
        )

    /**
     * The getter builds a new observer on every read; init reads it once and registers that
     * instance.
     */
    private val lifecycleObserver: DefaultLifecycleObserver
        get() {
            return object : DefaultLifecycleObserver {

                /**
                 * Destroying the owner starts the same exit path as the save button; the finished
                 * and saveInProgress guards make repeated calls return early.
                 */
                override fun onDestroy(owner: LifecycleOwner) {
                    finishLiveMode()
                }

                override fun onStart(owner: LifecycleOwner) {
                    super.onStart(owner)
                    // On start, the strokes already held by the service are redrawn, with null
                    // entries dropped.
                    SmartpadServiceState.liveModeCurrentStrokes.value?.let {
                        drawStrokes(it.filterNotNull())
                    }
                }
            }
        }

    /**
     * A fresh Note, not the stored one, is what the view renders; loadedNote only contributes
     * orientation and template.
     */
    private var note: Note = loadInitialNote()

    private var gestureManager: GestureManager = GestureManager()

    private fun loadInitialNote(): Note {
        val width = preferences.widthDP
        val height = preferences.heightDP
        // Uses the stored note's orientation when there is one, otherwise the device's preferred
        // orientation.
        val orientation = loadedNote?.orientation ?: preferences.preferredOrientation
        return Note(
            System.currentTimeMillis(),
            orientation,
            width,
            height,
            MateConfiguration.appStream
        )
    }

    init {
        // The loading indicator shown on START stays until the renderer reports that loading has
        // finished.
        strokeRenderer.isLoadingFinished.observe(lifecycleOwner, Observer {
            hideLoadingIndicator()
        })
        // The empty click listener makes the overlay consume taps, so views beneath it can't be
        // touched while loading.
        loadingTouchIntercept?.setOnClickListener { /* no-op */ }

        this.inkView.noteViewGroup.setNoteInfo(note)
        setTemplateToRender(loadedNote)
        liveModeView.setToolbarItemsListener(toolbarClickListener)
        liveModeView.setColorDialogDismissListener(colorDialogDismissListener)

        liveModeView.colorPaletteDialogManager.grid.onItemSelectedListener = { _, _, position ->
            toolsViewModel.setSelectedColor(position)
        }

        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)

        registerServiceStateObservers(lifecycleOwner)

        // Event subscriptions go into the CompositeDisposable that RxBusSubscriber supplies, tied
        // to the owner's lifecycle, not into the field disposable, so finishLiveMode's dispose
        // does not cancel them.
        RxBusSubscriber(
            RegisterEventCallback { d ->
                registerEventListeners(d)
            },
            lifecycleOwner.lifecycle
        )
    }

    private fun showLoadingIndicator() {
        if (loadingTouchIntercept == null || loadingIndicator == null) return
        (context as Activity).runOnUiThread {
            loadingTouchIntercept.visibility = View.VISIBLE
            loadingTouchIntercept.setBackgroundColor(Color.TRANSPARENT)
            loadingIndicator.visibility = View.VISIBLE
            loadingTouchIntercept.setBackgroundColor(dimColor)
        }
    }

    /**
     * Hiding runs on the calling thread; it is triggered from a LiveData observer, which delivers
     * on the main thread.
     */
    private fun hideLoadingIndicator() {
        if (loadingTouchIntercept == null || loadingIndicator == null) return
        loadingTouchIntercept.visibility = View.INVISIBLE
        loadingIndicator.visibility = View.INVISIBLE
    }

    /**
     * Public entry point for a color change: reads the current tool color from a new
     * ColorToolsRepository, refreshes the toolbar and renderer, and closes the palette.
     */
    fun updateColorSelected() {
            val colorTools =
                ColorToolsRepository(inkView.context)
            val currentColor = colorTools.toolColor
            liveModeView.updateToolbarButtons(currentColor)
            strokeRenderer.setSelectedColor()
            liveModeView.colorPaletteDialogManager.hideColorMenu()
    }

    private fun registerServiceStateObservers(lifecycleOwner: LifecycleOwner) {
        SmartpadServiceState.isDeviceConnected.observe(lifecycleOwner, Observer { connected ->
            onDeviceConnectionChanged(connected == true)
        })

        SmartpadServiceState.isServiceConnected.observe(lifecycleOwner, Observer { connected ->
            onServiceConnectionChanged(connected == true)
        })

        // A null stroke list is treated as empty, which clears the renderer through drawStrokes'
        // reset branch.
        SmartpadServiceState.liveModeCurrentStrokes.observe(lifecycleOwner, Observer { strokes ->
            drawStrokes(strokes.orEmpty().filterNotNull())
            liveModeView.colorPaletteDialogManager.hideColorMenu()
        })
    }

    private fun registerEventListeners(disposable: CompositeDisposable) {
        SmartpadBus.registerEvent(
            LiveModeStatusEvent::class.java,
            Consumer { onLiveModeStatusEvent(it) },
            disposable
        )
        SmartpadBus.registerEvent(
            NewLayerCreatedEvent::class.java,
            Consumer { onNewLayerCreatedEvent() },
            disposable
        )
        LiveModeBus.registerEvent(
            CurrentPathEvent::class.java,
            Consumer { onCurrentPathEvent(it) },
            disposable
        )
        SmartpadBus.registerEvent(
            NewNoteCreatedEvent::class.java,
            Consumer { onNewNoteCreatedEvent() },
            disposable
        )
    }

    /**
     * Prepares the view for a blank note: the orientation reverts to the preference, the note is
     * re-centered, the default template is requested by passing null, and the renderer's
     * transformation is reset.
     */
    private fun onNewNoteCreatedEvent() {
        val orientation = preferences.preferredOrientation
        note.orientation = orientation
        inkView.noteViewGroup.setNoteInfo(note)
        inkView.noteViewGroup.center(true, true)
        inkView.noteViewGroup.invalidate()
        inkView.noteViewGroup.getProperBaseMatrix(Matrix())
        setTemplateToRender(null)
        strokeRenderer.resetTransformation()
    }

    private fun setTemplateToRender(currentNote: Note?) {
        // Templates apply only to the Bravetec variant. A null note uses the default template.
        if (Utils.isBravetecVariant()) {
            val templateId = currentNote?.templateId ?: appPreferences.defaultTemplate

            val templateProvider = TemplateProvider.getInstance(context)
            // The lookup runs on the io scheduler and applies the URI on the main thread; failures
            // are only logged, leaving the renderer's current template in place.
            disposable.add(
                templateProvider.getTemplateUri(templateId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { templateUri ->
                            strokeRenderer.setTemplateId(templateUri)
                        },
                        { error ->
                            Log.i(TAG, "Failed to get template URI in LiveMode! Error = $error")
                        }
                    )
            )

        }
    }

    private fun onCurrentPathEvent(event: CurrentPathEvent) {
        // Chunks that arrive before the renderer is initialized are dropped.
        if (!strokeRenderer.isInitialized) return
        // A new path resets the offset to 0, so its first redraw copies from the start.
        if (event.isPathStart) {
            liveModeView.colorPaletteDialogManager.hideColorMenu()
            lastBufferPosition = 0
            return
        }

        val now = System.currentTimeMillis()
        val pathChunk = event.pathChunk

        // ~60 Hz
        if (now - lastPathRedrawTime > 16) {
            lastPathRedrawTime = now

            // After a configuration change, the whole current path is copied again from offset 0.
            if (configurationChanged) {
                lastBufferPosition = 0
                configurationChanged = false
            }

            // If the chunk has fewer points than the saved offset, this redraw is skipped and the
            // offset stays as it was.
            if (pathChunk.totalPointsSize() < lastBufferPosition) {
                // NOP
            } else {
                // Copies the points from lastBufferPosition to the end into a native buffer, so
                // only the new tail plus the overlap is sent.
                val nativeBuffer: FloatBuffer =
                    com.renreria.ink.utils.Utils.createNativeFloatBuffer(
                        pathChunk.points(),
                        lastBufferPosition,
                        pathChunk.totalPointsSize() - lastBufferPosition
                    )
                (nativeBuffer as Buffer).rewind()

                strokeRenderer.updateStroke(nativeBuffer, drawFullPath)

                drawFullPath = false
                // Keeps the last MINIMUM_POINTS_IN_STROKE points as overlap for the next redraw.
                // With 40 points the next copy starts at 28; with 12 or fewer it restarts at 0.
                lastBufferPosition =
                    if (pathChunk.totalPointsSize() > MINIMUM_POINTS_IN_STROKE && !configurationChanged) {
                        pathChunk.totalPointsSize() - MINIMUM_POINTS_IN_STROKE
                    } else {
                        0
                    }
                configurationChanged = false
            }
        }
    }

    /**
     * Example: with 3 cached strokes and 5 incoming, if cached[2] equals incoming[2], only
     * incoming[3] and incoming[4] are appended. If that last stroke differs, or the count did not
     * grow, the cache and the renderer are rebuilt from the full list.
     */
    private fun drawStrokes(updatedDrawingStrokes: List<Stroke>) {
        val pathsSize = updatedDrawingStrokes.size
        val cachedPathsSize = currentDrawingPaths.size
        val lastIndex = currentDrawingPaths.lastIndex

        if (cachedPathsSize < pathsSize) {
            // Strokes added – incremental update
            if (lastIndex < 0 || (currentDrawingPaths[lastIndex] == updatedDrawingStrokes[lastIndex])) {
                // subList is a view of the incoming list; addAll copies its elements into the
                // cache.
                val newStrokes = updatedDrawingStrokes.subList(cachedPathsSize, pathsSize)
                currentDrawingPaths.addAll(newStrokes)
                strokeRenderer.addNewStrokes(newStrokes)
            } else {
                currentDrawingPaths.clear()
                currentDrawingPaths.addAll(updatedDrawingStrokes)
                strokeRenderer.clear()
                strokeRenderer.addNewStrokes(currentDrawingPaths)
            }
        } else {
            // No strokes added – reset
            currentDrawingPaths.clear()
            currentDrawingPaths.addAll(updatedDrawingStrokes)
            strokeRenderer.clear()
            strokeRenderer.addNewStrokes(currentDrawingPaths)
        }
    }

    private fun onLiveModeStatusEvent(event: LiveModeStatusEvent) {
        when (event) {
            LiveModeStatusEvent.START -> onLiveModeStarted()

            // The save has finished, so the dialog is dismissed and the screen closes unless the
            // connection-lost dialog is still showing.
            LiveModeStatusEvent.SAVE_COMPLETE -> {
                saveInProgress = false
                saveDialog?.dismiss()
                saveDialog = null
                handleQuitRequest()
            }

            else -> Unit
        }
    }

    private fun onLiveModeStarted() {
        // If we opened LiveMode on an existing note, show blocking progress
        if (currentNotePosition >= 0) {
            showLoadingIndicator()
        }
    }

    fun finishLiveMode() {
        // The guards make this run at most once per controller.
        if (finished || saveInProgress) return
        // Cancels pending template lookups held in the field disposable.
        disposable.dispose()
        finished = true
        saveInProgress = true

        // The saving dialog is shown only when strokes have been drawn; with none, EXIT is still
        // published and the screen waits for SAVE_COMPLETE.
        if (currentDrawingPaths.size > 0) {
            saveDialog = CustomFadingProgressDialog(
                context,
                R.style.ProgressOverlay
            ).apply {
                setProgressTxt(
                    liveModeView.resources.getString(R.string.live_mode_saving_progress_text)
                )
                show()
            }
        }

        SmartpadBus.publish(LiveModeStatusEvent.EXIT)
    }

    private fun handleQuitRequest() {
        // While the connection-lost dialog is up, quitting waits until its OK button, which clears
        // the flag and calls this again.
        if (isConnectionLostDialogDisplayed) return
        // Stops the renderer and releases the ink view before asking the host to close.
        strokeRenderer.finish()
        inkView.releaseResources()
        activityBridge.closeActivity()
    }

    private fun showDeviceDisconnectedDialog() {
        if (isConnectionLostDialogDisplayed) return
        isConnectionLostDialogDisplayed = true
        // The dialog can't be cancelled, so OK is the only way out, and it leads to
        // handleQuitRequest.
        val dialog = AlertDialog.Builder(context)
            .setPositiveButton(
                R.string.custom_dialog_button_ok,
                DialogInterface.OnClickListener { _, _ ->
                    isConnectionLostDialogDisplayed = false
                    handleQuitRequest()
                })
            .setTitle(R.string.live_mode_connection_lost_title)
            .setMessage(R.string.live_mode_connection_lost_description)
            .setCancelable(false)
            .show()
        dialog.applyTitleFontStyle()
    }

    private fun onServiceConnectionChanged(serviceConnected: Boolean) {
        if (!serviceConnected) {
            // With no paired device there is nothing to reconnect to, so the screen closes without
            // asking; otherwise the connection-lost dialog is shown.
            if (!Preferences.getDevicePreferences(context).hasPairedDevice()) {
                handleQuitRequest()
            } else {
                showDeviceDisconnectedDialog()
            }
        }
    }

    private fun onDeviceConnectionChanged(deviceConnected: Boolean) {
        if (deviceConnected) {
            deviceConnectedAtLeastOnce = true
        }
        // A disconnected state seen before the first connection is ignored, as is one after
        // finishLiveMode has run.
        if (deviceConnectedAtLeastOnce && !finished && !deviceConnected) {
            showDeviceDisconnectedDialog()
        }
    }

    /**
     * Only sets a flag; the next throttled path redraw restarts its copy at offset 0.
     */
    fun onConfigurationChanged() {
        configurationChanged = true

    }

    private fun onNewLayerCreatedEvent() {

    }

    companion object {
        val TAG = LiveModeController::class.java.simpleName

        private const val DEBUG = false
        /**
         * Number of trailing points redrawn again on each in-progress update, used as overlap
         * between consecutive copies.
         */
        private const val MINIMUM_POINTS_IN_STROKE = 12
    }
}
