/*
 * Smartpad event with no fields, distinguished from others by type alone.
 */
package com.renreria.mate.event.rxbus

class SmartpadPairedToAnotherDevice : SmartpadEvent
