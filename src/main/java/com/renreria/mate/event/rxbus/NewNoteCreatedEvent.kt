/*
 * Payload-free smartpad event, distinguished by its type alone.
 */
package com.renreria.mate.event.rxbus

class NewNoteCreatedEvent : SmartpadEvent
