/*
 * Declares a Retrofit GET that puts the stream name into the storage/applicationNames path and
 * returns the raw response.
 */
package com.renreria.nimbus.authentication.client

import io.reactivex.Single
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path

internal interface ApplicationStreamApi {
    @GET("storage/applicationNames/{stream}")
    fun sendActivateStreamRequest(@Path("stream") appStream: String): Single<Response<String>>
}
