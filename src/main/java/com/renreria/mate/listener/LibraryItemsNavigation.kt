/*
 * Declares library navigation callbacks: creating notes or groups, opening group screens, and
 * starting a preview of a note by index.
 */
package com.renreria.mate.listener

import android.view.View

interface LibraryItemsNavigation {

    fun addNewNote()

    fun addNewGroup()

    fun openGroupPreview(groupId: String)

    fun openAddNotesToGroup(groupId: String?, isNewGroup: Boolean, isLibraryEmpty: Boolean)

    fun startPreviewActivity(toBeAnimated: View?, noteIndex: Int)

}
