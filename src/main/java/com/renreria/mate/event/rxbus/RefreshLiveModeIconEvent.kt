/*
 * Payload-free toolbar event, matched by subscribers through its type.
 */
package com.renreria.mate.event.rxbus

class RefreshLiveModeIconEvent : ToolbarEvent
