/*
 * Posts the setup request to the SDK service and, on success, saves the providers it names in
 * SetupStore before returning them. Results always come back as a NetworkResponse; exceptions are
 * not thrown to the caller.
 */
package com.meltaro.sdk.setup

import android.content.Context
import com.meltaro.sdk.classes.MeltaroErrorCode
import com.meltaro.sdk.utilities.Network
import com.meltaro.sdk.utilities.NetworkResponse
import com.meltaro.sdk.utilities.TorvoVioLogger
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Asks the SDK service which telematics providers the account has, and keeps the answer.
 */
internal class SetupAPI : Network() {

    fun setup(
        context: Context,
        setupRequest: SetupRequest,
        sdkKey: String,
        setupStore: SetupStore
    ): NetworkResponse<SetupResponse> {
        try {
            val request = Request.Builder()
                .url("${serviceUrl()}v1/api/setup")
                .post(getGson().toJson(setupRequest).toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()))
                .build()
            // execute blocks the calling thread until the service answers, so this must run off
            // the main thread.
            val response = getFMSDKOkHttpClient(context, sdkKey).newCall(request).execute()
            val body = response.body?.string()
            if (!response.isSuccessful) {
                // A non-2xx body is read as the service's error JSON, for example response_code 8
                // for an unknown key.
                return getGson().fromJson(body, NetworkResponse.Error::class.java)
            }
            val setupResponse = getGson().fromJson(body, SetupResponse::class.java)
            // Saved before the success is returned, so SetupStore holds the last accepted setup.
            setupStore.storeSetup(context, setupResponse.telematicsProviders, sdkKey, setupRequest.driverId)
            return NetworkResponse.Success(setupResponse)
        } catch (e: Exception) {
            // Any failure, including a malformed body, is reported as NETWORK_NOT_AVAILABLE, code
            // 4.
            TorvoVioLogger.error("Setup API exception: " + e.stackTraceToString())
            return NetworkResponse.Error(
                response_message = "Network not available",
                response_code = MeltaroErrorCode.NETWORK_NOT_AVAILABLE.toErrorCode()
            )
        }
    }
}
