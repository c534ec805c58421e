/*
 * Extension helpers that turn a drawable into a bitmap, rotate a bitmap about its centre, and
 * layer one bitmap over another of the same size.
 */
package com.renreria.mate.uicommon.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

fun Drawable.toBitmap(): Bitmap {
    // A BitmapDrawable hands back its existing bitmap directly, and nothing is drawn.
    if (this is BitmapDrawable) {
        return this.bitmap
    }
    // Non-empty bounds take priority over the intrinsic size, so bounds of 0,0,40,30 give a 40x30
    // bitmap even when the intrinsic size is 24x24.
    val width: Int = if (this.bounds.isEmpty) intrinsicWidth else this.bounds.width()
    val height: Int = if (this.bounds.isEmpty) intrinsicHeight else this.bounds.height()

    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // The drawable keeps these bounds after the call returns.
    this.setBounds(0, 0, canvas.width, canvas.height)
    this.draw(canvas)
    return bitmap
}

fun Bitmap.rotate(rotation:Float): Bitmap {
    val width = width
    val height = height
    val matrix = Matrix()
    // The pivot is the centre, and createBitmap with a matrix sizes the result to the rotated box,
    // so a 90-degree turn of a 100x50 bitmap yields 50x100.
    matrix.postRotate(rotation, this.width / 2f, this.height / 2f)
    return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
}

fun Bitmap.merge(otherBitmap: Bitmap): Bitmap {
    if (width == otherBitmap.width && height == otherBitmap.height) {
        // The result uses otherBitmap's config, and this bitmap is drawn first so otherBitmap lies
        // on top.
        val resultBitmap = Bitmap.createBitmap(width, height, otherBitmap.config)
        val resultCanvas = Canvas(resultBitmap)
        resultCanvas.drawBitmap(this, 0f, 0f, null)
        resultCanvas.drawBitmap(otherBitmap, Matrix(), null)
        return resultBitmap
    } else {
        throw IllegalStateException("Bitmaps should have the same width and height in order to be merged")
    }
}
