/*
 * Shows a device's connection state as a button whose background changes with each state. It spins
 * while searching and draws a partial battery bar when connected. Every setState call first resets
 * the battery view, rotation and animator, then applies only the chosen state's look.
 */
package com.renreria.mate.view

import android.animation.Animator
import android.animation.AnimatorInflater
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import com.renreria.mate.R

class DeviceStatefulButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    companion object {
        private const val DEBUG = false
        private const val TAG = "DeviceStatefulButton"
    }

    enum class State {
        NOT_PAIRED,
        SEARCHING,
        CONNECTED,
        DISCONNECTED,
        CONNECTION_ERROR
    }

    /**
     * A single animator is loaded per button, and it gets its target only when searching starts.
     */
    private val imageViewObjectAnimator: Animator = AnimatorInflater.loadAnimator(context, R.animator.pair_device_rotate_anim)

    fun setState(state: State, batteryLevel: Int) {
        reset()
        when (state) {
            State.CONNECTION_ERROR -> setBackgroundResource(R.drawable.btn_state_connection_error)

            State.NOT_PAIRED -> setBackgroundResource(R.drawable.btn_state_not_paired)

            State.DISCONNECTED -> setBackgroundResource(R.drawable.btn_state_disconnected)

            State.SEARCHING -> startSearching()

            State.CONNECTED -> {
                setBatteryLevel(batteryLevel)
            }
        }
    }

    private fun reset() {
        findViewById<ImageView>(R.id.batteryLevelView).visibility = View.GONE
        rotation = 0f
        // Ending the animator stops a search spin left running from an earlier state.
        imageViewObjectAnimator.end()
    }

    private fun startSearching() {
        setBackgroundResource(R.drawable.btn_state_searching)
        imageViewObjectAnimator.setTarget(this)
        imageViewObjectAnimator.start()
    }

    private fun setBatteryLevel(batteryLevel: Int) {
        setBackgroundResource(R.drawable.btn_state_connected)
        updateBatteryStatus(batteryLevel)
    }

    private fun updateBatteryStatus(batteryLevel: Int) {
        if (DEBUG) Log.d(DeviceStatefulButton.TAG, "updateBatteryStatus battery: $batteryLevel")
        val bitmap = BitmapFactory.decodeResource(resources, R.drawable.btn_battery_fill)
        // Integer math scales the width by percent: a 200px fill at level 37 gives 200*37/100 =
        // 74px.
        val fillWidth = bitmap.width * batteryLevel/100
        // Crops from the left edge. A width under 1, as at level 0, is raised to 1 because
        // createBitmap rejects zero width. Levels above 100 ask for a crop wider than the source,
        // which createBitmap refuses.
        val centeringFillBitmap = Bitmap.createBitmap(bitmap, 0, 0, if (fillWidth < 1) 1 else fillWidth, bitmap.height)
        findViewById<ImageView>(R.id.batteryLevelView).apply {
            visibility = View.VISIBLE
            setImageBitmap(centeringFillBitmap)
        }
    }
}
