/*
 * Lets a view model save its state to a Bundle and restore it.
 */
package com.renreria.mate.persistence

import android.os.Bundle

interface ParcelableViewModel {
    fun writeTo(bundle: Bundle)
    fun readFrom(bundle: Bundle)
}
