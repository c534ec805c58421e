/*
 * Selection styles: expandable with a scale factor, or triangle.
 */
package com.renreria.uicomponents.colors.palette

sealed class SelectionType {
    data class ExpandableSelectable(val scale: Float) : SelectionType()
    object TriangleSelectable : SelectionType()
}
