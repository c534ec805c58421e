/*
 * Delayed library event carrying a group's string identifier.
 */
package com.renreria.mate.event.rxbus

class OpenGroupEvent(val groupId : String) : DelayedEvent
