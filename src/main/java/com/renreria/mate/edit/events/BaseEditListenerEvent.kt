/*
 * Sealed set of edit outcomes; only Save carries data, its identifier string.
 */
package com.renreria.mate.edit.events

sealed class BaseEditListenerEvent {
    data class Save(val identifier: String) : BaseEditListenerEvent()
    object Cancel : BaseEditListenerEvent()
    object LoadingError : BaseEditListenerEvent()
}
