/*
 * Marker subtype of library events; listening for it matches all its implementors.
 */
package com.renreria.mate.event.rxbus

interface DelayedEvent : LibraryEvent
