/*
 * Runs its click callback only when isDoubleClick reports false and the context menu manager's
 * menuShown is 0, so clicks made while a menu is open are dropped.
 */
package com.renreria.mate.controller.library

import android.view.View
import com.renreria.mate.dialog.ContextMenuManager
import com.renreria.mate.uicommon.utils.SingleClickListener

internal class ContextMenuClickListener (val contextMenuManager: ContextMenuManager, onClickCallback: (v: View) -> Unit) : SingleClickListener(onClickCallback) {

    override fun onClick(view: View) {
        if (!isDoubleClick() && contextMenuManager.menuShown == 0) {
            onClickCallback.invoke(view)
        }
    }
}
