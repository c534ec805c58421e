/*
 * Smartpad event that carries a single UserConfirmationState value as its payload.
 */
package com.renreria.mate.event.rxbus

class UserConfirmationEvent(val state: UserConfirmationState) : SmartpadEvent
