/*
 * Checks the SDK's lifecycle through its public calls: initialize, then setup followed by teardown
 * and wipeOut. It also checks that Zendrive refuses wipeOut before teardown, and how settings
 * errors change with the provider in use and the device state. Each test runs against a new SDK
 * instance and service from SdkTest.
 */
package com.meltaro.sdk

import android.Manifest
import android.app.ActivityManager
import android.app.NotificationManager
import android.location.LocationManager
import android.os.PowerManager
import com.melnebex.drivekit.core.DriveKit
import com.melnebex.drivekit.tripanalysis.DriveKitTripAnalysis
import com.meltaro.sdk.classes.MeltaroErrorCode
import com.meltaro.sdk.classes.MeltaroOperationResult
import com.meltaro.sdk.classes.MeltaroSettingError
import com.meltaro.sdk.insuranceperiod.InsurancePeriodDatabase
import com.meltaro.sdk.insuranceperiod.InsurancePeriodInfo
import com.zendrive.sdk.Zendrive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LifecycleTest : SdkTest() {

    @Test
    fun initializeStartsDriveKit() {
        TorvoVio.instance.initialize(app)

        assertTrue(DriveKit.isInitialized())
        // Also pins the build version string the SDK reports.
        assertEquals("3.0.3", TorvoVio.instance.buildVersion)
    }

    @Test
    fun teardownStopsBothProvidersAndWipeOutEmptiesTheLocalDatabase() {
        // "both-key" enables MelneBex and Zendrive, and starting period 2 gives teardown a running
        // trip to stop.
        setup("both-key")
        await { sdk.startDriveWithPeriod2(app, "t-1", it) }

        assertEquals(MeltaroOperationResult.Success, await { sdk.teardown(app, it) })
        assertNull(Zendrive.configuration)
        assertNull(DriveKit.apiKey)
        assertFalse(DriveKitTripAnalysis.isTripRunning())

        val database = InsurancePeriodDatabase(app)
        // Inserted straight into the table after teardown, so wipeOut has a row to delete.
        database.insert(InsurancePeriodInfo("mb-key", "driver-1", 1, 1L, 2L, "t-1", "p-1"))
        assertEquals(MeltaroOperationResult.Success, await { sdk.wipeOut(app, it) })
        assertTrue(database.getAll().isEmpty())
    }

    @Test
    fun zendriveIsNotWipedOutBeforeTeardown() {
        setup("zendrive-key")
        // Without teardown, Zendrive refuses with SDK_NOT_TORN_DOWN, which the converter maps to
        // this code.
        assertFailure(MeltaroErrorCode.MELTARO_SDK_NOT_TORN_DOWN, await { sdk.wipeOut(app, it) })
    }

    @Test
    fun settingsComeFromTheProviderInUse() {
        // Before any setup no provider is in use, and the list is empty.
        assertEquals(emptyList<MeltaroSettingError>(), awaitSettings())

        setup("zendrive-key")
        assertEquals(
            listOf(MeltaroSettingError.LOCATION_PERMISSION_DENIED, MeltaroSettingError.ACTIVITY_RECOGNITION_PERMISSION_DENIED),
            awaitSettings()
        )

        setup("melnebex-key")
        // MelneBex adds battery optimisation to the two missing permissions; order matters, since
        // assertEquals compares whole lists.
        assertEquals(
            listOf(
                MeltaroSettingError.LOCATION_PERMISSION_DENIED,
                MeltaroSettingError.ACTIVITY_RECOGNITION_PERMISSION_DENIED,
                MeltaroSettingError.BATTERY_OPTIMIZATION_ENABLED
            ),
            awaitSettings()
        )
        // Granting coarse location only, turning GPS off, disabling notifications, ignoring
        // battery optimisation and enabling background restriction together turn the list into
        // exactly the four errors below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        shadowOf(app.getSystemService(ActivityManager::class.java)).setBackgroundRestricted(true)
        assertEquals(
            listOf(
                MeltaroSettingError.PRECISE_LOCATION_DENIED,
                MeltaroSettingError.LOCATION_MODE_HIGH_ACCURACY_DENIED,
                MeltaroSettingError.NOTIFICATIONS_DISABLED,
                MeltaroSettingError.BACKGROUND_RESTRICTION_ENABLED
            ),
            awaitSettings()
        )
    }
}
