/*
 * A self-contained bottom sheet that attaches its own BottomSheetBehavior when added to a window
 * and starts hidden. Its hide, peek, collapse and expand methods set the behavior's state.
 * Behavior callbacks are forwarded to the optional slide and dismiss listeners. Before attachment
 * the behavior is null, so the state methods do nothing until the view is in a window.
 */
package com.renreria.mate.view.bottomsheet

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.renreria.mate.R

class BottomSheetView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attributeSet, defStyleAttr) {

    private var behaviour: BottomSheetBehavior<BottomSheetView>? = null
    private var dismissListener: OnDismissListener? = null
    private var slideListener: OnSlideListener? = null

    /**
     * Being clickable and focusable lets the sheet consume touches, so taps on it do not fall
     * through to views underneath.
     */
    init {
        isClickable = true
        isFocusable = true
        isFocusableInTouchMode = true
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // BottomSheetBehavior.from requires this view's layout params to carry a
        // BottomSheetBehavior, as inside a CoordinatorLayout, and throws otherwise.
        behaviour = BottomSheetBehavior.from(this)
        behaviour!!.peekHeight = resources.getDimensionPixelSize(R.dimen.bottom_sheet_peek_height)
        behaviour!!.isHideable = true
        behaviour!!.state = BottomSheetBehavior.STATE_HIDDEN
        behaviour!!.setBottomSheetCallback(callback)
    }

    fun hide() {
        if (behaviour != null) {
            behaviour!!.state = BottomSheetBehavior.STATE_HIDDEN
        }
    }

    /**
     * Moves to the collapsed peek height only from the hidden state, so a sheet already collapsed
     * or expanded is left where it is.
     */
    fun peek() {
        if (behaviour != null && behaviour!!.state == BottomSheetBehavior.STATE_HIDDEN) {
            behaviour!!.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    fun collapse() {
        if (behaviour != null) {
            behaviour!!.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    fun expand() {
        if (behaviour != null) {
            behaviour!!.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    fun setOnDismissListener(dismissListener: OnDismissListener) {
        this.dismissListener = dismissListener
    }

    fun setOnSlideListener(onSlideListener: OnSlideListener) {
        this.slideListener = onSlideListener
    }

    private val callback = object : BottomSheetBehavior.BottomSheetCallback() {

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            slideListener?.onSlide(this@BottomSheetView, slideOffset)
        }

        // Dismissal is reported for every transition into the hidden state, whether it comes from
        // a user swipe or from hide().
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismissListener?.onDismiss(this@BottomSheetView)
            }
        }
    }

    interface OnSlideListener {

        fun onSlide(bottomSheet: BottomSheetView, slideOffset: Float)

    }

    interface OnDismissListener {

        fun onDismiss(bottomSheetView: BottomSheetView)
    }
}
