package com.renreria.nimbus.core.models

import retrofit2.HttpException
import java.net.UnknownHostException

/**
 * Only this module builds these cases, split by the caught exception: HttpException means the
 * server answered with an error, UnknownHostException means the host could not be resolved, and
 * any other Exception lands in GeneralError. Being sealed, a `when` over it must handle all four.
 */
sealed class NimbusResponseWrapper<out T> {

    /**
     * Represents a "successful" response - the request has successfully completed and wanted data is returned.
     *
     * @param result The requested data
     */
    internal class Success<out T> internal constructor(
        val result: T
    ) : NimbusResponseWrapper<T>()

    /**
     * Represents a Nimbus Server error -  the request was unsuccessful, request has reached the server but failed to process data or user is not authorized to get the data.
     *
     * @param exception The error message describing what went wrong
     */
    internal class NimbusServerError internal constructor(
        val exception: HttpException
    ) : NimbusResponseWrapper<Nothing>()


    /**
     * Represents a network error - the request was unsuccessful, probably to the unstable connection
     *
     * @param exception The error message describing what went wrong
     */
    internal class NetworkError internal constructor(
        val exception: UnknownHostException
    ) : NimbusResponseWrapper<Nothing>()

    /**
     * Represents a general unknown error - the request was unsuccessful for unknown reason
     *
     * @param exception The error message describing what went wrong
     */
    internal class GeneralError internal constructor(
        val exception: Exception
    ) : NimbusResponseWrapper<Nothing>()
}
