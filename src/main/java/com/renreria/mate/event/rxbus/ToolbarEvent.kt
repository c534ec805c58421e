/*
 * Marker interface for the events ToolbarBus is typed to carry.
 */
package com.renreria.mate.event.rxbus

interface ToolbarEvent
