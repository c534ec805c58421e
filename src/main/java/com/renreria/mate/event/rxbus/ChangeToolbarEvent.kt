/*
 * Toolbar event naming the toolbar type to switch to, with an optional groups flag.
 */
package com.renreria.mate.event.rxbus

import com.renreria.mate.controller.library.ToolbarType

class ChangeToolbarEvent(val toolbarType: ToolbarType, val inGroups : Boolean = false) : ToolbarEvent
