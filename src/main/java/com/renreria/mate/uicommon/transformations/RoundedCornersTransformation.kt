/*
 * Rotates a bitmap about its centre, scales it so its width spans previewViewSize, and draws it
 * into a new square bitmap of that size for Picasso, recycling the source. key() joins identifier,
 * size and rotation so each variant is cached separately.
 */
package com.renreria.mate.uicommon.transformations

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint

import com.squareup.picasso.Transformation

class RoundedCornersTransformation(private val previewViewSize: Int, private val rotation: Int, private val identifier: String?)
    : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val width1 = source.width
        val height = source.height

        val scaleToFit = previewViewSize / width1.toFloat()

        val matrix = Matrix()

        // A quarter turn about the centre leaves the image (height - width) / 2 below the top. For
        // example, a 300x500 source turned 90 degrees spans y 100..400, so shifting it up by 100
        // starts it at 0.
        val yDelta = if (rotation == ROTATION_90 || rotation == ROTATION_270) {
            ((height - width1) / 2).toFloat()
        } else {
            0f
        }

        matrix.postRotate(rotation.toFloat(), width1 / 2.toFloat(), height / 2.toFloat())
        matrix.postTranslate(0f, -yDelta)
        matrix.postScale(scaleToFit, scaleToFit)

        val output = Bitmap.createBitmap(previewViewSize, previewViewSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        canvas.matrix = matrix

        val paint = Paint()
        paint.isAntiAlias = true
        paint.isFilterBitmap = true
        paint.isDither = true
        canvas.drawBitmap(source, 0f, 0f, paint)

        canvas.setBitmap(null)

        // Picasso expects the source to be recycled once a new bitmap replaces it.
        source.recycle()

        return output
    }

    override fun key(): String {
        return "RoundedTransformation_$identifier(previewViewSize =$previewViewSize, rotation=$rotation)"
    }

    companion object {
        private const val ROTATION_90 = 90
        private const val ROTATION_270 = 270
    }

}
