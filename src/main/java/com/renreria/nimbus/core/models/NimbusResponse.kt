package com.renreria.nimbus.core.models

/**
 * Constructors are internal, so only this module creates results. Error is typed Nothing, so with
 * `out T` it fits any NimbusResponse<T>.
 */
sealed class NimbusResponse<out T> {

    /**
     * Represents a "successful" response - the request has successfully completed
     * and the wanted data is returned.
     *
     * @param result Wanted data
     */
    class Success<out T> internal constructor(
        val result: T
    ) : NimbusResponse<T>()

    /**
     * Represents a "failed" response - the request was unsuccessful, some error occurred
     *
     * @param error The error message returned - see [NimbusCloudError]
     */
    class Error internal constructor(
        val error: NimbusCloudError
    ) : NimbusResponse<Nothing>()
}
