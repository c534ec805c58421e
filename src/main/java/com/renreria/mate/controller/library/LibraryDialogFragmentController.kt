/*
 * Drives a paged library dialog: it picks a pager adapter and page layouts for a DialogType,
 * handles the buttons on those pages, and reports outcomes to the
 * LibraryControllerFragmentListener. initializeDialog is the entry point. restoreState calls it
 * again with the saved type and pager position, then restores the pager state, the loaded note and
 * the login flag. For the create-first-note dialog, FileTransferStatusEvents from SmartpadBus bind
 * a note-available callback once the last page is in transfer. That callback draws the note in the
 * strokes view and moves the pager to the next page. The fields note, noteDisplayed,
 * whatsNewIndProgress, type and isLoginPressed carry state between these callbacks, clicks and the
 * save/restore cycle.
 */
package com.renreria.mate.controller.library

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import androidx.lifecycle.Lifecycle
import androidx.viewpager.widget.PagerAdapter
import com.renreria.cdl.enums.InkDeviceType
import com.renreria.mate.R
import com.renreria.mate.adapter.CreateFirstNoteDialogAdapter
import com.renreria.mate.adapter.LibraryDialogAdapter
import com.renreria.mate.adapter.ViperFirstNoteDialogAdapter
import com.renreria.mate.cloud.manager.Layer
import com.renreria.mate.cloud.manager.Note
import com.renreria.mate.cloud.zushi.MigrationHelper
import com.renreria.mate.controller.BaseController
import com.renreria.mate.controller.edit.LayerManipulator
import com.renreria.mate.enums.DialogType
import com.renreria.mate.event.rxbus.FileTransferStatus
import com.renreria.mate.event.rxbus.FileTransferStatusEvent
import com.renreria.mate.event.rxbus.RxBusSubscriber
import com.renreria.mate.event.rxbus.SmartpadBus
import com.renreria.mate.listener.AppRemoteOperationListener
import com.renreria.mate.listener.LibraryControllerFragmentListener
import com.renreria.mate.persistence.DatabaseManager
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.util.StrokeUtils
import com.renreria.mate.util.Utils
import com.renreria.mate.view.LibraryDialogView
import com.renreria.mate.view.PathRenderingView
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

/**
 * Acts as the BaseController for the dialog, as the click listener for several page adapters, and
 * as the view's dismiss listener. Every adapter it builds is set on dialogView, which is the
 * single view it controls.
 */
