/*
 * Payload-free library event; listeners match it by its type alone.
 */
package com.renreria.mate.event.rxbus

class ClearSelectionEvent : LibraryEvent
