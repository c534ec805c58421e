/*
 * Single shared bus instance whose element type is SmartpadEvent.
 */
package com.renreria.mate.event.rxbus

object SmartpadBus : RxBus<SmartpadEvent>()
