/*
 * Single app-wide bus instance that accepts only library event types.
 */
package com.renreria.mate.event.rxbus

object LibraryBus : RxBus<LibraryEvent>()
