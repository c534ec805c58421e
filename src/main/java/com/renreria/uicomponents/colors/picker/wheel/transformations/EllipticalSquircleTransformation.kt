/*
 * Maps points between the unit square and the unit disc by the elliptical grid mapping, rewriting
 * the two-element array in place. squareToDisc shrinks each coordinate by a factor taken from the
 * other, and discToSquare inverts it as half the difference of two square roots per axis. Every
 * intermediate lives in a field, so concurrent calls on one instance overwrite each other.
 */
package com.renreria.uicomponents.colors.picker.wheel.transformations

/**
 * Simple transformation between square/disc represented by elliptical grid mapping.
 */

class EllipticalSquircleTransformation : SquircleTransformation {

    private val sqrt2 = sqrt(2f)
    private val twosqrt2 = 2f * sqrt2

    private var x = 0f // -1...1
    private var y = 0f // -1...1
    private var u = 0f // -1...1
    private var x1 = 0f // -1...1
    private var y1 = 0f // -1...1
    private var v = 0f // -1...1
    private var u2 = 0f
    private var v2 = 0f
    private var subtermx = 0f
    private var subtermy = 0f
    private var termx1 = 0f
    private var termx2 = 0f
    private var termy1 = 0f
    private var termy2 = 0f

    override fun squareToDisc(point: FloatArray) {
        x = point[0]
        y = point[1]
        // For the corner (1, 1) each factor is sqrt(0.5), giving about (0.707, 0.707), a point on
        // the unit circle.
        u = x * sqrt(1f - (y * y) / 2f)
        v = y * sqrt(1f - (x * x) / 2f)

        point[0] = u
        point[1] = v
    }

    override fun discToSquare(point: FloatArray) {
        u = point[0]
        v = point[1]
        u2 = u * u
        v2 = v * v
        subtermx = 2f + u2 - v2
        subtermy = 2f - u2 + v2
        termx1 = subtermx + u * twosqrt2
        termx2 = subtermx - u * twosqrt2
        termy1 = subtermy + v * twosqrt2
        termy2 = subtermy - v * twosqrt2

        // handle both corners at the same time. TODO: Prove why it looks to be safe (numerical sum and underflow)
        if (termx2 < SquircleTransformation.EPSILON) termx2 = 0f
        if (termy2 < SquircleTransformation.EPSILON) termy2 = 0f
        if (termx1 < SquircleTransformation.EPSILON) termx1 = 0f
        if (termy1 < SquircleTransformation.EPSILON) termy1 = 0f

        // For (0.707, 0.707): subtermx is 2, termx1 is 2 + 0.707 × 2.828 ≈ 4 and termx2 clamps to
        // 0, so x1 = 0.5 × 2 − 0 = 1, back at the corner.
        x1 = 0.5f * sqrt(termx1) - 0.5f * sqrt(termx2)
        y1 = 0.5f * sqrt(termy1) - 0.5f * sqrt(termy2)

        point[0] = x1
        point[1] = y1
    }
}
