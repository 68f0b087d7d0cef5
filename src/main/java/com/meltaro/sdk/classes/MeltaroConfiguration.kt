/*
 * Holds the app's setup input; the Zendrive key starts null and must be set before the Zendrive
 * configuration is built.
 */
package com.meltaro.sdk.classes

import com.zendrive.sdk.ZendriveConfiguration

/**
 * The app's SDK key and driver. The Zendrive key is set by the SDK once its service names it.
 */
class MeltaroConfiguration(
    val sdkKey: String,
    val driverId: String,
    val meltaroDriverAttributes: MeltaroDriverAttributes
) {
    private var zendriveSDKKey: String? = null

    internal fun setZendriveSDKKey(key: String) {
        zendriveSDKKey = key
    }

    internal fun returnZendriveObject(): ZendriveConfiguration {
        // The !! throws NullPointerException when setZendriveSDKKey has not been called.
        return ZendriveConfiguration(zendriveSDKKey!!, driverId)
    }
}

data class MeltaroDriverAttributes(
    val firstName: String,
    val lastName: String,
    val phone: String?,
    val email: String?
)
