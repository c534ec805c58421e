/*
 * Declares the Retrofit endpoints for the country list, the email availability check,
 * registration, login and access token refresh. Each call returns an RxJava Single wrapping the
 * full Retrofit Response, so callers can read the HTTP status and error body as well as the parsed
 * result. Request bodies are the Gson-annotated request models, and the three token calls share
 * AuthTokenResponse.
 */
package com.renreria.nimbus.authentication.client

import com.renreria.nimbus.authentication.models.requests.EmailAvailabilityRequest
import com.renreria.nimbus.authentication.models.requests.LoginRequest
import com.renreria.nimbus.authentication.models.requests.RefreshTokenRequest
import com.renreria.nimbus.authentication.models.requests.SignUpRequest
import com.renreria.nimbus.authentication.models.responses.AuthTokenResponse
import com.renreria.nimbus.authentication.models.responses.CountriesResponse
import com.renreria.nimbus.authentication.models.responses.EmailAvailabilityResponse
import io.reactivex.Single
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Interface to keep API endpoints
 */
internal interface RenreriaIdApi {

    /**
     * Annotation arguments must be compile-time constants, so these prefixes are const values
     * joined to each path by string templates.
     */
    companion object {
        /**
         * Prefix for account endpoints: the country list and the email check.
         */
        private const val USER_PATH = "wacomid/users"
        /**
         * Prefix for registration, login and token refresh.
         */
        private const val NIMBUS_PATH = "wacomid/nimbus"
    }

    @GET("$USER_PATH/nomenclature")
    fun getCountries(): Single<Response<CountriesResponse>>

    @POST("$USER_PATH/email-check")
    fun checkEmailAvailability(@Body request: EmailAvailabilityRequest): Single<Response<EmailAvailabilityResponse>>

    @POST("$NIMBUS_PATH/register")
    fun signUp(@Body request: SignUpRequest): Single<Response<AuthTokenResponse>>

    /**
     * Credentials go in the JSON body, while the getBeijingToken flag is sent in the query string,
     * for example "?getBeijingToken=true".
     */
    @POST("$NIMBUS_PATH/login")
    fun login(@Body request: LoginRequest, @Query("getBeijingToken") getBeijingToken: Boolean): Single<Response<AuthTokenResponse>>


    /**
     * The refresh token is sent in the body under the key "refreshToken".
     */
    @POST("$NIMBUS_PATH/refresh-access-token")
    fun refreshAccessToken(@Body request: RefreshTokenRequest): Single<Response<AuthTokenResponse>>
}
