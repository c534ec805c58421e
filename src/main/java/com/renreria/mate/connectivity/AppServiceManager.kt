/*
 * Starts and stops the foreground SmartpadService, and keeps one process-wide volatile flag
 * recording whether a start has been sent. startSmartpadService checks pairing, onboarding and the
 * enabled switch, then on a background coroutine initializes Licence before trying the start. Only
 * the synchronized start sets the flag, and only setServiceStopped clears it, so a later start
 * sends the activate intent again only after that reset.
 */
package com.renreria.mate.connectivity

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import com.renreria.mate.preferences.Preferences
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AppServiceManager {

    companion object {

        private val DEBUG: Boolean = false

        private val TAG = AppServiceManager::class.java.simpleName

        @Volatile
        private var isServiceRunning: Boolean = false

        @JvmStatic
        fun startSmartpadService(context: Context) {
            val devicePreferences = Preferences.getDevicePreferences(context)
            if (devicePreferences.hasPairedDevice()) {
                val preferences = Preferences.getAppPreferences(context)

                if (preferences.isOnBoardingCompleted()) {
                    if (SmartpadServiceState.serviceEnabled) {
                        // GlobalScope ties this coroutine to no lifecycle, and Licence.initialize
                        // finishes before the start is tried.
                        GlobalScope.launch {
                            Licence.initialize(context)
                            startSmartpadServiceAsync(context)
                        }
                    }
                }
            }
        }


        /**
         * Synchronizing on the companion makes the check-then-set of isServiceRunning atomic, so
         * two coroutines cannot both send activate.
         */
        @Synchronized
        private fun startSmartpadServiceAsync(context: Context) {
            if (DEBUG) Log.e(TAG, "startSmartpadService: isServiceRunning: $isServiceRunning ")
            // "!= false" lets a null (not yet known) precondition value through; only an explicit
            // false blocks the start.
            if (!isServiceRunning && SmartpadConnectivityState.areSmartpadPreconditionsSatisfied.value != false) {
                isServiceRunning = true

                val intent = Intent(context, SmartpadService::class.java)
                intent.action = "com.bravetec.montblanchub.connectivity.SparkService.activate"
                ContextCompat.startForegroundService(context, intent)
            }
        }

        @JvmStatic
        fun stopSmartpadService(context: Context) {
            if (DEBUG) Log.e(TAG, "stopSmartpadService: isServiceRunning: $isServiceRunning")
            // Sends the deactivate intent only when a start was recorded; the flag itself stays
            // set.
            if (!isServiceRunning) {
                return
            }

            val intent = Intent(context, SmartpadService::class.java)
            intent.action = "com.bravetec.montblanchub.connectivity.SparkService.deactivate"
            context.stopService(intent)
        }

        /**
         * Resets the flag so that the next start call can send the activate intent again.
         */
        internal fun setServiceStopped() {
            if (DEBUG) Log.e(TAG, "setSmartpadServiceStopped")
            isServiceRunning = false
        }
    }
}
