/*
 * Maps points between the unit square and the unit disc with closed-form formulas, rewriting the
 * two-element array in place. A point within EPSILON of either axis passes through unchanged,
 * which keeps the divisions by u and v in discToSquare away from zero. Intermediates are stored in
 * fields shared by both methods.
 */
package com.renreria.uicomponents.colors.picker.wheel.transformations

import kotlin.math.abs
import kotlin.math.sign

/**
 * Simple transformation between square/disc represented as possibly simplest equations.
 */

class FgSquircleTransformation : SquircleTransformation {

    private var x = 0f // -1...1
    private var y = 0f // -1...1
    private var u = 0f // -1...1
    private var v = 0f // -1...1

    private var x2 = 0f
    private var y2 = 0f
    private var r2 = 0f
    private var rad = 0f
    private var reciprocalSqrt = 0f

    private var u2 = 0f
    private var v2 = 0f
    private var uv = 0f
    private var fouru2v2 = 0f
    private var sgnuv = 0f
    private var sqrto = 0f

    override fun squareToDisc(point: FloatArray) {
        x = point[0]
        y = point[1]
        if (abs(x) < SquircleTransformation.EPSILON || abs(y) < SquircleTransformation.EPSILON) {
            u = x
            v = y
        } else {
            x2 = x * x
            y2 = y * y
            r2 = x2 + y2

            rad = sqrt(r2 - x2 * y2)

            reciprocalSqrt = 1f / sqrt(r2)

            // For (1, 1): r2 = 2, rad = sqrt(2 − 1) = 1 and the reciprocal is 0.707, so the corner
            // lands at (0.707, 0.707).
            u = x * rad * reciprocalSqrt
            v = y * rad * reciprocalSqrt
        }
        point[0] = u
        point[1] = v
    }

    override fun discToSquare(point: FloatArray) {
        u = point[0]
        v = point[1]
        if (abs(u) < SquircleTransformation.EPSILON || abs(v) < SquircleTransformation.EPSILON) {
            x = u
            y = v
        } else {
            u2 = u * u
            v2 = v * v
            r2 = u2 + v2

            uv = u * v
            fouru2v2 = 4 * uv * uv

            rad = r2 * (r2 - fouru2v2)

            sgnuv = sign(uv)

            sqrto = sqrt((r2 - sqrt(rad)) * 0.5f)

            // sign(uv) restores the quadrant: for (−0.707, 0.707), rad is 0, sqrto is 0.707 and
            // sgnuv is −1, giving x = −1 and y = 1.
            x = sgnuv / v * sqrto
            y = sgnuv / u * sqrto
        }
        point[0] = x
        point[1] = y
    }
}
