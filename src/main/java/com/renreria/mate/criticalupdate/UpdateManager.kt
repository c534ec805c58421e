/*
 * Checks the installed version against a remotely published minimum and, while it is below, covers
 * every started activity with a non-cancelable dialog linking to the store. init must run first to
 * wire the service, preferences and lifecycle hooks. Each process resume fetches and caches the
 * minimum, falling back to the cache on failure. The verdict is published in updateRequired, which
 * is cleared on pause.
 */
package com.renreria.mate.criticalupdate

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ProcessLifecycleOwner
import com.renreria.mate.preferences.AppPreferences
import com.renreria.mate.preferences.Preferences

object UpdateManager {

    private const val STORE_URL_FORMAT = "market://details?id=%s"
    private const val STORE_WEB_URL_FORMAT = "https://play.google.com/store/apps/details?id=%s"

    private const val VERSION_DELIMITER = '.'

    /**
     * Holds true or false after a check, and null from process pause until the next result
     * arrives.
     */
    val updateRequired = MutableLiveData<Boolean>()
    private val isUpdateRequired: Boolean
        get() = updateRequired.value ?: false

    private lateinit var appPreferences: AppPreferences
    private lateinit var updateService: CriticalUpdateService
    private lateinit var appVersion: String
    /**
     * The last started activity not yet stopped; while it is null, a verdict is only stored and is
     * shown at the next start.
     */
    private var currentActivity: Activity? = null
    private var forceUpdateDialog: AlertDialog? = null

    private val activityLifecycleCallbacks = object : DefaultActivityLifecycleCallbacks {
        // A started activity gets the dialog at once if the last verdict required it.
        override fun onActivityStarted(activity: Activity) {
            currentActivity = activity
            if (isUpdateRequired) {
                showForceUpdateDialog(activity)
            }
        }

        // Identity check: another activity's stop can arrive after the next one started and must
        // not clear it.
        override fun onActivityStopped(activity: Activity) {
            if (currentActivity == activity) {
                currentActivity = null
            }
        }
    }

    // Listening to application lifecycle to update data each time user get back to the app
    private val lifecycleObserver = object : DefaultLifecycleObserver {
        override fun onResume(owner: LifecycleOwner) {
            requestAppVersion()
        }

        override fun onPause(owner: LifecycleOwner) {
            // Makes isUpdateRequired false until the resume fetch answers, so activities started
            // meanwhile get no stale dialog.
            updateRequired.value = null
        }
    }

    fun init(application: Application, baseUrl: String, appVersion: String) {
        updateService = CriticalUpdateService(baseUrl)
        this.appVersion = appVersion
        appPreferences = Preferences.getAppPreferences(application)
        application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks)
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
    }

    private fun requestAppVersion() {
        updateService.requestAppVersion(object : CriticalUpdateService.Callback {
            override fun onMinVersionReceived(minVersion: String) {
                appPreferences.appMinVersion = minVersion
                showForceUpdateDialog(minVersion)
            }

            override fun onFailure() {
                // With nothing cached, the empty string parses to [0], so no update is reported
                // for non-negative app versions.
                showForceUpdateDialog(appPreferences.appMinVersion.orEmpty())
            }
        })
    }

    private fun showForceUpdateDialog(minVersion: String) {
        // setValue is main-thread only; Retrofit on Android runs enqueue callbacks on the main
        // thread.
        updateRequired.value = checkIfUpdateIsRequired(minVersion)
        if (isUpdateRequired) {
            currentActivity?.let {
                showForceUpdateDialog(it)
            }
        }
    }

    private fun showForceUpdateDialog(context: Context) {
        forceUpdateDialog?.let {
            // A dialog left on a destroyed activity is detached, and dismissing it would throw.
            if (it.isShowing && it.window?.decorView?.isAttachedToWindow == true) {
                it.dismiss()
            }
        }
        forceUpdateDialog = AlertDialog.Builder(context).setTitle(R.string.force_update_dialog_title)
            .setMessage(R.string.force_update_dialog_message)
            .setPositiveButton(R.string.update_btn) { _, _ ->
                createStoreIntent(context)?.let {
                    context.startActivity(it)
                }
            }.setCancelable(false).show()
    }

    internal fun createStoreIntent(context: Context): Intent? {
        val packageManager = context.packageManager
        val packageName = context.packageName
        val storeUrl = String.format(STORE_URL_FORMAT, packageName)
        // Prefers the store app's market: link and falls back to the web page. It yields null if
        // neither resolves, which leaves the button inert.
        return createStoreIntent(packageManager, storeUrl) ?: createStoreIntent(
            packageManager,
            String.format(STORE_WEB_URL_FORMAT, packageName)
        )
    }

    private fun createStoreIntent(packageManager: PackageManager, url: String): Intent? {
        val uri = Uri.parse(url)
        val webIntent = Intent(Intent.ACTION_VIEW, uri)
        // Only return the intent if some app can open the link.
        val list = packageManager.queryIntentActivities(
            webIntent,
            0
        )
        return if (list.size > 0) {
            webIntent
        } else {
            null
        }
    }

    private fun checkIfUpdateIsRequired(minVersion: String): Boolean {
        val minVersions = splitVersionString(minVersion)
        val appVersions = splitVersionString(appVersion)
        // Compares numerically, section by section, with missing app sections counted as 0, and
        // the first difference decides. Min 2.10 vs app 2.9 gives 10 > 9, so true. Min 2.1 vs app
        // 2.1.3 matches every min section, so false.
        minVersions.forEachIndexed { index, minVersionSection ->
            val appVersionSection = appVersions.getOrElse(index) { 0 }
            if (minVersionSection > appVersionSection) {
                return true
            } else if (minVersionSection < appVersionSection) {
                return false
            }
        }
        return false
    }

    private fun splitVersionString(version: String) =
        version.split(VERSION_DELIMITER).map { versionPart ->
            versionPart.toIntOrNull() ?: 0
        }
}
