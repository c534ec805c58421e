package com.bravetec.montblanchub.recognition.conversion

import android.graphics.Matrix
import com.bravetec.montblanchub.recognition.drawing.model.IInkStroke
import com.myscript.iink.PointerEvent
import com.myscript.iink.PointerEventType
import com.myscript.iink.PointerType

/**
 * Placeholder values sent with every event, since strokes carry only coordinates.
 */
private const val NO_PRESSURE = 0f
private const val NO_POINTER_ID = -1
private const val NO_TIMESTAMP = -1L

/**
 * Converts a list of strokes into a list of [PointerEvent]s which are all recognizable
 * by the recognition engine.
 *
 * @param strokes a [List] of strokes that are usually needed in other functions of the app
 * @param transformation matrix to be applied to strokes in order to translate coordinates from view coordinate system to logical coordinate system
 * @return an [Array] of [PointerEvent]s representing input data
 */
fun convertToPointerEvents( strokes: List<IInkStroke>,
                            transformation: Matrix) : Array<PointerEvent> {
    val events = mutableListOf<PointerEvent>()
    // One buffer is reused: mapPoints transforms it in place, and each PointerEvent receives the
    // mapped floats.
    val mappedPoint = FloatArray(2)
    strokes.forEach {
        val floatArray = it.strokes
        val end = it.limit

        // x is at i and y at i + 1, and end is inclusive. With stride 2 and limit 4, i = 0 gives
        // DOWN, 2 gives MOVE and 4 gives UP.
        for (i in 0..end step it.stride){
            mappedPoint[0] = floatArray[i]
            mappedPoint[1] = floatArray[i + 1]
            transformation.mapPoints(mappedPoint)
            when (i) {
                0 -> {
                    events.add(
                            PointerEvent(PointerEventType.DOWN, mappedPoint[0], mappedPoint[1],
                                    NO_TIMESTAMP, NO_PRESSURE, PointerType.PEN, NO_POINTER_ID)
                    )
                    if (end == 0) {
                        events.add(
                                PointerEvent(PointerEventType.UP, mappedPoint[0], mappedPoint[1],
                                        NO_TIMESTAMP, NO_PRESSURE, PointerType.PEN, NO_POINTER_ID)
                        )
                    }
                }
                end -> {
                    events.add(
                            PointerEvent(PointerEventType.UP, mappedPoint[0], mappedPoint[1],
                                    NO_TIMESTAMP, NO_PRESSURE, PointerType.PEN, NO_POINTER_ID)
                    )
                }
                else -> {
                    events.add(
                            PointerEvent(PointerEventType.MOVE, mappedPoint[0], mappedPoint[1],
                                    NO_TIMESTAMP, NO_PRESSURE, PointerType.PEN, NO_POINTER_ID)
                    )
                }
            }
        }
    }
    return events.toTypedArray()
}
