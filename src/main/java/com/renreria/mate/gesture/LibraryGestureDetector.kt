/*
 * Turns pinch gestures on the library list into a switch between small and big thumbnail layouts.
 * onScale flips the adapter's isSmallLayout flag and reports the new ThumbSize through
 * updateHelper. The begin and end callbacks track whether a pinch is running, so onScroll can skip
 * scrolling during it.
 */
package com.renreria.mate.gesture

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import com.renreria.mate.adapter.LibraryRecyclerViewAdapter
import com.renreria.mate.uicommon.utils.ThumbSize

class LibraryGestureDetector(private val adapter: LibraryRecyclerViewAdapter, private val updateHelper: (size: ThumbSize) -> Unit) :
    GestureDetector.SimpleOnGestureListener(), ScaleGestureDetector.OnScaleGestureListener {

    private var scaleInProgress = false

    companion object {
        private const val TAG = "LibraryGestureDetector"
        private const val DEBUG = false

        private const val SCALE_FACTOR_BOTTOM_THRESHOLD = 0.7f
        private const val SCALE_FACTOR_UPPER_THRESHOLD = 1.4f
    }

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        val scaleFactor: Float = 100f
        // Truncates the factor to two decimals: 0.6789 becomes 67.89, then 67, then 0.67, which is
        // below 0.7 and shrinks a big layout. Since && binds tighter than ||, each threshold
        // applies to only one layout state.
        var factor = ((detector.scaleFactor * scaleFactor).toInt()) / scaleFactor
        if(factor < SCALE_FACTOR_BOTTOM_THRESHOLD && !adapter.isSmallLayout || factor > SCALE_FACTOR_UPPER_THRESHOLD && adapter.isSmallLayout) {
            adapter.isSmallLayout = !adapter.isSmallLayout
            updateHelper(if (adapter.isSmallLayout) ThumbSize.SMALL else ThumbSize.BIG)
            return true
        }
        // Returning false makes ScaleGestureDetector keep accumulating scale from its last handled
        // event until a threshold is crossed.
        return false
    }

    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        scaleInProgress = true
        return true
    }

    override fun onScaleEnd(detector: ScaleGestureDetector) {
        scaleInProgress = false
    }

    override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        if(!scaleInProgress) {
            super.onScroll(e1, e2, distanceX, distanceY)
        }
        // Always reports the scroll as consumed, even while a pinch suppresses it.
        return true
    }
}
