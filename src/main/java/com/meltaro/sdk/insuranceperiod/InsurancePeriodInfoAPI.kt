/*
 * Posts a batch of insurance period records to the insurance-periods endpoint of the SDK service
 * and turns the reply into a NetworkResponse. sync builds the JSON body with getRequestBody and
 * sends it through callSyncRequest, using the HTTP client from the Network base class. A
 * successful reply with a body maps to Success(true), and a failed reply maps to an Error parsed
 * from its body. Any Exception along the way is logged and returned as a generic Error with the
 * SDK error code, so none escapes to the caller.
 */
package com.meltaro.sdk.insuranceperiod

import android.content.Context
import com.meltaro.sdk.classes.MeltaroErrorCode
import com.meltaro.sdk.utilities.TorvoVioLogger
import com.meltaro.sdk.utilities.Network
import com.meltaro.sdk.utilities.NetworkResponse
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class InsurancePeriodInfoAPI : Network() {

    /**
     * Blocks the calling thread for the whole request, because callSyncRequest executes
     * synchronously.
     */
    internal fun sync(context: Context, insurancePeriodInfos: List<InsurancePeriodInfo>, sdkKey: String): NetworkResponse<Boolean> {
            try {
                // The body is built first, so a serialization failure also lands in the catch
                // before anything is sent.
                val response = callSyncRequest(context, getRequestBody(insurancePeriodInfos), sdkKey)
                // The response body can be read only once, so it is read here and kept for both
                // branches.
                val body = response.body?.string()
                // Left unset for a successful response without a body; reading it then throws and ends in the catch below
                lateinit var networkResponse: NetworkResponse<Boolean>
                if (response.isSuccessful) {
                    if (body != null)
                        networkResponse = NetworkResponse.Success(true)
                } else {
                    // Error replies are expected to carry JSON that Gson can map straight onto
                    // NetworkResponse.Error.
                    networkResponse = getGson().fromJson(body, NetworkResponse.Error::class.java)
                }
                return networkResponse
            } catch (e: Exception) {
                TorvoVioLogger.error("Insurance period info sync API exception: " + e.stackTraceToString())
                return NetworkResponse.Error(
                    response_message = "Network error",
                    response_code = MeltaroErrorCode.MELTARO_SDK_ERROR.toErrorCode()
                )
            }
    }

    @Throws(Exception::class)
    private fun callSyncRequest(context: Context, requestBody: RequestBody, sdkKey: String): Response {
        // The path is appended to serviceUrl() with no separator in between, so any slash has to
        // come from serviceUrl().
        val request = Request.Builder()
            .url("${serviceUrl()}v1/api/insurance-periods")
            .post(requestBody)
            .build()

        // Builds the client from the context and SDK key on every call; execute() is synchronous
        // and must not run on the main thread.
        return getFMSDKOkHttpClient(context, sdkKey).newCall(request).execute()
    }

    @Throws(Exception::class)
    private fun getRequestBody(insurancePeriodInfos: List<InsurancePeriodInfo>): RequestBody {
        // Produces {"trip_periods":[{...},...]} with one object per record; an empty list gives an
        // empty array.
        val insurancePeriodsJsonArray = JSONArray()
        insurancePeriodInfos.forEach {
            val json = JSONObject()
            json.put("login_token", it.loginToken)
            json.put("driver_id", it.driverId)
            json.put("period", it.insurancePeriod)
            json.put("start_ts", it.tripStartTimestamp)
            json.put("end_ts", it.tripEndTimestamp)
            json.put("tracking_id", it.trackingId)
            json.put("fm_period_id", it.fmPeriodId)
            insurancePeriodsJsonArray.put(json)
        }
        val requestJsonBody = JSONObject()
        requestJsonBody.put("trip_periods", insurancePeriodsJsonArray)
        // Sends the body as UTF-8 JSON.
        return  requestJsonBody.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
    }
}
