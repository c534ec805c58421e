/*
 * Works out how many thumbnail columns fit on the screen and how wide each one is, for small or
 * big thumbnails in portrait or landscape. At construction it reads item sizes, margins and
 * paddings from resources and computes all four span counts once. Callers set orientation, then
 * call setItemGridStrategy, and only then read spanCount, childSize and padding. Those three
 * properties all switch on the chosen strategy.
 */
package com.renreria.mate.uicommon.utils

import android.content.Context
import android.content.res.Configuration
import androidx.annotation.IntDef
import com.renreria.mate.uicommon.R
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

class GridLayoutHelper(context: Context, screenWidth: Int, screenHeight: Int) {

    companion object {
        const val PORTRAIT_SMALL = 0
        const val PORTRAIT_BIG = 1
        const val LANDSCAPE_SMALL = 2
        const val LANDSCAPE_BIG = 3
        private const val MAX_SPAN_LAND = 11
        private const val MAX_SPAN_PORT = 7
    }

    @IntDef(PORTRAIT_SMALL, PORTRAIT_BIG, LANDSCAPE_SMALL, LANDSCAPE_BIG)
    @Retention(AnnotationRetention.SOURCE)
    annotation class GridStrategy

    private val itemSmallSize = context.resources.getDimensionPixelSize(R.dimen.library_item_small_size)
    private val itemBigSize = context.resources.getDimensionPixelSize(R.dimen.library_item_big_size)
    /**
     * Sorting the two sides makes the results the same whichever way the device was held at
     * construction: the shorter side is the portrait width and the longer side is the landscape
     * width.
     */
    private val width = Math.min(screenWidth, screenHeight)
    private val height = Math.max(screenWidth, screenHeight)
    private val sideMargin = context.resources.getDimensionPixelOffset(R.dimen.library_grid_side_margin)
    private val paddingSmall = context.resources.getDimensionPixelSize(R.dimen.library_small_item_margin)
    private val paddingBig = context.resources.getDimensionPixelSize(R.dimen.library_big_item_margin)
    /**
     * Small-item spans are capped at 11 in landscape and 7 in portrait, while big-item spans have
     * no cap.
     */
    private val spanSmallLand = Math.min(calculateSpanCount(height, itemSmallSize, sideMargin, paddingSmall), MAX_SPAN_LAND)
    private val spanSmallPort = Math.min(calculateSpanCount(width, itemSmallSize, sideMargin, paddingSmall), MAX_SPAN_PORT)
    private val spanBigLand = calculateSpanCount(height, itemBigSize, sideMargin, paddingBig)
    private val spanBigPort = calculateSpanCount(width, itemBigSize, sideMargin, paddingBig)

    /**
     * This must hold a Configuration orientation before setItemGridStrategy is called; any value
     * other than portrait or landscape leaves the strategy unchanged.
     */
    var orientation: Int = 0
    @GridStrategy
    private var gridNotesStrategy: Int = 0

    val childSize: Int
        get() = when (gridNotesStrategy) {
            PORTRAIT_SMALL -> getChildSize(spanSmallPort, width, sideMargin, paddingSmall)
            PORTRAIT_BIG -> getChildSize(spanBigPort, width, sideMargin, paddingBig)
            LANDSCAPE_SMALL -> getChildSize(spanSmallLand, height, sideMargin, paddingSmall)
            LANDSCAPE_BIG -> getChildSize(spanBigLand, height, sideMargin, paddingBig)
            else -> getChildSize(spanBigPort, width, sideMargin, paddingBig)
        }

    val spanCount: Int
        get() = when (gridNotesStrategy) {
            PORTRAIT_SMALL -> spanSmallPort
            PORTRAIT_BIG -> spanBigPort
            LANDSCAPE_SMALL -> spanSmallLand
            LANDSCAPE_BIG -> spanBigLand
            else -> spanBigPort
        }

    val padding: Int
        get() = if (gridNotesStrategy == LANDSCAPE_SMALL || gridNotesStrategy == PORTRAIT_SMALL) {
            paddingSmall
        } else {
            paddingBig
        }

    // Reduces the span count when the paddings would make items smaller than the minimum size.
    private fun calculateSpanCount(availableSpace: Int, minItemSize: Int, sideMargin: Int, padding: Int): Int {
        // For example, with space 1080, margin 20, item 200 and padding 10, 1040/200 gives 5
        // columns. The child size is then (1040-80)/5 = 192, which is below 200, so the span drops
        // to (1040-80)/200 = 4.
        val availableSpaceWithoutMargins = availableSpace - 2 * sideMargin
        val numberOfNotes = availableSpaceWithoutMargins / minItemSize
        val notesWidth = getChildSize(numberOfNotes, availableSpace, sideMargin, padding)
        return if (notesWidth < minItemSize) {
            (availableSpaceWithoutMargins - (numberOfNotes - 1) * (padding * 2)) / minItemSize
        } else {
            numberOfNotes
        }
    }

    /**
     * Only the four orientation and size pairs change the strategy; any other combination keeps
     * the previous one.
     */
    fun setItemGridStrategy(thumbSize: ThumbSize) {
        if (this.orientation == Configuration.ORIENTATION_PORTRAIT && thumbSize == ThumbSize.SMALL) {
            gridNotesStrategy = PORTRAIT_SMALL
        } else if (this.orientation == Configuration.ORIENTATION_PORTRAIT && thumbSize == ThumbSize.BIG) {
            gridNotesStrategy = PORTRAIT_BIG
        } else if (this.orientation == Configuration.ORIENTATION_LANDSCAPE && thumbSize == ThumbSize.SMALL) {
            gridNotesStrategy = LANDSCAPE_SMALL
        } else if (this.orientation == Configuration.ORIENTATION_LANDSCAPE && thumbSize == ThumbSize.BIG) {
            gridNotesStrategy = LANDSCAPE_BIG
        }
    }

    /**
     * Each gap between neighbours counts padding twice. For example, span 4, space 1080, margin 20
     * and padding 10 give (1080-40-60)/4 = 245.
     */
    private fun getChildSize(spanCount: Int, availableScreenSize: Int, sideMargin: Int, padding: Int): Int {
        return (availableScreenSize - sideMargin * 2 - (spanCount - 1) * (padding * 2)) / spanCount
    }
}
