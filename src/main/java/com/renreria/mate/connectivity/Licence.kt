/*
 * Loads the bundled licence asset and passes its bytes to LicenseBootstrap, with a coroutine mutex
 * guarding the one-time setup.
 */
package com.renreria.mate.connectivity

import android.content.Context
import com.renreria.bootstrap.lib.LicenseBootstrap
import com.renreria.bootstrap.lib.LicenseTokenException
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal object Licence {

    private var isInitialized: Boolean = false
    private val mutex = Mutex()

    /**
     * The mutex is held across both the check and the load, so concurrent callers wait and only
     * the first successful call does the work. If reading or validation throws, the flag stays
     * false and the next call tries again.
     */
    suspend fun initialize(context: Context) = mutex.withLock {
        if (!isInitialized) {
            withContext(Dispatchers.IO) {
                val assetManager = context.assets
                try {
                    val license = assetManager.open("license.lic")
                    val applicationContext = context.applicationContext
                    LicenseBootstrap.initLicense(applicationContext, LicenseBootstrap.readFully(license))
                    isInitialized = true
                } catch (e: IOException) {
                    e.printStackTrace()
                } catch (e: LicenseTokenException) {
                    e.printStackTrace()
                }
            }
        }
    }

}
