/*
 * Single shared bus instance whose element type is ToolbarEvent.
 */
package com.renreria.mate.event.rxbus

object ToolbarBus : RxBus<ToolbarEvent>()
