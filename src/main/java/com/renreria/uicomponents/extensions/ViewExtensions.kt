package com.renreria.uicomponents.extensions

import android.view.View

private const val FADE_DURATION = 200L

/**
 * Shows the view with a fade in, or fades it out before giving it the hidden visibility.
 */
fun View.changeVisibilityWithFade(visibility: Int) {
    animate().cancel()
    if (visibility == View.VISIBLE) {
        if (this.visibility != View.VISIBLE) alpha = 0f
        this.visibility = View.VISIBLE
        animate().alpha(1f).setDuration(FADE_DURATION).setListener(null)
    } else if (this.visibility == View.VISIBLE) {
        animate().alpha(0f).setDuration(FADE_DURATION).withEndAction { this.visibility = visibility }
    } else {
        this.visibility = visibility
    }
}
