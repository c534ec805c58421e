/*
 * Base type for everything publishable on the live-mode bus.
 */
package com.renreria.mate.event.rxbus

interface LiveModeEvent
