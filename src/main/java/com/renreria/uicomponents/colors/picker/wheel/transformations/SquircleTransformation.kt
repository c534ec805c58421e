package com.renreria.uicomponents.colors.picker.wheel.transformations

/**
 * Interface that defines square representation projection to/from disc.
 */
interface SquircleTransformation {

    /**
     * Transforms point from square to disc. Source point and result point lives in -1...1 coordinates with center in (0, 0).
     *
     * @param point Point to be transformed, gets modified to its projected position.
     */
    fun squareToDisc(point: FloatArray)

    /**
     * Transforms point from disc to square. Source point and result point lives in -1...1 coordinates with center in (0, 0).
     *
     * @param point Point to be transformed, gets modified to its projected position.
     */
    fun discToSquare(point: FloatArray)

    @Suppress("MemberVisibilityCanBePrivate")
    companion object {

        // Coordinates smaller than this in magnitude are treated as lying on an axis.
        const val EPSILON = 1e-7f
    }

    /**
     * Implementations call this unqualified sqrt instead of importing kotlin.math.sqrt.
     */
    fun sqrt(d: Float): Float = kotlin.math.sqrt(d)
}
