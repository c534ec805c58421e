/*
 * Sets up process-wide services when the application starts. It clears the export cache on a
 * background coroutine, initializes authentication and the cloud manager, and seeds a default
 * template on one variant. It then configures sync, tools, the smartpad service flag, connectivity
 * tracking and the update manager, all in onCreate in a fixed order. The cache cleanup is launched
 * asynchronously, so it may still be running while the later steps continue.
 */
package com.renreria.mate

import android.app.Application
import androidx.lifecycle.ProcessLifecycleOwner
import com.renreria.cloud.manager.RenreriaCloud
import com.renreria.mate.cloud.sync.CloudSyncSchedulerImpl
import com.renreria.mate.cloud.updateUserId
import com.renreria.mate.connectivity.ConnectivityStateChangeReceiver
import com.renreria.mate.connectivity.SmartpadServiceState
import com.renreria.mate.connectivity.isSmartpadTransferAllowed
import com.renreria.mate.criticalupdate.UpdateManager
import com.renreria.mate.preferences.MateConfiguration
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.templates.TemplateProvider
import com.renreria.mate.tools.ToolsConfig
import com.renreria.mate.util.ExportUtils
import com.renreria.mate.util.Utils
import com.renreria.nimbus.authentication.NimbusAuthenticator
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MateApp : Application() {

    override fun onCreate() {
        super.onCreate()

        cleanup()
        initializeCloudManager()
        initializeTemplates()
        CloudSyncSchedulerImpl.getInstance(this)
        ToolsConfig.initValues(this)
        SmartpadServiceState.serviceEnabled = isSmartpadTransferAllowed(this)

        val connectivityStateChangeReceiver = ConnectivityStateChangeReceiver(this)
        // Binding to the process lifecycle owner means the receiver follows the whole app's
        // foreground and background state rather than any single activity.
        connectivityStateChangeReceiver.bindToLifecycle(ProcessLifecycleOwner.get())

        UpdateManager.init(this, MateConfiguration.renreriaCloudUrl, "4.1.3.5")

    }

    private fun initializeCloudManager() {
        // Initialization runs before NimbusAuthenticator is passed to updateUserId on the next
        // line.
        NimbusAuthenticator.init(this)
        RenreriaCloud.getCloudManager(this, MateConfiguration.cloudConfig)
                .updateUserId(this, NimbusAuthenticator)
    }

    private fun initializeTemplates() {
        val appPreferences = Preferences.getAppPreferences(this)
        if (Utils.isBravetecVariant()) {
            // The template is set, and the database initialized, only when no default template is
            // stored yet.
            if (appPreferences.defaultTemplate == null) {
                appPreferences.defaultTemplate = "__blank__"
                TemplateProvider.getInstance(this).initializeDatabase(this)
            }
        }
    }

    private fun cleanup() {
        // GlobalScope ties this job to no lifecycle, and onCreate does not wait for it.
        GlobalScope.launch {
            ExportUtils.clearCacheDir(this@MateApp)
        }
    }
}
