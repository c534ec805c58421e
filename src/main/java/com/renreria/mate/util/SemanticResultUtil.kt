/*
 * Scales a box's x, y, width and height into RectF edges; for example, x=10, width=20 and scale 2
 * give left 20 and right 60.
 */
@file:JvmName("SemanticResultUtil")

package com.renreria.mate.util

import android.graphics.RectF
import com.renreria.mate.cloud.model.SemanticEntity

fun SemanticEntity.BoundingBox.scaleBoundingBox(scale: Float): RectF {
    val left = x * scale
    val top = y * scale
    val right = (x + width) * scale
    val bottom = (y + height) * scale

    return RectF(left, top, right, bottom)
}
