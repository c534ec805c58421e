/*
 * Ties event registration to an optional lifecycle: the supplied callback adds its subscriptions
 * to one shared CompositeDisposable on each start, and each stop clears them.
 */
package com.renreria.mate.event.rxbus

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import io.reactivex.disposables.CompositeDisposable

/**
 * Without a lifecycle, callers must call subscribe and unsubscribe themselves.
 */
class RxBusSubscriber @JvmOverloads constructor(
        private val registerEvents: (compositeDisposable: CompositeDisposable) -> Unit,
        lifecycle: Lifecycle? = null) {

    @JvmOverloads
    constructor(registerEventCallback: RegisterEventCallback, lifecycle: Lifecycle? = null) :
            this(registerEvents = { disposable -> registerEventCallback.registerEvent(disposable) },
                    lifecycle = lifecycle)

    private val eventDisposables = CompositeDisposable()

    init {
        val observer = object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                subscribe()
            }

            override fun onStop(owner: LifecycleOwner) {
                unsubscribe()
            }
        }
        lifecycle?.addObserver(observer)
    }

    fun subscribe() {
        registerEvents(eventDisposables)
    }

    /**
     * clear() disposes the current subscriptions but keeps the container usable, so a later
     * subscribe can register again.
     */
    fun unsubscribe() {
        eventDisposables.clear()
    }
}
