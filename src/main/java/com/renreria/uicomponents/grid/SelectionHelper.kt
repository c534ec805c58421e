package com.renreria.uicomponents.grid

/**
 * A helper class which could be used by the [SelectionHolder] implementors for the selection changing purposes.
 * Use the method [setSelection] for changing the internal saved state for the selection
 * Use the method [getSelection] for obtaining the current saved state of the object
 */
open class SelectionHelper : SelectionHolder {
    /**
     * -1 means no selection.
     */
    private var selectionIndex = -1

    /**
     * Stores any index without range checks and always reports success.
     */
    override fun setSelection(index: Int): Boolean {
        selectionIndex = index
        return true
    }

    /**
     * The animate flag is ignored here. Subclasses may use it.
     */
    open fun setSelection(index: Int, animate: Boolean): Boolean {
        selectionIndex = index
        return true
    }

    fun getSelection(): Int {
        return selectionIndex
    }
}
