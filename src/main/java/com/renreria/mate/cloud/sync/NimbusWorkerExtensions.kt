/*
 * Stores a cloud sync failure as one integer code in WorkManager output data, and reads that code
 * back from a worker's result.
 */
package com.renreria.mate.cloud.sync

import androidx.work.Data
import com.renreria.mate.numbuscloud.result.CloudError

/**
 * NimbusCloudError codes to be passed on the WorkManager outputData to signal the error result.
 */
const val CLOUD_ERROR_NETWORK_ERROR = 1000
const val CLOUD_ERROR_OTHER = 3000
const val CLOUD_ERROR_BAD_REQUEST = 2400
const val CLOUD_ERROR_UNAUTHORIZED = 2401
const val CLOUD_ERROR_SERVER_ERROR = 2500

const val WORKER_RESPONSE_KEY_ERROR = "sync.error"

fun CloudError.toWorkerOutputData(): Data {
    // Only the four listed subtypes get their own code. Any other CloudError becomes 3000; for
    // example, Unauthorized gives 2401.
    val errorCode = when (this) {
        is CloudError.ConnectionTimedOut -> CLOUD_ERROR_NETWORK_ERROR
        is CloudError.ServerError.Unauthorized -> CLOUD_ERROR_UNAUTHORIZED
        is CloudError.ServerError.BadRequest -> CLOUD_ERROR_BAD_REQUEST
        is CloudError.ServerError.InternalServerError -> CLOUD_ERROR_SERVER_ERROR
        else -> CLOUD_ERROR_OTHER
    }
    return Data.Builder()
            .putInt(WORKER_RESPONSE_KEY_ERROR, errorCode)
            .build()

}

fun Data.getCloudErrorCode(): Int {
    // Returns -1 when the data has no value under the error key.
    return getInt(WORKER_RESPONSE_KEY_ERROR, -1)
}
