/*
 * Three possible states carried by UserConfirmationEvent: expected, completed or failed.
 */
package com.renreria.mate.event.rxbus

enum class UserConfirmationState { EXPECTED, COMPLETED, FAILED }
