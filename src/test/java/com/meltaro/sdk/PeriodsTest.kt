/*
 * Drives the three insurance periods through each provider. Zendrive shows the basic notification
 * only from period 2. MelneBex activates auto start, runs trips and reports every closed period to
 * the service. Calls fail before setup or with a bad tracking id, and periods the service cannot
 * take stay in the local database until a later sync succeeds.
 */
package com.meltaro.sdk

import android.app.NotificationManager
import com.melnebex.drivekit.tripanalysis.DriveKitTripAnalysis
import com.meltaro.sdk.classes.MeltaroErrorCode
import com.meltaro.sdk.classes.MeltaroOperationResult
import com.meltaro.sdk.insuranceperiod.InsurancePeriodDatabase
import com.meltaro.sdk.insuranceperiod.InsurancePeriodInfo
import com.meltaro.sdk.insuranceperiod.InsurancePeriodInfoAPI
import com.meltaro.sdk.utilities.NetworkResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PeriodsTest : SdkTest() {
    /**
     * A getter, so every use reads the notifications posted by then.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun zendrivePeriodsShowTheDriveNotification() {
        setup("zendrive-key")

        assertEquals(MeltaroOperationResult.Success, await { sdk.startDriveWithPeriod1(app, "t-1", it) })
        // Period 1 posts nothing; period 2 then shows the basic notification set up in SdkTest.
        assertTrue(notifications.isEmpty())
        assertEquals(MeltaroOperationResult.Success, await { sdk.startDriveWithPeriod2(app, "t-1", it) })
        assertEquals("On a trip", notifications.single().extras.getString("android.title"))
        assertEquals(MeltaroOperationResult.Success, await { sdk.startDriveWithPeriod3(app, "t-1", it) })
        assertEquals(MeltaroOperationResult.Success, await { sdk.stopPeriod(app, it) })
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun melneBexPeriodsRunTripsAndReachTheService() {
        sdk.initialize(app)
        setup("melnebex-key", "driver-7")

        await { sdk.startDriveWithPeriod1(app, "t-1", it) }
        assertTrue(DriveKitTripAnalysis.isAutoStartActivated)
        await { sdk.startDriveWithPeriod2(app, "t-2", it) }
        assertTrue(DriveKitTripAnalysis.isTripRunning())
        // The title differs from basicNotification's "On a trip".
        assertEquals("drive", notifications.single().extras.getString("android.title"))
        await { sdk.startDriveWithPeriod3(app, "t-3", it) }
        assertEquals(MeltaroOperationResult.Success, await { sdk.stopPeriod(app, it) })
        assertFalse(DriveKitTripAnalysis.isTripRunning())
        assertTrue(notifications.isEmpty())

        val periods = service.tripPeriods
        // One record per period reaches the service, in start order. Each carries its own tracking
        // id, the MelneBex key "mb-key" as login_token and the driver given to setup.
        assertEquals(listOf(1, 2, 3), periods.map { it.get("period").asInt })
        assertEquals(listOf("t-1", "t-2", "t-3"), periods.map { it.get("tracking_id").asString })
        assertTrue(periods.all { it.get("login_token").asString == "mb-key" && it.get("driver_id").asString == "driver-7" })
        assertTrue(periods.all { it.get("end_ts").asLong >= it.get("start_ts").asLong })
    }

    @Test
    fun periodsAreRefusedBeforeSetupOrWithAnInvalidTrackingId() {
        assertFailure(MeltaroErrorCode.SDK_NOT_SETUP, await { sdk.startDriveWithPeriod2(app, "t-1", it) })
        setup("zendrive-key")
        // "t/1" is rejected as a tracking id even once setup has succeeded.
        assertFailure(MeltaroErrorCode.INVALID_TRACKING_ID, await { sdk.startDriveWithPeriod1(app, "t/1", it) })
    }

    @Test
    fun periodsRefusedByTheServiceStayForTheNextSync() {
        val period = InsurancePeriodInfo("mb-key", "driver-1", 2, 1L, 2L, "t-1", "p-1")
        // A key the service does not know is refused with code 8, SDK_KEY_NOT_FOUND.
        val error = InsurancePeriodInfoAPI().sync(app, listOf(period), "unknown-key") as NetworkResponse.Error
        assertEquals(MeltaroErrorCode.SDK_KEY_NOT_FOUND.toErrorCode(), error.errorCode)

        setup("melnebex-key")
        // setProperty returns the previous URL, which is kept to restore later. The new address is
        // one the test expects to refuse connections, so the sync after stopPeriod fails.
        val serviceUrl = System.setProperty("meltaro.serviceUrl", "http://127.0.0.1:1/")
        await { sdk.startDriveWithPeriod1(app, "t-1", it) }
        await { sdk.stopPeriod(app, it) }
        // The period stays in the database after the failed sync.
        assertEquals(1, InsurancePeriodDatabase(app).getAll().size)

        System.setProperty("meltaro.serviceUrl", serviceUrl)
        // Starting a new period syncs again: t-1 reaches the service and its row is deleted, while
        // t-2 is still open.
        await { sdk.startDriveWithPeriod1(app, "t-2", it) }
        assertEquals(listOf("t-1"), service.tripPeriods.map { it.get("tracking_id").asString })
        assertTrue(InsurancePeriodDatabase(app).getAll().isEmpty())
    }
}
