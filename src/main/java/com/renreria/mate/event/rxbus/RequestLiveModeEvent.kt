/*
 * Payload-free live-mode event, matched on the bus by its type.
 */
package com.renreria.mate.event.rxbus

class RequestLiveModeEvent : LiveModeEvent
