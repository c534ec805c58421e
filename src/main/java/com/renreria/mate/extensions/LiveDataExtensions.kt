/*
 * Sets MutableLiveData values from any thread, or re-emits or skips them as needed.
 */
package com.renreria.mate.extensions

import android.os.Looper
import androidx.lifecycle.MutableLiveData

fun <T> MutableLiveData<T>.dispatchValue(value: T) {
    when (isOnMainThread()) {
        true -> this.value = value
        else -> this.postValue(value)
    }
}

private fun isOnMainThread() = Looper.myLooper() == Looper.getMainLooper()

fun <T : Collection<*>> MutableLiveData<T>.notifyObservers() {
    // Self-assignment re-notifies observers after the collection was changed in place.
    value = value
}

fun <T> MutableLiveData<T>.updateValueOnlyIfChanged(newValue: T) {
    if (value != newValue) {
        dispatchValue(newValue)
    }
}
