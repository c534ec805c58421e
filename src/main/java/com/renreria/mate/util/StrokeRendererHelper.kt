/*
 * Renders strokes into a Bitmap and can compress it to an OutputStream. Chained setters configure
 * sizes, orientation, background and output. getBitmap then takes a pooled bitmap, builds an
 * orientation and scale matrix, draws the strokes offscreen and merges an optional background
 * image under them. A single companion pool is shared by every instance.
 */
package com.renreria.mate.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import com.renreria.mate.cloud.manager.Stroke
import com.renreria.mate.edit.OffscreenCanvas
import com.renreria.mate.uicommon.utils.merge
import com.renreria.mate.uicommon.utils.rotate
import java.io.OutputStream

/**
 * Helper class to create a Bitmap with previously configured settings
 *
 * @param context   Android context to create the Bitmap
 */
class StrokeRendererHelper @JvmOverloads constructor(private val context: Context,
                           private var noteWidth: Int = -1,
                           private var noteHeight: Int = -1,
                           private var targetWidth: Int = -1,
                           private var targetHeight: Int = -1,
                           private var noteOrientation: Int = -1,
                           private var noteBackgroundColor: Int = -1,
                           private var noteBackgroundBitmap: Bitmap? = null,
                           private var scale: Float = 1f,
                           private var exportImageType: Bitmap.CompressFormat? = null,
                           private var strokes: List<Stroke>? = null,
                           private var output: OutputStream? = null
) {

    /**
     * Defaults to JPEG and orientation 0 when unset; initializeBitmap also rewrites the target
     * size and scale, so a repeat call on the same instance starts from those updated fields.
     */
    fun getBitmap(): Bitmap {
        exportImageType = exportImageType ?: Bitmap.CompressFormat.JPEG
        noteOrientation = noteOrientation.takeIf { it != -1 } ?: 0

        val bitmap = initializeBitmap()

        val transformation = Matrix()
        // Runs after initializeBitmap because the matrix uses the scale that step may recompute.
        OrientationUtils.getNoteTransformation(noteOrientation, noteWidth, noteHeight, scale, transformation)

        val offscreenCanvas = OffscreenCanvas(context)

        offscreenCanvas.init(targetWidth, targetHeight)
        offscreenCanvas.renderStrokeData(strokes , transformation)

        offscreenCanvas.getDrawingImage(bitmap, noteBackgroundColor)

        offscreenCanvas.dispose()

        return noteBackgroundBitmap?.let { bg -> applyBackgroundImage(bitmap, bg) } ?: bitmap
    }

    /**
     * Rotates the background to the note orientation and stretches it to the stroke bitmap's size,
     * recycling each intermediate only when the transform returned a new object; the caller's
     * bitmap is recycled whenever rotation replaced it.
     */
    private fun applyBackgroundImage(strokesBitmap: Bitmap, backgroundBitmap: Bitmap): Bitmap {
        val rotatedBg = backgroundBitmap.rotate(OrientationUtils.getDegrees(noteOrientation).toFloat())
        if (backgroundBitmap != rotatedBg){ backgroundBitmap.recycle() }

        val scaledBg = Bitmap.createScaledBitmap(rotatedBg, strokesBitmap.width, strokesBitmap.height, false)
        if (scaledBg != rotatedBg) { rotatedBg.recycle() }
        // apply recycles scaledBg after the merge and still yields the merged bitmap.
        return scaledBg.merge(strokesBitmap).apply { scaledBg.recycle() }
    }

    fun setNoteDimensions(noteWidth: Int, noteHeight: Int): StrokeRendererHelper {
        this.noteWidth = noteWidth
        this.noteHeight = noteHeight
        return this
    }

    fun setTargetDimensions(targetWidth: Int, targetHeight: Int): StrokeRendererHelper {
        this.targetWidth = targetWidth
        this.targetHeight = targetHeight
        return this
    }


    fun setNoteOrientation(noteOrientation: Int): StrokeRendererHelper {
        this.noteOrientation = noteOrientation
        return this
    }

    fun setBackground(noteBackground: Int): StrokeRendererHelper {
        this.noteBackgroundColor = noteBackground
        return this
    }

    fun setNoteBackground(bitmap: Bitmap): StrokeRendererHelper {
        this.noteBackgroundBitmap = bitmap
        noteBackgroundColor = 0
        return this
    }

    fun setRenderStrokes(strokes: List<Stroke>): StrokeRendererHelper {
        this.strokes = strokes
        return this
    }

    fun setImageType(exportImageType: Bitmap.CompressFormat): StrokeRendererHelper {
        this.exportImageType = exportImageType
        return this
    }

    fun setOutput(output: OutputStream): StrokeRendererHelper {
        this.output = output
        return this
    }

    /**
     * Expects setOutput to have been called first; compresses at quality 100, then returns the
     * bitmap to the pool.
     */
    fun render() {
        val bitmap = getBitmap()
        bitmap.compress(exportImageType, BITMAP_EXPORT_COMPRESS_QUALITY, output)
        bitmapPool.reuseBitmap(bitmap)
    }

    /**
     * With both target sides positive, a landscape orientation swaps them and scale becomes
     * targetWidth/noteWidth; for example, target 1000x500 with noteWidth 1000 becomes 500x1000
     * with scale 0.5. Otherwise the target takes the note size and scale stays as set.
     */
    private fun initializeBitmap(): Bitmap {
        if (targetWidth > 0 && targetHeight > 0) {
            if (OrientationUtils.isInLandscape(noteOrientation)) {
                val aux = targetWidth
                targetWidth = targetHeight
                targetHeight = aux
            }

            // Float division means a noteWidth of 0 yields Infinity rather than throwing.
            scale = targetWidth.toFloat() / noteWidth
        } else {
            targetWidth = noteWidth
            targetHeight = noteHeight
        }

        return bitmapPool.getReusableBitmap(BitmapPool.getOptions(targetWidth, targetHeight))
    }


    companion object {
        private const val DEBUG = false
        private const val TAG = "com.renreria.mate.util.StrokeRendererHelper"
        private const val BITMAP_EXPORT_COMPRESS_QUALITY = 100
        private val bitmapPool: BitmapPool = BitmapPool()
    }
}
