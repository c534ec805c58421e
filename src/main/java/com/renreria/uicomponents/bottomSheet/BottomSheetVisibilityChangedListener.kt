package com.renreria.uicomponents.bottomSheet

/**
 * Callback being used to pass to parent activity information about the
 * current state of this sheet.
 */
interface BottomSheetVisibilityChangedListener {
    /**
     * The fragment variant calls this from onCreate, before its dialog exists.
     */
    fun onBottomSheetShown()
    fun onBottomSheetDismissed()
}
