/*
 * Payload-free live-mode event, matched by listeners through its type alone.
 */
package com.renreria.mate.event.rxbus

class DisableLiveModeEvent : LiveModeEvent
