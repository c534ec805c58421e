/*
 * Gson-mapped error report that pairs optional error details with the required application name,
 * version and platform of the reporting client.
 */
package com.renreria.mate.numbuscloud.models

import com.google.gson.annotations.SerializedName

/**
 * errorCode defaults to 0 but stays nullable, so an explicit null still reaches the serialized
 * report.
 */
data class ErrorReport(
    /**
     * error code
     */
    @SerializedName("errorCode") val errorCode: Int? = 0,

    /**
     * error description
     */
    @SerializedName("description") val description: String? = null,

    /**
     * error stack trace information
     */
    @SerializedName("stackTrace") val stackTrace: String? = null,

    /**
     * application name
     */
    @SerializedName("applicationName") val applicationName: String,

    /**
     * application version
     */
    @SerializedName("applicationVersion") val applicationVersion: String,

    /**
     * platform name
     */
    @SerializedName("platform") val platform: String
) {
    companion object {
        /**
         * String usable as the platform value; nothing here fills it in automatically, so callers
         * must pass it themselves.
         */
        const val PLATFORM_ANDROID = "Android"
    }
}
