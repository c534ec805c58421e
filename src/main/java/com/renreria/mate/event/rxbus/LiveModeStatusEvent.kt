/*
 * Four constant smartpad events; as enum values, each is one shared instance.
 */
package com.renreria.mate.event.rxbus

enum class LiveModeStatusEvent : SmartpadEvent {
    REQUEST_START,
    START,
    SAVE_COMPLETE,
    EXIT
}
