/*
 * Payload-free library event, identified only by its class on the bus.
 */
package com.renreria.mate.event.rxbus

class LibraryFragmentResumedEvent : LibraryEvent
