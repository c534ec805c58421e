/*
 * Toolbar event carrying a single enabled flag for the selection button.
 */
package com.renreria.mate.event.rxbus

class UpdateSelectionButtonEvent(val isEnabled: Boolean) : ToolbarEvent
