/*
 * Base type for everything publishable on the library bus.
 */
package com.renreria.mate.event.rxbus

interface LibraryEvent
