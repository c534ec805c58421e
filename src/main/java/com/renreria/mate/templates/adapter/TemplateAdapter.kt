package com.renreria.mate.templates.adapter

import androidx.lifecycle.MutableLiveData

/**
 * Reassigning the same instance re-notifies observers after in-place collection changes.
 */
fun <T : Collection<*>?> MutableLiveData<T>.notifyObservers() {
    this.value = this.value
}
