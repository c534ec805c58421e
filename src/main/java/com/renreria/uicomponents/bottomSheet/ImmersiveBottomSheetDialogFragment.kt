/*
 * Base class for bottom sheet fragments whose dialog window starts unfocusable and is made
 * focusable again in onResume, after the fullscreen system UI flag is added when fullscreenMode is
 * true. A context that implements BottomSheetVisibilityChangedListener is notified in onCreate,
 * before the dialog exists, and again when the sheet is dismissed.
 */
package com.renreria.uicomponents.bottomSheet

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * In [fullscreenMode] decor view of this sheet will be set to fullscreen and notification bar will be hidden.
 */
abstract class ImmersiveBottomSheetDialogFragment : BottomSheetDialogFragment() {
    /**
     * Read in onResume, so subclasses must set it before then, as ColorToolsBottomSheetFragment
     * does in onCreate.
     */
    protected var fullscreenMode = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context = context as? BottomSheetVisibilityChangedListener
        context?.onBottomSheetShown()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        dialog.window?.apply {
            // Stays unfocusable until the flag is cleared in onResume.
            addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        }

        return dialog
    }

    override fun onResume() {
        super.onResume()
        // Both branches clear FLAG_NOT_FOCUSABLE, but the fullscreen branch sets the status bar
        // flag first.
        if (fullscreenMode) makeWindowFullscreen()
        else requireDialog().window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    }

    private fun makeWindowFullscreen() {
        requireDialog().window?.apply {
            decorView.systemUiVisibility = (decorView.systemUiVisibility or
                    View.SYSTEM_UI_FLAG_FULLSCREEN)
            clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        (context as? BottomSheetVisibilityChangedListener)?.onBottomSheetDismissed()
    }
}
