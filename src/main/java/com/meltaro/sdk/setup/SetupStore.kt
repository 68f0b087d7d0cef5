/*
 * Persists setup results in the private SharedPreferences file meltaro_setup. storeSetup writes
 * the providers, key and driver together, and the getters read them back. The device identifier is
 * stored separately.
 */
package com.meltaro.sdk.setup

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson

/**
 * What the last successful setup learned (providers, SDK key, driver id), and this device's id.
 */
class SetupStore {

    companion object {
        private const val PREFERENCES_NAME = "meltaro_setup"
        private const val TELEMATICS_PROVIDER = "telematics_provider"
        private const val SDK_KEY = "sdk_key"
        private const val DRIVER_ID = "driver_id"
        private const val DEVICE_IDENTIFIER = "device_identifier"
    }

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    internal fun storeSetup(context: Context, telematicsProvider: TelematicsProvider, sdkKey: String, driverId: String) {
        // apply writes to disk in the background but makes the values visible to later reads at
        // once.
        preferences(context).edit()
            .putString(TELEMATICS_PROVIDER, Gson().toJson(telematicsProvider))
            .putString(SDK_KEY, sdkKey)
            .putString(DRIVER_ID, driverId)
            .apply()
    }

    internal fun getTelematicsProvider(context: Context): TelematicsProvider? =
        preferences(context).getString(TELEMATICS_PROVIDER, null)?.let {
            Gson().fromJson(it, TelematicsProvider::class.java)
        }

    /**
     * Returns null before the first successful setup.
     */
    fun getSdkKey(context: Context): String? = preferences(context).getString(SDK_KEY, null)

    /**
     * Returns null before the first successful setup.
     */
    fun getDriverId(context: Context): String? = preferences(context).getString(DRIVER_ID, null)

    fun getDeviceIdentifier(context: Context): String =
        preferences(context).getString(DEVICE_IDENTIFIER, null) ?: ""

    fun storeDeviceIdentifier(context: Context, deviceIdentifier: String) {
        preferences(context).edit().putString(DEVICE_IDENTIFIER, deviceIdentifier).apply()
    }
}
