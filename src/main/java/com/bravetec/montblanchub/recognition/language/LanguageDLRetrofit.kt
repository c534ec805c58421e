/*
 * This is a Retrofit interface that fetches a file from a full URL, streaming the body instead of
 * buffering it.
 */
package com.bravetec.montblanchub.recognition.language

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

interface LanguageDLRetrofit {
    @Streaming
    @GET
    fun downloadFileByUrl(@Url fileUrl: String): Call<ResponseBody>
}
