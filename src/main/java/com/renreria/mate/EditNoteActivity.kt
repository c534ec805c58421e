/*
 * Hosts the note editing screen and keeps its EditNoteController in the application object, so a
 * controller can be reused by a recreated activity. onCreate reads the note id, selected path,
 * first-creation flag, image-part origin and layer id from the intent. It then reuses the app's
 * stored controller or builds one tagged with this activity's class name and hash code. Lifecycle
 * callbacks are forwarded to the controller, and a lifecycle observer does the stop and destroy
 * cleanup only when the activity is not being recreated for a configuration change.
 */
package com.renreria.mate

import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.renreria.mate.view.CustomFadingProgressDialog

private const val DEFAULT_NOTE_POSITION = -1

/**
 * The main controller for the edit note screen.
 */
class EditNoteActivity : BaseActivity() {

    companion object {

        const val EXTRA_NOTE_ID = "extraNoteId"
        const val EXTRA_OPEN_FROM_IMAGEPART = "extraOpenFromImagePart"
        private const val EXTRA_EDIT_NOTE_FIRST_CREATION = "extraEditNoteFirstCreation"
        const val EXTRA_EDIT_NOTE_SELECTED_PATH = "extraEditNoteSelectedPath"
        const val EXTRA_EDIT_NOTE_IS_PREVIEW_MODE = "extraInvokePreview"
        const val EXTRA_PREVIEW_PAGE_NUMBER = "extraPreviewPageNumber"
        const val EXTRA_VERTICAL_SCROLL = "extraVerticalScroll"
        val TAG = EditNoteActivity::class.java.simpleName
        private const val EXTRA_LAYER_ID = "extraLayerId"

    }

    private lateinit var controller: EditNoteController

    internal lateinit var editNoteView: EditNoteView

    private var noteToReturnFloat: String? = null
    private var isNoteFirstCreated: Boolean = false
    private var noteId: String? = null

    var progressDialog: CustomFadingProgressDialog? = null

    private var layerNameDialog: LayerNameDialog? = null

    private var openFromImage: Boolean = false
    private var layerId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_note)

        editNoteView = findViewById(R.id.editNoteView)

        super.setOrientation()

        noteToReturnFloat = intent.extras?.getString(EXTRA_EDIT_NOTE_SELECTED_PATH)
        isNoteFirstCreated = intent.getBooleanExtra(EXTRA_EDIT_NOTE_FIRST_CREATION, false)
        noteId = intent.extras?.getString(EXTRA_NOTE_ID)
        openFromImage = intent.extras?.getBoolean(EXTRA_OPEN_FROM_IMAGEPART, false) ?: false
        layerId = intent.extras?.getString(EXTRA_LAYER_ID)

        createController(savedInstanceState)

        // Logs every lifecycle event and skips all cleanup while isChangingConfigurations is true.
        lifecycle.addObserver(LifecycleEventObserver { _: LifecycleOwner, event: Lifecycle.Event ->
            Log.i(TAG, "Received event: $event. Last Loaded note position: ${controller.getLastLoadedNotePosition()}")

            if (event == Lifecycle.Event.ON_STOP && !isChangingConfigurations) {
                // An open layer name dialog is dismissed before the controller is stopped.
                layerNameDialog?.also { editNoteView.dismissLayerNameDialog(it) }
                controller.onStop()
            } else if (event == Lifecycle.Event.ON_DESTROY && !isChangingConfigurations) {
                // Asks the app to drop its stored controller, so the next onCreate builds a new
                // one.
                app().destroyEngineControllerInstance()
            }
        })
    }

    override fun onStart() {
        super.onStart()

        controller.onStart()
    }

    override fun onPause() {
        super.onPause()

        controller.onPause()
    }

    override fun onResume() {
        super.onResume()

        controller.onResume()
    }

    override fun onDestroy() {
        // During a configuration change the controller is notified and kept; otherwise it is
        // destroyed before the base class tears the activity down.
        if (isAppChangingConfigurations) {
            controller.onConfigurationChanged()
        } else {
            controller.destroy()
        }
        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // The controller receives the new configuration before the base class handles it.
        controller.onConfigurationChanged(newConfig)
        super.onConfigurationChanged(newConfig)
    }

    fun refreshContextMenuPosition() {
        controller.refreshContextMenuPosition()
    }

    /**
     * Clearing the field means that later render completions in EditNoteRenderListener find no
     * dialog to dismiss.
     */
    fun dismissDialog() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    private fun createController(savedInstanceState: Bundle?) {
        // A new controller records this activity's class name and hash code, so a reused one
        // passes the check below only if it was created with the same pair.
        controller = app().engineControllerInstance ?: EditNoteController(
            app(),
            SnackbarHelper(finderRecyclerView),
            ActivityIdObject(this.javaClass.simpleName, this.hashCode()),
            lifecycle
        )

        // Full setup runs only when the controller's activity id matches this activity.
        // Otherwise the view and the controller are left untouched.
        if (controller.getActivityIdObject().requestedBy == this.javaClass.simpleName
                && controller.getActivityIdObject().hashCode == this.hashCode()) {
            controller.onCreate(editNoteView, createListeners())

            // Drop the saved layers of the note drawing layout before the view restores its state
            if (editNoteView.hasNoteDrawView) {
                savedInstanceState?.getBundle("noteDrawLayout")?.remove("layers")
            }
            // createListeners builds new listener instances on every call, so the controller and
            // the view each get their own set.
            editNoteView.onCreate(createListeners(), savedInstanceState)
            // Runs after the view has restored its state and passes the intent values and saved
            // state to the controller.
            controller.onCreateViewDone(noteId, isNoteFirstCreated, noteToReturnFloat, savedInstanceState)

            // Stored in the app so the next onCreate reuses this controller instead of creating
            // one.
            app().engineControllerInstance = controller
        }
    }

    private fun createListeners(): List<RecyclerView.OnItemTouchListener> {
        // The controller is both the target of the context menu listener and its copy and paste
        // handler; the attachment bar listener comes first in the list.
        val rightContextMenuListener = RightContextMenuListener(controller).apply {
            onCopyListener = controller
            onPasteListener = controller
        }

        return mutableListOf(AttachmentBarListener(controller), rightContextMenuListener)
    }

}
