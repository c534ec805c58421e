/*
 * Builds the matrix that maps device coordinates onto the drawing surface. It rotates by a quarter
 * turn whose direction depends on device type, then scales uniformly so the device fits. Finally
 * it translates so the transformed device rectangle is centred on the surface.
 */
package com.renreria.mate.connectivity.utils

import android.graphics.Matrix
import android.graphics.RectF
import com.renreria.mate.preferences.DevicePreferences
import com.renreria.mate.preferences.inkdevice.RenreriaDeviceType

class TransformationUtils {

    companion object {
        private const val SMARTPAD_ROTATION = 90f
        private const val MB_AUGMENTED_PAPER_ROTATION = -90f

        fun getTransformation(preferences: DevicePreferences): Matrix {
            val deviceWidth = preferences.width.toFloat()
            val deviceHeight = preferences.height.toFloat()
            val surfaceWidth = preferences.widthDP.toFloat()
            val surfaceHeight = preferences.heightDP.toFloat()
            // The smaller ratio keeps the aspect ratio. For example, a 1000x500 surface and a
            // 2000x2000 device give min(0.5, 0.25) = 0.25.
            val scale = (surfaceWidth / deviceWidth).coerceAtMost(surfaceHeight / deviceHeight)

            val matrix = Matrix()
            // The sides are swapped so that this rectangle matches the device outline after the
            // quarter-turn rotation.
            val deviceRect = RectF(0f, 0f, deviceHeight, deviceWidth)
            val surfaceRect = RectF(0f, 0f, surfaceWidth, surfaceHeight)

            if (preferences.renreriaDeviceType == RenreriaDeviceType.MB_AUGMENTED_PAPER) {
                matrix.setRotate(MB_AUGMENTED_PAPER_ROTATION)
            } else {
                matrix.setRotate(SMARTPAD_ROTATION)
            }
            matrix.postScale(scale, scale)

            // center
            matrix.mapRect(deviceRect)
            // mapRect above replaced deviceRect with its rotated and scaled bounds, so this shift
            // moves its centre onto the surface centre.
            matrix.postTranslate(surfaceRect.centerX() - deviceRect.centerX(), surfaceRect.centerY() - deviceRect.centerY())

            if (preferences.renreriaDeviceType == RenreriaDeviceType.MB_AUGMENTED_PAPER_PLUS) {
               // preTranslate acts before rotation and scaling, so this offset applies in raw
               // device coordinates and only for this device type.
               matrix.preTranslate(0f, -400f)
            }

            return matrix
        }
    }
}
