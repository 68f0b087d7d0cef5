/*
 * Supplies what SDK service calls share: the base URL, a Gson instance and an OkHttp client that
 * sends the app's key.
 */
package com.meltaro.sdk.utilities

import android.content.Context
import com.google.gson.Gson
import okhttp3.OkHttpClient

/**
 * HTTP access to the SDK service. The system property meltaro.serviceUrl, read per request, points
 * it at another service than the default one.
 */
open class Network {

    companion object {
        private const val BASE_URL = "https://mobile.sdk-service.example/"
        private const val SDK_KEY_HEADER = "x-api-key"
    }

    /**
     * The default URL ends with a slash, so callers append paths such as "v1/api/setup" without
     * one.
     */
    protected fun serviceUrl(): String = System.getProperty("meltaro.serviceUrl") ?: BASE_URL

    fun getGson(): Gson = Gson()

    fun getFMSDKOkHttpClient(context: Context, sdkKey: String): OkHttpClient =
        OkHttpClient.Builder()
            .addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().header(SDK_KEY_HEADER, sdkKey).build())
            }
            .build()
}
