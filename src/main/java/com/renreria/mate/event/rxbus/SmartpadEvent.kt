/*
 * Marker interface grouping the events SmartpadBus is typed to carry.
 */
package com.renreria.mate.event.rxbus

interface SmartpadEvent
