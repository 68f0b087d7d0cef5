/*
 * Runs the device info code under Robolectric against the test application. It covers the battery
 * status read from the sticky battery broadcast, and a device identifier that is stored once and
 * read back by new repository and SetupStore objects. It also covers the setup request built from
 * a configuration together with the app and device info. Separate SetupStore instances see the
 * same identifier, so the store keeps it with the app and not in the object.
 */
package com.meltaro.sdk.metadata

import android.content.Intent
import android.os.BatteryManager
import com.meltaro.sdk.classes.MeltaroConfiguration
import com.meltaro.sdk.classes.MeltaroDriverAttributes
import com.meltaro.sdk.metadata.deviceinfo.AndroidDeviceInfoRepository
import com.meltaro.sdk.metadata.deviceinfo.BatteryStatus
import com.meltaro.sdk.setup.SetupRequest
import com.meltaro.sdk.setup.SetupStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeviceInfoTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun batteryStatusComesFromTheStickyBatteryIntent() {
        val repository = AndroidDeviceInfoRepository(app, SetupStore())
        // No battery broadcast has been sent yet, so the repository gives false and -1.
        assertEquals(BatteryStatus(false, -1), repository.batteryStatus())

        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL)
                .putExtra(BatteryManager.EXTRA_LEVEL, 2)
                .putExtra(BatteryManager.EXTRA_SCALE, 3)
        )
        // A FULL status gives true. The level is worked out as level times 100 over scale, cut to
        // a whole number: 2 * 100 / 3 = 66.
        assertEquals(BatteryStatus(true, 66), repository.batteryStatus())
    }

    @Test
    fun deviceIdIsKeptAndReused() {
        val deviceId = AndroidDeviceInfoRepository(app, SetupStore()).deviceIdentifier()

        assertTrue(deviceId.isNotEmpty())
        // The first call creates and stores the id. The store and a new repository both read back
        // that same value instead of making a new one.
        assertEquals(deviceId, SetupStore().getDeviceIdentifier(app))
        assertEquals(deviceId, AndroidDeviceInfoRepository(app, SetupStore()).deviceIdentifier())
    }

    @Test
    fun setupRequestCarriesTheDeviceAndAppInfo() {
        val deviceInfoManager = DeviceInfoManager(app, SetupStore())
        val configuration = MeltaroConfiguration("key", "driver-1", MeltaroDriverAttributes("Ada", "Lee", null, null))

        val request = SetupRequest.Convertor.fromMeltaroConfiguration(
            app, configuration, deviceInfoManager.createAppInfoPayload(), deviceInfoManager.deviceId
        )
        assertEquals("driver-1", request.driverId)
        // The request takes the id that deviceInfoManager.deviceId gave it, which is the one held
        // in SetupStore.
        assertEquals(SetupStore().getDeviceIdentifier(app), request.deviceId)
        assertEquals(app.packageName, request.appInfo.clientAppID)
        // sdkVersionName is compared with a fixed string, so this assertion has to follow any
        // change to the SDK's version name.
        assertEquals("3.0.3", request.appInfo.sdkVersionName)
    }
}
