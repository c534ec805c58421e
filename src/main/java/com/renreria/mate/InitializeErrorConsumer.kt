/*
 * RxJava error consumer that only logs the failure under the edit screen's tag and rethrows
 * nothing.
 */
package com.renreria.mate

import android.util.Log
import io.reactivex.functions.Consumer

object InitializeErrorConsumer: Consumer<Throwable> {

    override fun accept(error: Throwable) {
        Log.i(EditNoteActivity.TAG, "Failed to get template URI in Edit note! Error = $error")
    }
}
