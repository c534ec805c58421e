/*
 * Holds a buffer of stroke floats together with a stride and a limit as a plain value; data class
 * equality compares all three fields.
 */
package com.bravetec.montblanchub.recognition.drawing.model

import java.nio.FloatBuffer

@Deprecated(
    message = "This is only used because of the dependency inversion between this module and the `base` module",
    level = DeprecationLevel.WARNING,
    replaceWith = ReplaceWith(expression = "Replace with the WILL `Stroke` model")
)
data class IInkStroke(
    val strokes: FloatBuffer,
    val stride: Int,
    val limit: Int
)
