/*
 * Declares the RenreriaID backend calls as a Retrofit interface. Each method returns a Single that
 * emits the raw Retrofit Response, so callers check the status and body themselves. Paths are
 * relative and resolve against the client's base URL.
 */
package com.renreria.authentication.client

import com.renreria.nimbus.authentication.models.responses.AuthTokenResponse
import com.renreria.nimbus.authentication.models.responses.CountriesResponse
import com.renreria.nimbus.authentication.models.requests.EmailAvailabilityRequest
import com.renreria.nimbus.authentication.models.responses.EmailAvailabilityResponse
import com.renreria.nimbus.authentication.models.requests.LoginRequest
import com.renreria.nimbus.authentication.models.requests.SignUpRequest
import io.reactivex.Single
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

private const val URL_PATH_API = "api"
private const val USER_PATH = "wacomid/users"

private const val AUTHORIZATION = "Authorization"

/**
 * Interface of RenreriaID backend requests.
 */
internal interface RenreriaIdApi {
    /**
     * Retrofit substitutes appStream into the {stream} segment, and sends bearerSid unchanged as
     * the Authorization header value.
     */
    @GET("$URL_PATH_API/activate-stream/{stream}")
    fun sendActivateStreamRequest(
        @Header(AUTHORIZATION) bearerSid: String,
        @Path("stream") appStream: String
    ): Single<Response<String>>

    /**
     * The user endpoints share USER_PATH, so this call resolves to wacomid/users/nomenclature.
     */
    @GET("$USER_PATH/nomenclature")
    fun getCountries(): Single<Response<CountriesResponse>>

    /**
     * The request bodies here are serialized by the converter that Retrofit is configured with.
     */
    @POST("$USER_PATH/email-check")
    fun checkEmailAvailability(@Body request: EmailAvailabilityRequest): Single<Response<EmailAvailabilityResponse>>

    @POST("$USER_PATH/register")
    fun signUp(@Body request: SignUpRequest): Single<Response<AuthTokenResponse>>

    @POST("$USER_PATH/login")
    fun login(@Body request: LoginRequest): Single<Response<AuthTokenResponse>>

    /**
     * The old token travels only in the Authorization header. This call sends no body.
     */
    @GET("$USER_PATH/refresh-access-token")
    fun refreshAccessToken(@Header(AUTHORIZATION) bearerOldAccessToken: String): Single<Response<AuthTokenResponse>>
}
