/*
 * Declares a single callback, onDialogDismiss, taking no arguments and returning nothing.
 */
package com.renreria.mate.listener

interface ToolsAndColorsDialogDismissListener {
    fun onDialogDismiss()
}
