package com.renreria.mate.event.rxbus

import io.reactivex.disposables.CompositeDisposable

/**
 * Adds a subscriber's bus registrations to the given disposable; see RxBusSubscriber.
 */
fun interface RegisterEventCallback {
    fun registerEvent(disposable: CompositeDisposable)
}
