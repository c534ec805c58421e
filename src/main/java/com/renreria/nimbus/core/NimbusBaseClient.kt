package com.renreria.nimbus.core

import com.renreria.nimbus.core.models.NimbusResponseWrapper
import com.renreria.nimbus.core.utils.AccessTokenProvider
import com.renreria.nimbus.core.utils.HttpLogLevel
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * Represents a base class for Nimbus network clients.
 *
 * @param baseUrl The base URL of the Nimbus network endpoint.
 */
open class NimbusBaseClient(private val baseUrl: String? = null) {

    /**
     * Creates a Nimbus API client using the provided service class and access token provider.
     *
     * @param T The type of the Nimbus API service.
     * @param path Optional path to append to the base URL.
     * @param service The interface or class representing the Nimbus API service.
     * @param accessTokenProvider Optional access token provider for authentication.
     * @param httpLogLevel Optional logging level for HTTP requests.
     * @return An instance of the Nimbus API client.
     */
    fun <T> createClient(
        path: String? = null,
        service: Class<T>,
        accessTokenProvider: AccessTokenProvider? = null,
        httpLogLevel: HttpLogLevel? = null
    ): T {
        // A null baseUrl falls back to the default host, and a null path becomes "", so the base
        // URL is used unchanged.
        return NimbusServiceFactory.create(
            baseUrl = baseUrl ?: "https://api.service.example/",
            path = path ?: "",
            accessTokenProvider = accessTokenProvider,
            endpoint = service,
            httpLogLevel = httpLogLevel
        )
    }

    /**
     * Submits a suspending API request and returns the result wrapped in a [NimbusResponseWrapper].
     *
     * @param T The type of the response data.
     * @param apiCall The suspending API call to be executed.
     * @return A [NimbusResponseWrapper] representing the result of the API call.
     */
    @Suppress("SwallowedException")
    protected suspend fun <T : Any> submitRequest(
        apiCall: suspend () -> T
    ): NimbusResponseWrapper<T> {
        // The call runs on the IO dispatcher, so blocking work inside apiCall does not tie up the
        // caller's thread.
        return withContext(Dispatchers.IO) {
            try {
                // Catch order matters: the two specific types must come before the Exception
                // catch-all, or they would be reported as GeneralError.
                NimbusResponseWrapper.Success(apiCall.invoke())
            } catch (ex: HttpException) {
                // Retrofit throws HttpException for non-2xx responses, so this case means the
                // server answered.
                NimbusResponseWrapper.NimbusServerError(ex)
            } catch (ex: UnknownHostException) {
                // A failed host lookup, usually from no connectivity, is kept separate from server
                // errors.
                NimbusResponseWrapper.NetworkError(ex)
            } catch (ex: Exception) {
                NimbusResponseWrapper.GeneralError(ex)
            }
        }
    }
}
