/*
 * Single shared bus instance that accepts only live-mode events.
 */
package com.renreria.mate.event.rxbus

object LiveModeBus : RxBus<LiveModeEvent>()
