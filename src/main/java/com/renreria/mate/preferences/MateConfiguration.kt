/*
 * Picks every server URL and the cloud-sync configuration once, when the companion object
 * initializes. Each URL chooses its staging or production constant by isStaging, and all but
 * nimbusCloudUrl go through serverUrl, so the mate.server property can redirect them. Two
 * CloudConfiguration objects are built that share the sync URL and the globals root. The variant
 * check then picks one of them, along with its matching stream name.
 */
package com.renreria.mate.preferences

import com.renreria.cloud.utils.CloudConfiguration
import com.renreria.mate.util.Utils

class MateConfiguration {

    companion object {
        private const val APP_ROOT_MATE = "__mate__"
        private const val APP_STREAM_MATE = "mate"
        private const val APP_ROOT_BRAVETEC = "__bravetec__"
        private const val APP_STREAM_BRAVETEC = "bravetec"
        /**
         * Listed in both configurations' app roots, next to each app's own root.
         */
        private const val APP_ROOT_GLOBALS = "__globals__"

        private const val NIMBUS_CLOUD_URL_PROD = "https://cloud.vendor.example/storage/"
        private const val NIMBUS_CLOUD_URL_STAGE = "https://stage-cloud.vendor.example/storage/"
        private const val RENRERIA_CLOUD_URL_PROD = "https://cloud.vendor.example/app-data/"
        private const val RENRERIA_CLOUD_URL_STAGE = "https://stage-cloud.vendor.example/app-data/"

        private const val INKSPACE_SERVICES_BASE_URL_PROD = "https://notes.vendor.example"
        private const val INKSPACE_SERVICES_BASE_URL_STAGE = "https://stage-notes.vendor.example"

        private const val INKSPACE_API_SERVICES_BASE_URL_PROD = "https://api-notes.vendor.example"
        private const val INKSPACE_API_SERVICES_BASE_URL_STAGE = "https://stage-api-notes.vendor.example"

        private const val URL_VIDEO_LOCATION_PRODUCTION = "https://notes.vendor.example/beta/video/"
        private const val URL_VIDEO_LOCATION_STAGING = "https://stage-notes.vendor.example/v3/video/"

        private const val URL_SYNC_PRODUCTION = "wss://api-notes.vendor.example/sync"
        private const val URL_SYNC_STAGING = "wss://stage-api-notes.vendor.example/sync"

        /**
         * A constant flag; every URL below is chosen from it during initialization and never
         * chosen again.
         */
        private val isStaging = false

        /**
         * The system property mate.server ("scheme://host[:port]"), when set, takes the place of the
         * scheme and host of a server URL (a websocket URL takes ws and the port after it); unset, the URL stays.
         */
        @JvmStatic
        fun serverUrl(url: String): String = System.getProperty("mate.server")?.let { server ->
            url.replaceFirst(Regex("^[a-z]+://[^/]+"), if (url.startsWith("ws")) Regex("^http(.*:)(\\d+)$").replace(server) { "ws${it.groupValues[1]}${it.groupValues[2].toInt() + 1}" }.replaceFirst(Regex("^http"), "ws") else server)
        } ?: url

        @JvmStatic
        val inskapceBaseUrl = serverUrl(if (isStaging) INKSPACE_SERVICES_BASE_URL_STAGE else INKSPACE_SERVICES_BASE_URL_PROD)

        @JvmStatic
        val inskapceApiBaseUrl =
            serverUrl(if (isStaging) INKSPACE_API_SERVICES_BASE_URL_STAGE else INKSPACE_API_SERVICES_BASE_URL_PROD)

        @JvmStatic
        val videoLocationUrl =
            serverUrl(if (isStaging) URL_VIDEO_LOCATION_STAGING else URL_VIDEO_LOCATION_PRODUCTION)

        @JvmStatic
        val renreriaCloudUrl = serverUrl(if (isStaging) RENRERIA_CLOUD_URL_STAGE else RENRERIA_CLOUD_URL_PROD)
        /**
         * Not passed through serverUrl, so mate.server leaves this URL unchanged.
         */
        @JvmStatic
        val nimbusCloudUrl = if (isStaging) NIMBUS_CLOUD_URL_STAGE else NIMBUS_CLOUD_URL_PROD

        private val syncUrl =
            serverUrl(if (isStaging) URL_SYNC_STAGING else URL_SYNC_PRODUCTION)

        /**
         * Both configurations are built at initialization whatever the variant. Both reuse
         * syncUrl, which is declared above, so it is already set here.
         */
        private val mateConfig =
            CloudConfiguration.Builder().setAppRoot(APP_ROOT_MATE).setAppStream(APP_STREAM_MATE)
                .setSyncUrl(syncUrl)
                .setAppRoots(APP_ROOT_MATE, APP_ROOT_GLOBALS)
                .create()

        private val bravetecConfig =
            CloudConfiguration.Builder().setAppRoot(APP_ROOT_BRAVETEC).setAppStream(APP_STREAM_BRAVETEC)
                .setSyncUrl(syncUrl)
                .setAppRoots(APP_ROOT_BRAVETEC, APP_ROOT_GLOBALS)
                .create()

        /**
         * Computed by Utils on every read.
         */
        val isBravetecVariant: Boolean
            get() =
                Utils.isBravetecVariant()

        /**
         * appStream and cloudConfig both test isBravetecVariant, so the stream always matches the
         * chosen configuration. Both are stored at initialization; the getter is not re-read
         * later.
         */
        @JvmStatic
        val appStream: String = if (isBravetecVariant) APP_STREAM_BRAVETEC else APP_STREAM_MATE

        @JvmStatic
        val cloudConfig: CloudConfiguration = if (isBravetecVariant) bravetecConfig else mateConfig
    }
}