class LibraryDialogFragmentController(dialogView: LibraryDialogView,
                                      listener: LibraryControllerFragmentListener,
                                      lifecycle: Lifecycle) :
        BaseController, View.OnClickListener, LibraryDialogView.OnDismissListener {
    var dialogView: LibraryDialogView
    /**
     * The DialogType last passed to initializeDialog. onDismiss sets it back to null, it is saved
     * in saveState, and setButtonsEnabled checks it.
     */
    private var type: DialogType? = null
    /**
     * Set by processLogin and processSignUp and saved with the state. On restore, a true value
     * re-subscribes for the login result and is then cleared.
     */
    private var isLoginPressed: Boolean = false
    /**
     * Records which button opened the disclaimer page: true for the login button, false for
     * no-account. acceptButton reads it to run the matching action.
     */
    private var isLoginRequested: Boolean = false

    /**
     * The note shown in the create-first-note strokes view. It is set by the note-available
     * callback or by restoreState, and saveState stores its identifier.
     */
    internal var note: Note? = null
    /**
     * Becomes true once the callback has shown the note. After that, handleTransferingNote no
     * longer binds the callback.
     */
    internal var noteDisplayed = false
    /**
     * True while a what's-new dialog is showing. It makes processLogin use
     * onWhatsNewRemoteOperationCompleted, so a successful login also dismisses the dialog.
     */
    internal var whatsNewIndProgress = false
    internal var listener: LibraryControllerFragmentListener
    internal var context: Context
    internal var databaseManager: DatabaseManager

    private var whatNewDialogAdapter: LibraryDialogAdapter
    private val noteAvailableCallback: DatabaseManager.NoteAvailableCallback
    private val whatNewOnClickListener: View.OnClickListener
    private val whatNewPromoOnClickListener: View.OnClickListener
    private val dataMigrationClickListener: View.OnClickListener

    companion object {
        private const val TAG = "LibraryDialogController"
        private const val DEBUG = true
        private const val STATE_KEY_LIBRARY_DIALOG = "dialogType"
        private const val STATE_KEY_PAGER_POSITION = "pagerPosition"
        private const val STATE_KEY_VIEW_PAGER_STATE = "pagerState"
        private const val STATE_KEY_CREATE_FIRST_NOTE_ID = "createFirstNoteId"
        private const val STATE_KEY_LOGIN_BUTTON = "loginButton"
    }

    init {
        this.dialogView = dialogView
        this.listener = listener
        this.context = dialogView.context

        this.databaseManager = DatabaseManager.getInstance(context)
        this.whatNewDialogAdapter = LibraryDialogAdapter()

        // The lambda receives the CompositeDisposable that registerEventListeners adds the
        // FileTransferStatusEvent subscription to.
        RxBusSubscriber({ this.registerEventListeners(it) }, lifecycle)

        noteAvailableCallback = object : DatabaseManager.NoteAvailableCallback {
            override fun onNoteAvailable(note: Note) {
                //after the first batch of pages became available, the strokes view should be present
                val strokesView = this@LibraryDialogFragmentController.dialogView.findViewById<PathRenderingView>(R.id.create_first_note_strokes_view)
                // If the strokes view is not present yet, nothing happens and the callback stays
                // bound. A later notification can then try again.
                if (strokesView != null) {
                    this@LibraryDialogFragmentController.note = note
                    // setCreateFirstNote reads the note field, so the field must be assigned
                    // before this call.
                    this@LibraryDialogFragmentController.setCreateFirstNote(strokesView)

                    strokesView.setup(note)

                    //post the showing of the second page on the main handler
                    Handler(context.mainLooper).post {
                        this@LibraryDialogFragmentController.dialogView.showNextPage(true)
                    }
                    noteDisplayed = true

                    // Unbinding here, together with noteDisplayed, limits the display to the first
                    // note that finds the strokes view.
                    databaseManager.unbindNoteAvailableCallback()
                }
            }
        }

        // Handles the what's-new pages. Both sign-in buttons request authentication with the flag
        // true and the what's-new completion listener. The negative button clears
        // whatsNewIndProgress and then dismisses.
        this.whatNewOnClickListener = View.OnClickListener {
            when {
                it.id == R.id.button_whats_new -> this.dialogView.showNextPage(true)
                it.id == R.id.btn_whats_new_user -> {
                    this.listener.onInkSpaceAuthenticationRequest(true, onWhatsNewRemoteOperationCompleted)
                }
                it.id == R.id.btn_pos_whats_new_no_user -> {
                    this.listener.onInkSpaceAuthenticationRequest(true, onWhatsNewRemoteOperationCompleted)
                }
                it.id == R.id.btn_neg_whats_new_no_user -> {
                    whatsNewIndProgress = false
                    this.listener.onDialogDismissed()

                    onDismiss()
                }
            }
        }

        // On the promo pages, both known buttons only report the dismissal.
        this.whatNewPromoOnClickListener = View.OnClickListener {
            when {
                it.id == R.id.btn_whats_new_promo -> this.listener.onDialogDismissed()
                it.id == R.id.btn_whats_new_semantic_int -> this.listener.onDialogDismissed()
            }
        }

        // All three migration buttons go through onDismiss, which clears type before telling the
        // listener.
        this.dataMigrationClickListener = View.OnClickListener {
            when {
                it.id == R.id.btn_data_migration_in_progress ||
                        it.id == R.id.btn_data_migration_completed ||
                        it.id == R.id.btn_data_migration_requested -> {
                    onDismiss()
                }
            }
        }

        this.dialogView.setOnDismissListener(this)
        this.whatNewDialogAdapter.delegateClickHandling(whatNewOnClickListener)
    }

    /**
     * Each FileTransferStatusEvent is passed to handleTransferingNote for as long as the
     * disposable lives.
     */
    private fun registerEventListeners(disposable: CompositeDisposable) {
        SmartpadBus.registerEvent(FileTransferStatusEvent::class.java, Consumer { incomingEvent -> handleTransferingNote(incomingEvent) }, disposable)
    }

    /**
     * Builds the create-first-note pager. The INTUOS_PRO device type gets its own adapter class;
     * other device types get CreateFirstNoteDialogAdapter. Both adapters send clicks to onClick.
     * Setting offscreenPageLimit to the page count keeps every page created, so findViewById can
     * reach the strokes view even when that page is not showing. The other dialog setups below
     * rely on the same rule.
     */
    private fun setAdapter() {
        val preferences = Preferences.getDevicePreferences(context)
        val adapter: PagerAdapter = if (preferences.deviceType == InkDeviceType.INTUOS_PRO) {
            ViperFirstNoteDialogAdapter().apply {
                delegateClickHandling(this@LibraryDialogFragmentController)
            }
        } else {
            CreateFirstNoteDialogAdapter().apply {
                delegateClickHandling(this@LibraryDialogFragmentController)
            }
        }
        dialogView.setPagerAdapter(adapter)
        dialogView.offscreenPageLimit = adapter.count
    }

    /**
     * Before showing the page, this marks what's-new as already displayed and flags local
     * migration as needed. The close button is hidden, so the page's own button is the only way
     * out.
     */
    private fun processDataMigrationRequested() {
        // Remove whats-new dialog if it was scheduled to be shown
        Preferences.getAppPreferences(context).setWhatsNewDisplayed()

        // Mark the local migration as needed
        Preferences.getAppPreferences(context).setLocalMigrationNeeded(true)

        val adapter = LibraryDialogAdapter(R.layout.data_migration_requested)
        dialogView.hideCloseButton()
        adapter.delegateClickHandling(dataMigrationClickListener)
        dialogView.setPagerAdapter(adapter)
        dialogView.offscreenPageLimit = adapter.count
    }

    /**
     * Shows a single page. Its button dismisses through dataMigrationClickListener, and the close
     * button is hidden.
     */
    private fun processDataMigrationCompleted() {
        val adapter = LibraryDialogAdapter(R.layout.data_migration_completed)
        dialogView.hideCloseButton()
        adapter.delegateClickHandling(dataMigrationClickListener)
        dialogView.setPagerAdapter(adapter)
        dialogView.offscreenPageLimit = adapter.count
    }

    /**
     * Same flow as the completed page, with the in-progress layout.
     */
    private fun processDataMigrationInProgress() {
        val adapter = LibraryDialogAdapter(R.layout.data_migration_in_progress)
        dialogView.hideCloseButton()
        adapter.delegateClickHandling(dataMigrationClickListener)
        dialogView.setPagerAdapter(adapter)
        dialogView.offscreenPageLimit = adapter.count
    }

    /**
     * Shows two pages: the whats_new layout, then either the user or the no-user page. The close
     * button is hidden, so the dialog ends through the page buttons or a completed authentication.
     */
    private fun processWhatsNew() {
        whatsNewIndProgress = true

        dialogView.hideCloseButton()
        val adapter = LibraryDialogAdapter()

        adapter.delegateClickHandling(whatNewOnClickListener)
        adapter.addPageId(R.layout.whats_new)

        dialogView.setPagerAdapter(adapter)

        val accountPreferences = Preferences.getInkspaceAccountPreferences(context)
        val prevToken = accountPreferences.getOldAccessToken()
        val newToken = accountPreferences.getAccessToken()

        val lastUserId = MigrationHelper.getLastLoggedInUserId(context)
        val lastLoggedUserExists = lastUserId != null

        // If Ink space credentials or a last logged in user are found, show screen with inkspace user button
        if (prevToken.isNullOrEmpty() && newToken == null && !lastLoggedUserExists) {
            adapter.addPageId(R.layout.whats_new_no_user)
        } else {
            adapter.addPageId(R.layout.whats_new_user)
        }

        // Runs after both addPageId calls, so the limit here is 2.
        dialogView.offscreenPageLimit = adapter.count
    }

    /**
     * Shows a single promo page with swiping enabled. Its buttons only dismiss.
     */
    private fun processWhatsNewPromo() {
        whatsNewIndProgress = true
        dialogView.hideCloseButton()

        val adapter = LibraryDialogAdapter()
        adapter.delegateClickHandling(whatNewPromoOnClickListener)

        // The Bravetec variant uses its own promo layout.
        if (!Utils.isBravetecVariant()) {
            adapter.addPageId(R.layout.whats_new_promo_one)
        } else {
            adapter.addPageId(R.layout.whats_new_promo_one_mb)
        }

        dialogView.setPagerAdapter(adapter)
        dialogView.setPageSwipeEnabled(true)
        dialogView.offscreenPageLimit = adapter.count
    }

    /**
     * Any click delivered by this adapter dismisses the dialog.
     */
    private fun processSemanticInkWhatsNew() {
        whatsNewIndProgress = true
        dialogView.hideCloseButton()

        val adapter = LibraryDialogAdapter()

        adapter.delegateClickHandling(View.OnClickListener { listener.onDialogDismissed() })
        adapter.addPageId(R.layout.whats_new_semantic_ink)

        dialogView.setPagerAdapter(adapter)

        dialogView.offscreenPageLimit = adapter.count
    }

    /**
     * Wraps all strokes of the note field in one Layer stamped with the current time. It then
     * posts setLayers and redrawPaths to the main thread. A null strokesView is ignored.
     */
    internal fun setCreateFirstNote(strokesView: PathRenderingView?) {
        if (strokesView == null) {
            return
        }

        val layerManipulator = LayerManipulator(context, note, null, null)
        strokesView.setLayerManipulator(layerManipulator)

        val mainHandler = Handler(context.mainLooper)
        //create a layer with the one note on it
        val note = note
        val strokes = StrokeUtils.getStrokes(note)
        val layer = Layer(note, strokes, System.currentTimeMillis())
        val layers = ArrayList<Layer>().apply {
            add(layer)
        }
        mainHandler.post {
            layerManipulator.setLayers(layers)
            strokesView.redrawPaths()
        }
    }

    /**
     * This property is initialized after the init block. The click lambdas there only read it when
     * a button is pressed, which is after construction. On success, the flag is cleared and the
     * dialog dismissed on the main thread. On failure, the buttons are re-enabled for another try.
     */
    private val onWhatsNewRemoteOperationCompleted = object : AppRemoteOperationListener {
        override fun onOperationCompleted(success: Boolean) {
            if (success) {
                Handler(context.mainLooper).post {
                    whatsNewIndProgress = false
                    listener.onDialogDismissed()
                    onDismiss()
                }
            } else {
                setButtonsEnabled(true)
            }
        }
    }

    /**
     * Used after restore. It calls onLoggedIn whatever the success value is.
     */
    private fun registerForLogin() {
        listener.subscribeForLogin(object : AppRemoteOperationListener {
            override fun onOperationCompleted(success: Boolean) {
                listener.onLoggedIn()
            }
        })
    }

    /**
     * Outside what's-new, success calls onLoggedIn and failure re-enables the buttons. Inside
     * what's-new, success also dismisses the dialog.
     */
    private fun processLogin() {
        if (!whatsNewIndProgress) {
            listener.onInkSpaceAuthenticationRequest(true, object : AppRemoteOperationListener {
                override fun onOperationCompleted(success: Boolean) {
                    if (success) {
                        listener.onLoggedIn()
                    } else {
                        setButtonsEnabled(true)
                    }
                }
            })
        } else {
            listener.onInkSpaceAuthenticationRequest(true, onWhatsNewRemoteOperationCompleted)
        }

        isLoginPressed = true
    }

    /**
     * Passes false to onInkSpaceAuthenticationRequest and always uses the what's-new completion
     * listener.
     */
    private fun processSignUp() {
        listener.onInkSpaceAuthenticationRequest(false, onWhatsNewRemoteOperationCompleted)

        isLoginPressed = true
    }

    /**
     * Two tip pages that can be swiped, with the page indicator shown.
     */
    private fun processLedTips() {
        val ledTipsAdapter = LibraryDialogAdapter(R.layout.led_tips_step_1,
                R.layout.led_tips_step_2)
        dialogView.setPagerAdapter(ledTipsAdapter)
        dialogView.setPageSwipeEnabled(true)
        dialogView.setPagerIndicatorVisible(true)
        dialogView.offscreenPageLimit = ledTipsAdapter.count
    }

    /**
     * The page's button reaches onClick, which calls onAccessoriesRequest.
     */
    private fun processAccessoriesPromo() {
        val accessoriesPromoAdapter = LibraryDialogAdapter(R.layout.accessories_promo)
        accessoriesPromoAdapter.delegateClickHandling(this)
        dialogView.setPagerAdapter(accessoriesPromoAdapter)
        dialogView.offscreenPageLimit = accessoriesPromoAdapter.count
    }

    /**
     * Same setup with the bamboo_paper_promo layout, which is handled by onBambooPaperRequest.
     */
    private fun processBambooPaperPromo() {
        val accessoriesPromoAdapter = LibraryDialogAdapter(R.layout.bamboo_paper_promo)
        accessoriesPromoAdapter.delegateClickHandling(this)
        dialogView.setPagerAdapter(accessoriesPromoAdapter)
        dialogView.offscreenPageLimit = accessoriesPromoAdapter.count
    }

    /**
     * The page's buttons reach onClick. Dismissing from here also turns the manual-sync dialog
     * preference off.
     */
    private fun processManualSync() {
        val manualSyncAdapter = LibraryDialogAdapter(R.layout.manual_sync_dialog_layout)
        manualSyncAdapter.delegateClickHandling(this)
        dialogView.setPagerAdapter(manualSyncAdapter)
        dialogView.offscreenPageLimit = manualSyncAdapter.count
    }

    /**
     * Gives one page normally, or two pages for the isBravetecVariant build. In that build, the
     * login buttons advance to the disclaimer page.
     */
    private fun processInkSpaceLogin() {
        // The Bravetec variant adds the disclaimer as a second page, which the login buttons page
        // to.
        val layouts = if (!Utils.isBravetecVariant()) intArrayOf(R.layout.inkspace_login) else
            intArrayOf(R.layout.inkspace_login, R.layout.library_inkspace_declimer)

        val accessoriesPromoAdapter = LibraryDialogAdapter(*layouts)
        accessoriesPromoAdapter.delegateClickHandling(this)
        dialogView.setPagerAdapter(accessoriesPromoAdapter)
        dialogView.offscreenPageLimit = accessoriesPromoAdapter.count
    }

    /**
     * A null type, or a type with no branch, sets no adapter. The position is still applied and
     * the type is still stored. It always returns true. For example, restoring WHATS_NEW with
     * position 1 rebuilds both pages and then moves to the second page.
     */
    fun initializeDialog(type: DialogType?, viewPagerPosition: Int): Boolean {
        if (DEBUG) Log.d(TAG, "initializeDialog: $type")

        type?.let {
            when (it) {
                DialogType.CREATE_FIRST_NOTE -> setAdapter()
                DialogType.LED_TIPS -> processLedTips()
                DialogType.ACCESSORIES_PROMO -> processAccessoriesPromo()
                DialogType.BAMBOO_PAPER_PROMO -> processBambooPaperPromo()
                DialogType.WHATS_NEW -> processWhatsNew()
                DialogType.MANUAL_SYNC -> processManualSync()
                DialogType.DATA_MIGRATION_REQUESTED -> processDataMigrationRequested()
                DialogType.DATA_MIGRATION_IN_PROGRESS -> processDataMigrationInProgress()
                DialogType.DATA_MIGRATION_COMPLETED -> processDataMigrationCompleted()
                DialogType.INK_SPACE_LOGIN -> processInkSpaceLogin()
                DialogType.WHATS_NEW_PROMO -> processWhatsNewPromo()
                DialogType.WHATS_NEW_SEMANTIC -> processSemanticInkWhatsNew()
                else -> {
                }
            }
        }

        // This runs after the adapter is set, so the position refers to the new adapter's pages.
        dialogView.viewPager.setItemPositionWithAnimation(viewPagerPosition)
        this.type = type
        return true
    }

    /**
     * Saves the type, the pager's own state, the login flag and the current page. The note
     * identifier is saved only when a note is loaded.
     */
    override fun saveState(state: Bundle) {
        state.putSerializable(STATE_KEY_LIBRARY_DIALOG, type)
        state.putParcelable(STATE_KEY_VIEW_PAGER_STATE, dialogView.viewPager.onSaveInstanceState())

        state.putBoolean(STATE_KEY_LOGIN_BUTTON, isLoginPressed)

        val pagerPosition = dialogView.viewPager.currentItem
        state.putInt(STATE_KEY_PAGER_POSITION, pagerPosition)

        note?.let {
            state.putString(STATE_KEY_CREATE_FIRST_NOTE_ID, it.identifier)
        }
    }

    /**
     * A null bundle changes nothing. initializeDialog runs first so that the adapter exists before
     * the pager state is restored onto it.
     */
    override fun restoreState(state: Bundle?) {
        if (state != null) {
            val dialogType: DialogType? = state.getSerializable(STATE_KEY_LIBRARY_DIALOG)
                    as DialogType?
            val pagerState: Parcelable? = state.getParcelable(STATE_KEY_VIEW_PAGER_STATE)
            val pagerPosition = state.getInt(STATE_KEY_PAGER_POSITION)
            initializeDialog(dialogType, pagerPosition)

            dialogView.viewPager.onRestoreInstanceState(pagerState)

            //restore the "loaded" note in memory for the page which displays the strokeview
            val firstNoteIdentifier: String? = state.getString(STATE_KEY_CREATE_FIRST_NOTE_ID)
            firstNoteIdentifier?.let {
                // findNoteById gives the note to check. loadFullNote then replaces it with a
                // version that includes its strokes for drawing.
                note = databaseManager.findNoteById(it)
                val note = note
                if (note == null) {
                    // This return leaves only the note restoration, so the login state below is
                    // still restored when the note is missing.
                    return@let
                }
                //and load the full note with its strokes...
                this.note = databaseManager.loadFullNote(note)

                // The pre-draw listener waits until the pages are laid out, so the strokes view
                // exists. It removes itself so it runs once. Returning false cancels that one draw
                // pass.
                dialogView.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        dialogView.viewTreeObserver.removeOnPreDrawListener(this)

                        //strokes view must exist, restore drawing
                        val strokesView = dialogView.findViewById<PathRenderingView>(R.id.create_first_note_strokes_view)!!
                        setCreateFirstNote(strokesView)
                        strokesView.setup(this@LibraryDialogFragmentController.note)

                        return false
                    }
                })
            }

            // If a login was pending when state was saved, this subscribes for its result and
            // clears the flag, so the next save stores false.
            isLoginPressed = state.getSerializable(STATE_KEY_LOGIN_BUTTON) as Boolean
            if (isLoginPressed) {
                registerForLogin()
                isLoginPressed = false
            }
        }
    }

    /**
     * Handles clicks from every adapter that was given this controller. Ids not listed here are
     * ignored.
     */
    override fun onClick(v: View) {
        when {
            v.id == R.id.button_introduction_dialog_action_next -> {
                dialogView.showNextPage(true)
            }
            v.id == R.id.button_introduction_dialog_action_finish -> {
                listener.onDialogDismissed()
            }
            v.id == R.id.button_accessories_promo -> {
                listener.onAccessoriesRequest()
            }
            v.id == R.id.button_bamboo_paper_promo -> {
                listener.onBambooPaperRequest()
            }
            v.id == R.id.btn_manual_sync_dismiss -> {
                val appPreferences = Preferences.getAppPreferences(context)
                appPreferences.setManualSyncDialogShow(false)

                listener.onDialogDismissed()
            }
            v.id == R.id.btn_manual_sync_ok -> {
                listener.onDialogDismissed()
            }
            // In the default build this starts sign-up right away. Otherwise the buttons are
            // disabled and the disclaimer page is shown.
            v.id == R.id.library_dialog_page_label_no_account -> {
                if (!Utils.isBravetecVariant()) {
                    this.processSignUp()
                } else {
                    // For the Bravetec variant, the disclaimer page comes first. isLoginRequested
                    // records which button led there, so acceptButton can run the matching action.
                    isLoginRequested = false
                    setButtonsEnabled(false)
                    dialogView.showNextPage(true)
                }
            }
            v.id == R.id.btn_inkspace_login -> {
                if (!Utils.isBravetecVariant()) {
                    this.processLogin()
                } else {
                    isLoginRequested = true
                    setButtonsEnabled(false)
                    dialogView.showNextPage(true)
                }
            }
            // Returns to the login page, then runs the action recorded in isLoginRequested.
            v.id == R.id.acceptButton -> {
                dialogView.showPreviousPage(true)

                if (isLoginRequested) {
                    this.processLogin()
                } else {
                    this.processSignUp()
                }
            }
        }
    }

    internal fun setButtonsEnabled(enabled: Boolean) {
        // Only the Bravetec ink space login dialog has buttons to toggle; for every other type
        // this does nothing. currentPage may be null, in which case nothing changes.
        if (Utils.isBravetecVariant() && type == DialogType.INK_SPACE_LOGIN) {
            val adapter = dialogView.pagerAdapter
            val currentPageHolder = adapter.currentPage
            currentPageHolder?.setButtonsEnabled(enabled)
        }
    }

    /**
     * Re-enables the login buttons that were disabled when the disclaimer page opened.
     */
    fun onResume() {
        setButtonsEnabled(true)
    }

    /**
     * Clearing type makes a later saveState store null and makes setButtonsEnabled a no-op.
     */
    override fun onDismiss() {
        this.type = null
        listener.onDialogDismissed()
    }

    /**
     * Example: an IN_PROGRESS event with currentPage 3 and pageCount 3, before any note is shown,
     * binds the callback. The same event with currentPage 2, or any event after noteDisplayed is
     * true, does nothing.
     */
    private fun handleTransferingNote(event: FileTransferStatusEvent) {
        //once the last page is being transferred, wait for the note to become available
        val status = event.status
        val currentPage = event.currentPage
        val pageCount = event.pageCount

        if (status == FileTransferStatus.IN_PROGRESS && currentPage == pageCount && !noteDisplayed) {
            databaseManager.bindNoteAvailableCallback(noteAvailableCallback)
        }
    }

    /**
     * Registers this controller as the dismiss listener again. If a note is loaded, it redraws the
     * note after the next layout. The !! expects the strokes view to be present whenever note is
     * non-null.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        dialogView.setOnDismissListener(this)

        if (note != null) {
            dialogView.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    dialogView.viewTreeObserver.removeOnPreDrawListener(this)

                    //strokes view must exist, restore drawing
                    val strokesView = dialogView.findViewById<PathRenderingView>(R.id.create_first_note_strokes_view)!!
                    this@LibraryDialogFragmentController.setCreateFirstNote(strokesView)
                    strokesView.setup(this@LibraryDialogFragmentController.note)

                    return false
                }
            })
        }
    }
}
