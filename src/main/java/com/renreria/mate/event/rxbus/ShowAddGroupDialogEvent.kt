/*
 * Library event with no data; its type alone is the signal.
 */
package com.renreria.mate.event.rxbus

class ShowAddGroupDialogEvent : LibraryEvent
