package com.renreria.uicomponents.colors.picker.wheel

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import com.renreria.uicomponents.colors.picker.wheel.transformations.SquircleTransformation
import io.reactivex.Single
import kotlin.math.sqrt

internal object HsvWheelHelper {

    /**
     * Find intersection of line and circle.
     * Circle defined as center point and radius.
     * Line goes from [point] to center of the circle.
     * This method will always find the intersection point along line; doesn't matter if line is between [point] and circle center or line is extended in the other direction.
     * We don't need to use quadratic equation for circle because we know [point] is outside of the circle and line between [point] and circle center has intersection with circle.
     * Hence we don't need to check discriminant, we can use simpler equation.
     *
     * @param point Point that defines line; line goes from [point] to [center]
     * @param center Center of the circle
     * @param radius Radius of the circle
     * @return Point that line intersects circle or null if [point] lies inside the circle
     */
    fun intersectCircleAndLine(point: PointF, center: PointF, radius: Float): PointF? {
        val diffX = point.x - center.x
        val diffY = point.y - center.y
        val distanceFromCenterSquared = diffX * diffX + diffY * diffY
        // A point exactly on the circle comes back unchanged. A point inside returns null rather
        // than being pushed out to the rim.
        return if (distanceFromCenterSquared < radius * radius) {
            null
        } else {
            // Scales the offset from the center down to the radius. Example: center (0, 0), radius
            // 5 and point (6, 8) give distance 10, factor 0.5 and result (3, 4).
            val dMul = radius / sqrt(distanceFromCenterSquared)

            val newX = diffX * dMul + center.x
            val newY = diffY * dMul + center.y

            PointF(newX, newY)
        }
    }

    fun createSaturationValueBitmaps(
        transformation: SquircleTransformation,
        saturationValueCircleRadius: Int
    ): Single<Bitmap> = Single.create { emitter ->
        val widthHeight = saturationValueCircleRadius + 3
        val saturationValueBitmap = Bitmap.createBitmap(widthHeight * 2, widthHeight * 2, Bitmap.Config.ARGB_8888)
        val maskBitmap = Bitmap.createBitmap(widthHeight * 2, widthHeight * 2, Bitmap.Config.ARGB_8888)

        val tempCanvas = Canvas(saturationValueBitmap)
        val imageData = IntArray(saturationValueBitmap.width * saturationValueBitmap.height) { Color.TRANSPARENT }
        val maskImageData = IntArray(saturationValueBitmap.width * saturationValueBitmap.height) { Color.TRANSPARENT }
        val temp = FloatArray(2)

        // Only one quadrant is computed, with x and y running from -1 to 0. Each pixel that passes
        // is written to four mirrored indices.
        for (k in 0..widthHeight) {
            for (h in 0..widthHeight) {
                temp[0] = (k - widthHeight) / widthHeight.toFloat()
                temp[1] = (h - widthHeight) / widthHeight.toFloat()
                // Condition to cancel all pixels beyond the circle
                if (temp[0] * temp[0] + temp[1] * temp[1] > 1) {
                    continue
                }
                // The alphas come from the square-grid coordinates, so the disc shows the square's
                // gradient stretched out to its rim.
                transformation.discToSquare(temp)

                val topRight = h * saturationValueBitmap.width + k - 1
                val topLeft = h * saturationValueBitmap.width + saturationValueBitmap.width - k
                val bottomRight = (saturationValueBitmap.height - h - 1) * saturationValueBitmap.width + k - 1
                val bottomLeft = (saturationValueBitmap.height - h - 1) * saturationValueBitmap.width + saturationValueBitmap.width - k

                // S - X, V - Y
                imageData[topRight] = setAlphaToColor(1 - (temp[0] + 1) / 2, Color.WHITE)
                // With the line above, white alpha is 1 at the low-column edge, 0.5 at the center
                // column and 0 at the high-column edge.
                imageData[topLeft] = setAlphaToColor(1 - (1 - temp[0]) / 2, Color.WHITE)
                imageData[bottomRight] = setAlphaToColor(1 - (temp[0] + 1) / 2, Color.WHITE)
                imageData[bottomLeft] = setAlphaToColor(1 - (1 - temp[0]) / 2, Color.WHITE)

                // Black alpha is 0 on the top row, 0.5 on the middle row and 1 on the bottom row.
                maskImageData[topRight] = setAlphaToColor((temp[1] + 1) / 2, Color.BLACK)
                maskImageData[topLeft] = setAlphaToColor((temp[1] + 1) / 2, Color.BLACK)
                maskImageData[bottomRight] = setAlphaToColor((1 - temp[1]) / 2, Color.BLACK)
                maskImageData[bottomLeft] = setAlphaToColor((1 - temp[1]) / 2, Color.BLACK)
            }
        }
        saturationValueBitmap.setPixels(imageData, 0, saturationValueBitmap.width, 0, 0, saturationValueBitmap.width, saturationValueBitmap.height)
        maskBitmap.setPixels(maskImageData, 0, saturationValueBitmap.width, 0, 0, saturationValueBitmap.width, saturationValueBitmap.height)

        // A null paint draws with source-over, so the black layer darkens the white one in place.
        // After that the mask bitmap is no longer needed.
        tempCanvas.drawBitmap(maskBitmap, 0f, 0f, null)
        maskBitmap.recycle()

        val maskPaint = Paint().apply {
            isAntiAlias = true
            isDither = true
            style = Paint.Style.STROKE
            color = Color.TRANSPARENT
            strokeWidth = 6F
            isFilterBitmap = true
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }
        // The stroke is centered on radius widthHeight, so it clears from
        // saturationValueCircleRadius out to the bitmap edge and leaves an anti-aliased disc.
        tempCanvas.drawCircle(widthHeight.toFloat(), widthHeight.toFloat(), widthHeight.toFloat(), maskPaint)

        emitter.onSuccess(saturationValueBitmap)
    }

    private fun setAlphaToColor(alpha: Float, color: Int): Int = ((255 * alpha).toInt() shl 24) or (color and 0x00FFFFFF)
}
