/*
 * One method switches the toolbar; when called without arguments it requests MAIN outside groups.
 */
package com.renreria.mate.listener

import com.renreria.mate.controller.library.ToolbarType

interface ToolbarNavigator {

    fun setCurrentToolbar(toolbarType: ToolbarType = ToolbarType.MAIN, inGroups: Boolean = false)

}
