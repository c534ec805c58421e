/*
 * Models the JSON body whose mate.android field carries the minimum Android app version string.
 */
package com.renreria.mate.criticalupdate

import com.google.gson.annotations.SerializedName

data class AppVersionResponse(
    @SerializedName("mate")
    val mate: Mate
) {
    data class Mate(
        @SerializedName("android")
        val android: String
    )
}
