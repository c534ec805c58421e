/*
 * Payload-free toolbar event, distinguished from others only by its class.
 */
package com.renreria.mate.event.rxbus

class RefreshToolbarEvent : ToolbarEvent
