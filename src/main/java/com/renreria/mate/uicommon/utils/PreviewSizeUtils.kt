/*
 * Computes pixel sizes for showing a note: a preview that fits the display while keeping the
 * note's aspect ratio, and a thumbnail at the big library item width.
 */
package com.renreria.mate.uicommon.utils

import android.content.Context
import com.renreria.mate.uicommon.R

class PreviewSizeUtils {
    companion object {

        @JvmStatic
        fun getPreviewSize(context: Context, noteWidth: Int, noteHeight: Int): ImageSizeHolder {

            var screenWidth = context.resources.displayMetrics.widthPixels
            var screenHeight = context.resources.displayMetrics.heightPixels
            val screenRatio = screenWidth.toFloat() / screenHeight
            val noteRatio = noteWidth.toFloat() / noteHeight

            // When the screen is wider than the note, the height is kept and the width shrinks;
            // for example, a 1920x1080 screen and a 1000x1000 note give 1080x1080. Otherwise the
            // width is kept and the height shrinks.
            if (screenRatio > noteRatio) {
                screenWidth = noteWidth * screenHeight / noteHeight
            } else {
                screenHeight = noteHeight * screenWidth / noteWidth
            }
            return ImageSizeHolder(screenWidth, screenHeight)
        }

        @JvmStatic
        fun getThumbSize(context: Context, noteWidth: Int, noteHeight: Int): ImageSizeHolder {
            val width = context.resources.getDimensionPixelSize(R.dimen.library_item_big_size)
            // Height follows the note's ratio and is rounded to the nearest pixel by adding 0.5
            // before truncating.
            val height: Int = (((noteHeight * width).toFloat() / noteWidth) + 0.5f).toInt()
            return ImageSizeHolder(width, height)
        }
    }
}
