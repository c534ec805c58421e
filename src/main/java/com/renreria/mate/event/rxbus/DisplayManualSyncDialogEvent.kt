/*
 * Payload-free library event; subscribers recognise it solely by its class.
 */
package com.renreria.mate.event.rxbus

class DisplayManualSyncDialogEvent : LibraryEvent
