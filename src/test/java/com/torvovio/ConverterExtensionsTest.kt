/*
 * Checks the conversions between React Native bridge maps and the SDK's types. The first test
 * reads a configuration and a trip notification out of a JavaScript-style map with nested maps.
 * The second writes operation results and setting errors back out as a map and an array.
 * Robolectric supplies the application that building the notification needs.
 */
package com.torvovio

import com.facebook.react.bridge.Arguments
import com.meltaro.sdk.classes.MeltaroDriverAttributes
import com.meltaro.sdk.classes.MeltaroErrorCode
import com.meltaro.sdk.classes.MeltaroOperationResult
import com.meltaro.sdk.classes.MeltaroSettingError
import com.torvovio.ConverterExtensions.getMeltaroConfigurationFromMap
import com.torvovio.ConverterExtensions.getMeltaroTripNotification
import com.torvovio.ConverterExtensions.toNativeArray
import com.torvovio.ConverterExtensions.toWriteableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConverterExtensionsTest {

    @Test
    fun configurationAndNotificationComeFromMaps() {
        val map = Arguments.createMap().apply {
            putString("sdkKey", "key")
            putString("driverId", "driver-1")
            putMap("driverAttributes", Arguments.createMap().apply {
                putString("firstName", "Ada")
                putString("lastName", "Lee")
                putString("email", "ada@example.com")
            })
            putMap("notification", Arguments.createMap().apply {
                putString("title", "On a trip")
                putString("content", "Recording")
                putString("iconResourceName", "ic_trip")
            })
        }

        val configuration = map.getMeltaroConfigurationFromMap()
        assertEquals("key", configuration.sdkKey)
        assertEquals("driver-1", configuration.driverId)
        // The third attribute was never put in the map and arrives as null. The email fills the
        // fourth place.
        assertEquals(MeltaroDriverAttributes("Ada", "Lee", null, "ada@example.com"), configuration.meltaroDriverAttributes)
        val notification = map.getMeltaroTripNotification(RuntimeEnvironment.getApplication())
        assertEquals("On a trip", notification.getTitle())
        assertEquals("Recording", notification.getContent())

        // Once the nested attributes are null, the conversion throws NullPointerException instead
        // of falling back to empty attributes, so callers must always send driverAttributes.
        map.putMap("driverAttributes", null)
        assertThrows(NullPointerException::class.java) { map.getMeltaroConfigurationFromMap() }
    }

    @Test
    fun resultsAndSettingErrorsBecomeMaps() {
        // A success map carries only isSuccess. A failure also carries errorCode and errorMessage.
        assertTrue(MeltaroOperationResult.Success.toWriteableMap().getBoolean("isSuccess"))
        val failure = MeltaroOperationResult.Failure(MeltaroErrorCode.SDK_NOT_SETUP, "not set up").toWriteableMap()
        assertFalse(failure.getBoolean("isSuccess"))
        // Error codes are written in lower-case kebab form: SDK_NOT_SETUP becomes "sdk-not-setup".
        assertEquals("sdk-not-setup", failure.getString("errorCode"))
        assertEquals("not set up", failure.getString("errorMessage"))

        val errors = listOf(MeltaroSettingError.NOTIFICATIONS_DISABLED, MeltaroSettingError.PRECISE_LOCATION_DENIED).toNativeArray()
        // Setting errors take the same form and keep the order of the list.
        assertEquals(listOf("notifications-disabled", "precise-location-denied"), (0 until errors.size()).map { errors.getString(it) })
    }
}
