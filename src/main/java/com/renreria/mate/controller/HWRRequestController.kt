package com.renreria.mate.controller

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.view.View

import com.renreria.mate.R
import com.renreria.mate.language.HWRLanguage
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.view.CustomDialog

/**
 * Abstract implementation of handwriting recognition async requests controller.
 */
abstract class HWRRequestController {

    // region Fields

    private var retryCount = 0
    private var showDialogOnError = false
    /**
     * All controllers share one thread. Retries run there, off the main thread, until
     * dispose() removes this controller's pending retries.
     */
    private val handler = Handler(handlerThread.looper)
    // endregion

    // region Abstracts
    protected abstract val context: Context
    protected abstract val request: Runnable
    protected abstract fun onRepeatableError()
    // endregion

    // region Protected methods
    /**
     * Defines whether a alert dialog is showed after 3 failed retries or not.
     * If no alert is required, onRepeatableError() is called instead.
     */
    protected fun setShowDialogOnError(showDialogOnError: Boolean) {
        this.showDialogOnError = showDialogOnError
    }

    /**
     * Resets all controller state after request is handled successfully.
     */
    protected fun setRequestHandled() {
        retryCount = 0
    }

    /**
     * Requests language for a given key. Calls HWRLanguage.getLanguageForKey(String);
     * without a key the stored cloud HWR language is used.
     */
    protected fun getExportLanguage(key: String?): HWRLanguage {
        return key?.let {
            HWRLanguage.getLanguageForKey(it)
        }?: run {
            HWRLanguage.getLanguageForKey(Preferences.getInkspaceAccountPreferences(context).cloudHWRLanguage)
        }
    }

    /**
     * Delegates to handler cleanup.
     */
    protected fun dispose() {
        // Drops any retry of this controller still queued.
        handler.removeCallbacksAndMessages(null)
    }
    // endregion

    protected fun onServerError() {
        // The post-increment compares the old value. Errors 1–3 each schedule a retry 1 s later,
        // and the 4th error gives up.
        if (retryCount++ < MAX_RETRY_COUNT) {
            handler.postDelayed(request, RETRY_TIMEOUT) // call again after 1s
        } else {
            // Resets the counter so the next failure series gets three retries again.
            retryCount = 0
            if (showDialogOnError) {
                // Closing the dialog also calls onRepeatableError, so both paths end there.
                CustomDialog.showAlertDialog(context, R.string.hwr_error_dialog_title,
                        R.string.hwr_error_dialog_message, R.string.custom_dialog_button_ok,
                        onErrorAlertCloseListener)
            } else {
                onRepeatableError()
            }
        }
    }

    /**
     * Alert dialog close listener.
     */
    private val onErrorAlertCloseListener = View.OnClickListener { onRepeatableError() }

    companion object {
        private const val MAX_RETRY_COUNT = 3
        private const val RETRY_TIMEOUT = 1000L
        private val handlerThread by lazy {
            HandlerThread("HWRRequestHandler").apply { start() }
        }
    }
}
