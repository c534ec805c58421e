/*
 * Maps between square and disc by rescaling along the ray from the center: a point keeps its
 * direction while its distance switches between its larger absolute coordinate and its Euclidean
 * length. A point within EPSILON of either axis passes through unchanged, since there the two
 * lengths nearly match. Intermediates are stored in fields shared by both methods.
 */
package com.renreria.uicomponents.colors.picker.wheel.transformations

import kotlin.math.abs
import kotlin.math.sign

/**
 * Simple transformation between square/disc based on simple formulas. In some situations, it can create sharp disc corners.
 */

class SimpleSquircleTransformation : SquircleTransformation {

    private var x = 0f // -1...1
    private var y = 0f // -1...1
    private var u = 0f // -1...1
    private var v = 0f // -1...1

    private var sgnu = 0f
    private var sgnv = 0f

    private var x2 = 0f
    private var y2 = 0f
    private var hypothenusSquared = 0f

    private var reciprocalHypothenus = 0f
    private var multiplier = 0f
    private var r = 0f
    private var u2 = 0f
    private var v2 = 0f

    override fun squareToDisc(point: FloatArray) {
        x = point[0]
        y = point[1]
        if (abs(x) < SquircleTransformation.EPSILON || abs(y) < SquircleTransformation.EPSILON) {
            u = x
            v = y
        } else {
            x2 = x * x
            y2 = y * y
            hypothenusSquared = x2 + y2
            reciprocalHypothenus = 1f / sqrt(hypothenusSquared)
            multiplier = 1f
            if (x2 > y2) {
                // sign(x) * x is |x|, so the multiplier becomes the larger absolute coordinate
                // over the length; (1, 0.5) gives 1 / 1.118 ≈ 0.894 and maps to (0.894, 0.447).
                multiplier = sign(x) * x
            } else {
                multiplier = sign(y) * y
            }
            multiplier *= reciprocalHypothenus
            u = x * multiplier
            v = y * multiplier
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
            r = sqrt(u2 + v2)
            // The larger coordinate becomes ±r and the other keeps its ratio to it: (0.894, 0.447)
            // has r = 1, giving (1, 0.5). At |u| = |v| both branches give the same point.
            if (u2 >= v2) {
                sgnu = sign(u)

                x = sgnu * r
                y = sgnu * r * v / u
            } else {
                sgnv = sign(v)

                x = sgnv * r * u / v
                y = sgnv * r
            }
        }
        point[0] = x
        point[1] = y
    }
}
