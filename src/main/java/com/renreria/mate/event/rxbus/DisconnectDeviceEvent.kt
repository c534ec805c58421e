/*
 * Payload-free smartpad event, matched by listeners through its type alone.
 */
package com.renreria.mate.event.rxbus

class DisconnectDeviceEvent : SmartpadEvent
