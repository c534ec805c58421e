/*
 * Payload-free smartpad event, recognised only through its class.
 */
package com.renreria.mate.event.rxbus

class NewLayerCreatedEvent : SmartpadEvent
