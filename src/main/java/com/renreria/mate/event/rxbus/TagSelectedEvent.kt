package com.renreria.mate.event.rxbus

/**
 * A tag picked in the tag manager; the library filters its notes by it.
 */
class TagSelectedEvent(val tag: String) : DelayedEvent
