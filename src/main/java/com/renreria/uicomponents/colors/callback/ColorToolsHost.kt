/*
 * Host contract: an optional state listener plus a reset-colors click handler.
 */
package com.renreria.uicomponents.colors.callback

interface ColorToolsHost {

    val colorToolsStateListener: ColorToolsStateListener?

    fun onResetColorsClicked()

}
