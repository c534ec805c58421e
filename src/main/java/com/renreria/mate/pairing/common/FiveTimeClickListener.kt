/*
 * Counts taps on a view and fires the callback when five taps land within three seconds of the
 * first tap in a run.
 */
package com.renreria.mate.pairing.common

import android.view.View

private const val INTERVAL_FOR_CLICKS = 3000

class FiveTimeClickListener(private val onFiveTimeClickedListener: () -> Unit) : View.OnClickListener {

    private var count = 0
    private var startMillis: Long = 0

    override fun onClick(view: View) {
        val timeStamp = System.currentTimeMillis()

        if (startMillis == 0L || (timeStamp - startMillis) > INTERVAL_FOR_CLICKS) {
            startMillis = timeStamp
            count = 1
        } else
            ++count

        // Only exactly five fires, so later taps in the same window do not fire again.
        if (count == 5)
            onFiveTimeClickedListener()

    }
}
