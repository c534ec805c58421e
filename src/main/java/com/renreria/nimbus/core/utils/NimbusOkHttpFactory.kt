package com.renreria.nimbus.core.utils

import okhttp3.OkHttpClient

/**
 * Every Nimbus client is built from one shared client, so they share its connection pool and threads.
 */
object NimbusOkHttpFactory {

    private val client by lazy { OkHttpClient() }

    fun create(): OkHttpClient.Builder = client.newBuilder()
}
