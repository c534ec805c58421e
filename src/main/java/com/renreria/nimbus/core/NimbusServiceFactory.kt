package com.renreria.nimbus.core

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.renreria.nimbus.core.utils.AccessTokenAuthenticator
import com.renreria.nimbus.core.utils.AccessTokenProvider
import com.renreria.nimbus.core.utils.AuthenticationInterceptor
import com.renreria.nimbus.core.utils.HttpLogLevel
import com.renreria.nimbus.core.utils.NimbusOkHttpFactory
import com.renreria.mate.preferences.MateConfiguration
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * Factory for creating instances of Nimbus API services.
 * This class is responsible for creating Retrofit instances with appropriate configuration settings for different Nimbus API endpoints.
 */
object NimbusServiceFactory {

    /**
     * Default connection timeout in seconds
     */
    private const val DEFAULT_CONNECTION_TIMEOUT_SECONDS = 10L

    /**
     * Default read timeout in seconds
     */
    private const val DEFAULT_READ_TIMEOUT_SECONDS = 60L

    /**
     * Gson instance used for JSON serialization and deserialization
     */
    private val gson: Gson = GsonBuilder()
        .setLenient()
        .create()

    /**
     * Creates an instance of a Nimbus API service interface using the provided base URL and OkHttpClient.
     *
     * @param baseUrl The base URL of the Nimbus API.
     * @param path The path of the API endpoint.
     * @param okHttpClient The OkHttpClient instance to be used for making HTTP requests.
     * @param endpoint The interface representing the API endpoints.
     * @return An instance of the Nimbus API service interface.
     */
    fun <T> create(
        baseUrl: String = "https://api.service.example/",
        path: String,
        okHttpClient: OkHttpClient,
        endpoint: Class<T>
    ): T {
        // The path is appended as is. Retrofit rejects a base URL that does not end in '/', so a
        // non-empty path must end with one, as in "v1/".
        return Retrofit.Builder()
            .baseUrl(MateConfiguration.serverUrl(baseUrl + path))
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(okHttpClient)
            .build()
            .create(endpoint)
    }

    /**
     * Creates an instance of a Nimbus API service interface using the provided base URL and an OkHttpClient
     * built from the given authentication and logging settings.
     *
     * @param baseUrl The base URL of the Nimbus API.
     * @param path The path of the API endpoint.
     * @param accessTokenProvider Optional access token provider for authentication.
     * @param endpoint The interface representing the API endpoints.
     * @param httpLogLevel Optional logging level for HTTP requests.
     * @return An instance of the Nimbus API service interface.
     */
    fun <T> create(
        baseUrl: String = "https://api.service.example/",
        path: String,
        accessTokenProvider: AccessTokenProvider? = null,
        endpoint: Class<T>,
        httpLogLevel: HttpLogLevel? = null
    ): T {
        return create(
            baseUrl = baseUrl,
            path = path,
            okHttpClient = getOkHttpClientInstance(
                accessTokenProvider = accessTokenProvider,
                httpLogLevel = httpLogLevel
            ),
            endpoint = endpoint
        )
    }

    /**
     * Retrieves an OkHttpClient instance configured with optional authentication and logging settings.
     *
     * @param accessTokenProvider Provides access tokens for authentication.
     * @param httpLogLevel Sets the logging level for HTTP requests.
     * @return An OkHttpClient instance with specified configurations.
     */
    private fun getOkHttpClientInstance(
        accessTokenProvider: AccessTokenProvider? = null,
        httpLogLevel: HttpLogLevel? = null
    ): OkHttpClient {
        // These timeouts override whatever the factory builder already set: 10 s to connect and 60
        // s between reads.
        val httpClient = NimbusOkHttpFactory.create()
            .readTimeout(DEFAULT_READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .connectTimeout(DEFAULT_CONNECTION_TIMEOUT_SECONDS, TimeUnit.SECONDS)

        // A null level adds no interceptor at all. NONE adds an interceptor that logs nothing.
        if (httpLogLevel != null) {
            val level = when (httpLogLevel) {
                HttpLogLevel.NONE -> HttpLoggingInterceptor.Level.NONE
                HttpLogLevel.BASIC -> HttpLoggingInterceptor.Level.BASIC
                HttpLogLevel.HEADERS -> HttpLoggingInterceptor.Level.HEADERS
                HttpLogLevel.BODY -> HttpLoggingInterceptor.Level.BODY
            }
            // Application interceptors run in the order they are added, so this logs each request
            // before AuthenticationInterceptor handles it.
            httpClient.addInterceptor(HttpLoggingInterceptor().apply {
                this.level = level
            })
        }

        // The interceptor handles every outgoing request. OkHttp calls the authenticator only
        // after a 401 response, so it can retry the request with new credentials.
        if (accessTokenProvider != null) {
            httpClient.addInterceptor(AuthenticationInterceptor(accessTokenProvider))
            httpClient.authenticator(AccessTokenAuthenticator(accessTokenProvider))
        }
        return httpClient.build()
    }
}
