/*
 * Converts between Meltaro SDK types and React Native bridge values: SDK error enums become
 * kebab-case strings, bridge maps become configuration and notification objects, and results and
 * error lists become writable maps and arrays. The result and list converters reuse the
 * enum-to-string mappings, so editing a string there changes what JavaScript receives from both.
 * The map readers throw NullPointerException through `!!` when a required key is absent or null.
 */
package com.torvovio

import android.content.Context
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.meltaro.sdk.classes.MeltaroConfiguration
import com.meltaro.sdk.classes.MeltaroDriverAttributes
import com.meltaro.sdk.classes.MeltaroErrorCode
import com.meltaro.sdk.classes.MeltaroOperationResult
import com.meltaro.sdk.classes.MeltaroSettingError
import com.meltaro.sdk.classes.MeltaroTripNotification

object ConverterExtensions {
    fun MeltaroSettingError.toRNString(): String =
        when (this) {
            MeltaroSettingError.LOCATION_PERMISSION_DENIED -> "location-permission-denied"
            MeltaroSettingError.ACTIVITY_RECOGNITION_PERMISSION_DENIED -> "activity-recognition-permission-denied"
            MeltaroSettingError.PRECISE_LOCATION_DENIED -> "precise-location-denied"
            MeltaroSettingError.LOCATION_MODE_HIGH_ACCURACY_DENIED -> "location-mode-high-accuracy-denied"
            MeltaroSettingError.BACKGROUND_RESTRICTION_ENABLED -> "background-restriction-enabled"
            MeltaroSettingError.BATTERY_OPTIMIZATION_ENABLED -> "battery-optimization-enabled"
            MeltaroSettingError.NOTIFICATIONS_DISABLED -> "notifications-disabled"
            MeltaroSettingError.GOOGLE_PLAY_SERVICES_VERSION_ERROR -> "google-play-services-version"
            MeltaroSettingError.INTERNAL_ERROR -> "internal-error"
        }

    fun MeltaroErrorCode.toRNString(): String =
        when (this) {
            MeltaroErrorCode.INVALID_DRIVER_ID -> "invalid-driver-id"
            MeltaroErrorCode.SDK_NOT_SETUP -> "sdk-not-setup"
            MeltaroErrorCode.INVALID_TRACKING_ID -> "invalid-tracking-id"
            MeltaroErrorCode.NETWORK_NOT_AVAILABLE -> "network-not-available"
            MeltaroErrorCode.MELTARO_SDK_ERROR -> "sdk-error"
            MeltaroErrorCode.MELTARO_SDK_NOT_TORN_DOWN -> "sdk-not-torn-down"
            MeltaroErrorCode.INVALID_DRIVER_NAME -> "invalid-driver-name"
            // The emitted string does not follow the constant name, so JavaScript receives
            // "invalid-sdk-key" for this case.
            MeltaroErrorCode.SDK_KEY_NOT_FOUND -> "invalid-sdk-key"
            MeltaroErrorCode.FLEET_SIZE_LIMIT_EXCEEDED -> "fleet-size-limit-exceeded"
            MeltaroErrorCode.DRIVER_DELETED -> "driver-deleted"
            MeltaroErrorCode.ACCOUNT_NOT_PROVISIONED -> "account-not-provisioned"
        }

    /**
     * Required keys are sdkKey, driverId and a driverAttributes map holding firstName and
     * lastName; phone and email may be missing and pass through as null.
     */
    fun ReadableMap.getMeltaroConfigurationFromMap(): MeltaroConfiguration {
        val sdkKey = getString("sdkKey")!!
        val driverId = getString("driverId")!!
        // Evaluates to null when the driverAttributes map is absent, since `?.run` then skips the
        // constructor.
        val driverAttributes = getMap("driverAttributes")?.run {
            MeltaroDriverAttributes(
                firstName = getString("firstName")!!,
                lastName = getString("lastName")!!,
                phone = getString("phone"),
                email = getString("email")
            )
        }

        // The `!!` turns a missing driverAttributes map into a NullPointerException here, so the
        // attributes are required.
        return MeltaroConfiguration(sdkKey, driverId, driverAttributes!!)
    }

    /**
     * Reads the nested "notification" map, which must exist along with its title and content
     * strings.
     */
    fun ReadableMap.getMeltaroTripNotification(context: Context): MeltaroTripNotification {
        return getMap("notification")!!.run {
            // getIdentifier returns 0 when no drawable of that name exists in the app package, and
            // that 0 is passed on unchanged as smallIcon.
            val resourceIcon =
                context.resources.getIdentifier(getString("iconResourceName"),"drawable", context.packageName)
            MeltaroTripNotification(
                title = getString("title")!!,
                content = getString("content")!!,
                smallIcon = resourceIcon
            )
        }
    }

    /**
     * A Failure yields isSuccess false plus errorCode and errorMessage, while Success yields only
     * isSuccess true, so callers should check isSuccess before reading the error fields.
     */
    fun MeltaroOperationResult.toWriteableMap(): WritableMap {
        val writableMap = Arguments.createMap()
        when (this) {
            is MeltaroOperationResult.Failure -> {
                writableMap.putBoolean("isSuccess", false)
                writableMap.putString("errorCode", error.toRNString())
                writableMap.putString("errorMessage", errorMessage)
            }

            // Success is matched by equality rather than `is`, so it is a single object value.
            MeltaroOperationResult.Success -> {
                writableMap.putBoolean("isSuccess", true)
            }
        }
        return writableMap
    }

    /**
     * Keeps the list order, and an empty list produces an empty array.
     */
    fun List<MeltaroSettingError>.toNativeArray(): WritableArray =
        Arguments.createArray().apply {
            this@toNativeArray.forEach { error ->
                pushString(error.toRNString())
            }
        }
}
