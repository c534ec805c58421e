/*
 * Contract for setting a selection by index and returning a Boolean result.
 */
package com.renreria.uicomponents.grid

interface SelectionHolder {
    fun setSelection(index: Int): Boolean
}
