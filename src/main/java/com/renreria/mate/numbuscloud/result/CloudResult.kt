/*
 * Holds either data or an error and can only be built through the factories. Success may carry
 * null data, so isSuccess checks only error.
 */
package com.renreria.mate.numbuscloud.result

class CloudResult<out T> private constructor(val data: T?, val error: CloudError?) {

    companion object {
        fun <T : Any> success(data: T?): CloudResult<T> =
            CloudResult(data = data, error = null)

        fun <T : Any> failure(error: CloudError): CloudResult<T> =
            CloudResult(data = null, error = error)
    }

    val isSuccess: Boolean get() = error == null
}
