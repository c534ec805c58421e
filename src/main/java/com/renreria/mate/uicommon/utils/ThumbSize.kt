/*
 * The two thumbnail sizes GridLayoutHelper uses to choose its grid strategy.
 */
package com.renreria.mate.uicommon.utils

enum class ThumbSize(val value:Int) {
    SMALL(1),
    BIG(2)
}
