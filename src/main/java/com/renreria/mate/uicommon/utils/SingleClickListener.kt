/*
 * Click listener that runs its callback only when at least 500 ms have passed since the last
 * accepted click.
 */
package com.renreria.mate.uicommon.utils

import android.view.View

open class SingleClickListener(val onClickCallback: (View) -> Unit) : View.OnClickListener {

    companion object {
        private const val CLICK_THRESHOLD = 500
        /**
         * This lives in the companion, so every instance shares it and one click blocks the
         * others; because it starts at class load, clicks within 500 ms of loading are also
         * ignored.
         */
        var lastClickTime: Long = System.currentTimeMillis()
    }

    // Clicks within CLICK_THRESHOLD ms of the last accepted click are ignored.
    protected fun isDoubleClick() =
            if (System.currentTimeMillis() - lastClickTime < CLICK_THRESHOLD) {
                true
            } else {
                lastClickTime = System.currentTimeMillis()
                false
            }

    override fun onClick(view: View) {
        if (!isDoubleClick()) {
            onClickCallback(view)
        }
    }
}
