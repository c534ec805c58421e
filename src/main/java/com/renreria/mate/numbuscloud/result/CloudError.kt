/*
 * Models the failures a cloud call can report as a closed hierarchy, so a when over CloudError can
 * cover every case. Server failures carry an HTTP status code from the companion constants. The
 * other kinds describe timeouts, per-document and batch failures, local storage and unexpected
 * exceptions. CloudSyncError can nest another CloudError as its cause.
 */
package com.renreria.mate.numbuscloud.result

@Suppress("MagicNumber")
sealed class CloudError(open val message: String? = null) {

    companion object {
        const val ERROR_CODE_BAD_REQUEST = 400
        const val ERROR_CODE_UNAUTHORIZED = 401
        const val ERROR_CODE_NOT_FOUND = 404
        const val ERROR_CODE_INTERNAL_SERVER_ERROR = 500
    }

    // Error thrown from the server
    sealed class ServerError(open val code: Int, override val message: String? = null) :
        CloudError(message) {
        data class NotFound(override val message: String?) :
            ServerError(ERROR_CODE_NOT_FOUND, message)

        /**
         * Singleton with a null message, since ServerError's message defaults to null.
         */
        object Unauthorized : ServerError(ERROR_CODE_UNAUTHORIZED)
        data class BadRequest(val json: String, override val message: String?) :
            ServerError(ERROR_CODE_BAD_REQUEST, message)

        data class InternalServerError(override val message: String?) :
            ServerError(ERROR_CODE_INTERNAL_SERVER_ERROR, message)

        /**
         * Takes any status code as given, so a status such as 503 with no dedicated subclass keeps
         * its value.
         */
        data class HttpError(override val code: Int, override val message: String?) : ServerError(
            code,
            message
        )
    }

    object ConnectionTimedOut : CloudError()

    /**
     * Keeps its text in errorMessage, and the inherited message stays null.
     */
    data class DocumentApiError(
        val errorMessage: String,
        val nimbusId: String,
        val legacyId: String,
        val versionNumber: Int
    ) : CloudError()

    data class GroupApiError(
        val errorMessage: String,
        val nimbusId: String,
        val legacyId: String,
        val lastModified: String
    )

    data class CloudSyncError(
        val cause: CloudError? = null,
        val hasContentChanges: Boolean = false,
        override val message: String? = null,
    ) : CloudError(message)

    /**
     * A batched step had a failing batch; hasSucceededBatches tells whether another batch went through.
     */
    sealed class BatchOperationError : CloudError() {
        data class NewDocumentError(val hasSucceededBatches: Boolean) : BatchOperationError()
        data class UpdateDocumentError(val hasSucceededBatches: Boolean) : BatchOperationError()
    }

    /** The local store could not take a downloaded document. */
    class StorageError : CloudError()

    /**
     * The message is kept apart from the exception, and both default to null.
     */
    data class Unknown(
        val exception: Exception? = null,
        override val message: String? = null
    ) : CloudError(message)
}
