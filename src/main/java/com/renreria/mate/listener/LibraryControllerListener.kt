/*
 * Gathers the callbacks a library controller can call, adding settings, dialogs, live mode, text
 * search and tag management.
 */
package com.renreria.mate.listener

import com.renreria.mate.enums.DialogType
import com.renreria.mate.recognition.ExportAsTextListener

/**
 * Extends ExportAsTextListener, InkspaceLoginListener and LibraryItemsNavigation, so an
 * implementer must also supply all of their methods.
 */
interface LibraryControllerListener : ExportAsTextListener, InkspaceLoginListener, LibraryItemsNavigation {

    fun onSettingsSelected()

    fun onDeviceSettingsRequested(hasPairedDevice: Boolean)

    fun onLibraryDialogRequest(dialogType: DialogType)

    fun onInkSpaceSettingsRequested()

    fun onLiveModeRequested()

    fun startTextSearchActivity(inGroups: Boolean)

    fun showTagManagerScreen()
}
