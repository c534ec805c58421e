/*
 * Shows a Material bottom sheet dialog that, when fullscreenMode is on, hides the status bar by
 * adding the fullscreen system UI flag to its decor view. It also reports show and dismiss to an
 * optional listener. In fullscreen mode the window is made unfocusable before super.show() and
 * focusable again only after the fullscreen flag is set.
 */
package com.renreria.uicomponents.bottomSheet

import android.content.Context
import android.view.View
import android.view.WindowManager
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * In [fullscreenMode] decor view of this sheet will be set to fullscreen and notification bar will be hidden.
 */
class ImmersiveBottomSheetDialog @JvmOverloads constructor(
        ctx: Context,
        theme: Int = 0,
        private val fullscreenMode: Boolean = true
) : BottomSheetDialog(ctx, theme) {

    /**
     * Told after each show() and dismiss() call; while null, nobody is notified.
     */
    var visibilityChangedListener: BottomSheetVisibilityChangedListener? = null

    override fun show() {
        if (fullscreenMode) window?.addFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        super.show()

        if (fullscreenMode) {
            makeWindowFullscreen()
        }
        visibilityChangedListener?.onBottomSheetShown()
    }

    override fun dismiss() {
        super.dismiss()
        visibilityChangedListener?.onBottomSheetDismissed()
    }

    private fun makeWindowFullscreen() {
        window?.apply {
            decorView.systemUiVisibility = (decorView.systemUiVisibility or
                    View.SYSTEM_UI_FLAG_FULLSCREEN)
            clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        }
    }

}
