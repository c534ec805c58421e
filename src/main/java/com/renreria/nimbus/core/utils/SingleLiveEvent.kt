/*
 * setValue raises a pending flag, and each wrapped observer clears it with compareAndSet before
 * forwarding the value. One value therefore reaches at most one observer and is not replayed when
 * an observer subscribes again.
 */
package com.renreria.nimbus.core.utils

import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A [MutableLiveData] that delivers each newly set value to its observer only once.
 *
 * @param <T> The type of the value
 */
internal class SingleLiveEvent<T> : MutableLiveData<T>() {

    private val pending = AtomicBoolean(false)

    @MainThread
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        // With several observers, the first wrapper to run takes the value and the others find the
        // flag already cleared.
        if (hasActiveObservers()) {
            NimbusLogger.debug(TAG, "Multiple observers registered but only one will be notified of changes.")
        }

        super.observe(owner) { t ->
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(t)
            }
        }
    }

    /**
     * The flag is set before super.setValue, so it is already true when observers are notified.
     */
    override fun setValue(value: T?) {
        pending.set(true)
        super.setValue(value)
    }

    @MainThread
    fun call() {
        // Fires an event with no payload, so observers receive null.
        value = null
    }

    companion object {
        private const val TAG = "SingleLiveEvent"
    }
}
