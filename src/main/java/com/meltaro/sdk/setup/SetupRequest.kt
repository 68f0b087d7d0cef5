/*
 * Builds the JSON body of the setup call. Gson names each key after its property, so the service
 * sees driverId, firstName, deviceId and a nested appInfo object.
 */
package com.meltaro.sdk.setup

import android.content.Context
import com.meltaro.sdk.classes.MeltaroConfiguration
import com.meltaro.sdk.metadata.appinfo.AppInfoPayload

/**
 * The body of the setup call: the driver, this device and the app.
 */
internal data class SetupRequest(
    val driverId: String,
    val firstName: String,
    val lastName: String,
    val phone: String?,
    val email: String?,
    val deviceId: String,
    val appInfo: AppInfoPayload
) {
    object Convertor {
        fun fromMeltaroConfiguration(
            context: Context,
            meltaroConfiguration: MeltaroConfiguration,
            appInfoPayload: AppInfoPayload,
            deviceId: String
        ): SetupRequest {
            val attributes = meltaroConfiguration.meltaroDriverAttributes
            // Copies the driver id and the four driver attributes as given, leaving phone and
            // email null when the app gave none; the device id and the app payload come from the
            // caller.
            return SetupRequest(
                driverId = meltaroConfiguration.driverId,
                firstName = attributes.firstName,
                lastName = attributes.lastName,
                phone = attributes.phone,
                email = attributes.email,
                deviceId = deviceId,
                appInfo = appInfoPayload
            )
        }
    }
}
