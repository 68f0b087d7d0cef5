/*
 * Runs the telematics manager contract on DriveKit while tracking insurance periods itself. Each
 * startDriveWithPeriodN call first closes any open period into the database. It then opens a new
 * period in memory, switches DriveKit auto-start or a manual trip, and runs syncAndReport.
 * stopPeriod closes the open period in the same way. syncAndReport posts every stored period
 * through InsurancePeriodInfoAPI and deletes them only on success. Operation callbacks are always
 * posted to the main looper with Success, whatever the sync outcome.
 */
package com.meltaro.sdk.melnebex

import android.Manifest
import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import com.melnebex.drivekit.core.DriveKit
import com.melnebex.drivekit.tripanalysis.DriveKitTripAnalysis
import com.melnebex.drivekit.tripanalysis.entity.DKNotification
import com.meltaro.sdk.TelematicsSDKManager
import com.meltaro.sdk.classes.MeltaroConfiguration
import com.meltaro.sdk.classes.MeltaroOperationCallback
import com.meltaro.sdk.classes.MeltaroOperationResult
import com.meltaro.sdk.classes.MeltaroSettingError
import com.meltaro.sdk.classes.MeltaroSettingsCallback
import com.meltaro.sdk.classes.MeltaroTripNotification
import com.meltaro.sdk.classes.TripNotificationContainer
import com.meltaro.sdk.insuranceperiod.InsurancePeriodDatabase
import com.meltaro.sdk.insuranceperiod.InsurancePeriodInfo
import com.meltaro.sdk.insuranceperiod.InsurancePeriodInfoAPI
import com.meltaro.sdk.setup.SetupStore
import com.meltaro.sdk.utilities.NetworkResponse
import com.meltaro.sdk.utilities.TorvoVioLogger
import com.meltaro.sdk.zendrive.clearLocalDatabase
import java.util.UUID

/**
 * DKNotification takes the id before the notification, which is the reverse of the container's
 * field order.
 */
internal fun TripNotificationContainer.getDKNotification(): DKNotification{
    return DKNotification(this.channel, this.notificationId, this.notification)
}

/**
 * MelneBex through DriveKit. DriveKit knows no insurance periods, so this manager records them in
 * the local database and sends them to the SDK service.
 */
internal class MelneBexSDKManager(context: Context) : TelematicsSDKManager {
    /**
     * Holds closed periods until a sync succeeds.
     */
    private val database = InsurancePeriodDatabase(context)
    private val setupStore = SetupStore()

    /** The period that is running, with no end yet. */
    private var openPeriod: InsurancePeriodInfo? = null

    override fun setup(
        context: Context,
        sdkKey: String,
        meltaroConfiguration: MeltaroConfiguration,
        meltaroTripNotification: MeltaroTripNotification,
        meltaroOperationCallback: MeltaroOperationCallback?
    ) {
        TorvoVioLogger.debug("MelneBexSDK: Setting up DriveKit")
        // Callers get Success right after these two calls; nothing waits for DriveKit to confirm.
        DriveKit.setApiKey(sdkKey)
        DriveKit.setUserId(meltaroConfiguration.driverId)
        postSuccess(meltaroOperationCallback)
    }

    override fun tearDown(context: Context, meltaroOperationCallback: MeltaroOperationCallback?) {
        TorvoVioLogger.debug("MelneBexSDK: Tearing down DriveKit")
        // Auto-start is disabled before stopping, so a new trip is not started while DriveKit is
        // reset.
        DriveKitTripAnalysis.activateAutoStart(false)
        DriveKitTripAnalysis.stopTrip()
        DriveKit.reset()
        postSuccess(meltaroOperationCallback)
    }

    override fun wipeOut(context: Context, meltaroOperationCallback: MeltaroOperationCallback?) {
        TorvoVioLogger.debug("MelneBexSDK: Wiping out local data")
        // The in-memory open period is left untouched here.
        clearLocalDatabase(context)
        postSuccess(meltaroOperationCallback)
    }

    override fun startDriveWithPeriod1(context: Context, trackingId: String, meltaroOperationCallback: MeltaroOperationCallback?) {
        // Period 1 relies on DriveKit detecting trips by itself: any manual trip is stopped and
        // auto-start is turned on.
        startPeriod(context, 1, trackingId)
        DriveKitTripAnalysis.stopTrip()
        DriveKitTripAnalysis.activateAutoStart(true)
        syncAndReport(context, meltaroOperationCallback)
    }

    override fun startDriveWithPeriod2(context: Context, trackingId: String, meltaroOperationCallback: MeltaroOperationCallback?) {
        startPeriod(context, 2, trackingId)
        // Periods 2 and 3 force a trip and leave the auto-start setting as it was.
        startTrip()
        syncAndReport(context, meltaroOperationCallback)
    }

    override fun startDriveWithPeriod3(context: Context, trackingId: String, meltaroOperationCallback: MeltaroOperationCallback?) {
        startPeriod(context, 3, trackingId)
        startTrip()
        syncAndReport(context, meltaroOperationCallback)
    }

    override fun stopPeriod(context: Context, meltaroOperationCallback: MeltaroOperationCallback?) {
        TorvoVioLogger.debug("MelneBexSDK: Stopping current period")
        // Stamps the end time before DriveKit stops; with no open period nothing is stored, but
        // the sync still runs.
        closeOpenPeriod()
        DriveKitTripAnalysis.stopTrip()
        DriveKitTripAnalysis.activateAutoStart(false)
        syncAndReport(context, meltaroOperationCallback)
    }

    /**
     * Collects every failing check rather than stopping at the first one; an empty list means all
     * checks passed.
     */
    override fun getMeltaroSettings(context: Context, meltaroSettingsCallback: MeltaroSettingsCallback) {
        fun denied(permission: String) = context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED

        val errors = mutableListOf<MeltaroSettingError>()
        // Coarse granted but fine denied gives PRECISE_LOCATION_DENIED; both denied gives
        // LOCATION_PERMISSION_DENIED.
        if (denied(Manifest.permission.ACCESS_FINE_LOCATION)) {
            errors += if (denied(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                MeltaroSettingError.LOCATION_PERMISSION_DENIED
            } else {
                MeltaroSettingError.PRECISE_LOCATION_DENIED
            }
        }
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            errors += MeltaroSettingError.LOCATION_MODE_HIGH_ACCURACY_DENIED
        }
        // Activity recognition became a runtime permission in Android Q (API 29), so older
        // versions are not checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && denied(Manifest.permission.ACTIVITY_RECOGNITION)) {
            errors += MeltaroSettingError.ACTIVITY_RECOGNITION_PERMISSION_DENIED
        }
        if (!(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).areNotificationsEnabled()) {
            errors += MeltaroSettingError.NOTIFICATIONS_DISABLED
        }
        if (!(context.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(context.packageName)) {
            errors += MeltaroSettingError.BATTERY_OPTIMIZATION_ENABLED
        }
        if ((context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isBackgroundRestricted) {
            errors += MeltaroSettingError.BACKGROUND_RESTRICTION_ENABLED
        }
        // The callback runs on the main thread even when this method is called from it.
        Handler(Looper.getMainLooper()).post { meltaroSettingsCallback.onComplete(errors) }
    }

    /** Closes the running period and opens period [period], starting now. */
    private fun startPeriod(context: Context, period: Int, trackingId: String) {
        TorvoVioLogger.debug("MelneBexSDK: Starting drive with period $period")
        closeOpenPeriod()
        // A missing key or driver id falls back to an empty string; the end stays 0 until the
        // period is closed, and each period gets a fresh UUID.
        openPeriod = InsurancePeriodInfo(
            loginToken = setupStore.getTelematicsProvider(context)?.melneBex?.sdkKey.orEmpty(),
            driverId = setupStore.getDriverId(context).orEmpty(),
            insurancePeriod = period,
            tripStartTimestamp = System.currentTimeMillis(),
            tripEndTimestamp = 0,
            trackingId = trackingId,
            fmPeriodId = UUID.randomUUID().toString()
        )
    }

    private fun closeOpenPeriod() {
        // Only the stored copy gets the end time; for example, a period started at 1000 and closed
        // at 61000 is stored as 1000 to 61000.
        openPeriod?.let { database.insert(it.copy(tripEndTimestamp = System.currentTimeMillis())) }
        // Cleared even when nothing was open, so a second close is a no-op.
        openPeriod = null
    }

    private fun startTrip() {
        // Skips the call if a trip is already running, so a trip in progress is not restarted.
        if (!DriveKitTripAnalysis.isTripRunning()) {
            DriveKitTripAnalysis.startTrip()
        }
    }

    /**
     * Sends every stored period to the SDK service; they are deleted once it accepts them, and
     * kept for the next sync otherwise.
     */
    private fun syncAndReport(context: Context, meltaroOperationCallback: MeltaroOperationCallback?) {
        // The upload key comes from SetupStore; if it is missing or there are no periods, no
        // request is made.
        val sdkKey = setupStore.getSdkKey(context)
        val periods = database.getAll()
        if (sdkKey != null && periods.isNotEmpty()) {
            // Runs the blocking network call on the caller's thread.
            val response = InsurancePeriodInfoAPI().sync(context, periods, sdkKey)
            if (response is NetworkResponse.Success) {
                // Deletes exactly the list read above, so periods inserted in the meantime stay
                // for the next sync.
                database.delete(periods)
            } else {
                TorvoVioLogger.debug("MelneBexSDK: ${periods.size} periods kept for the next sync")
            }
        }
        postSuccess(meltaroOperationCallback)
    }

    private fun postSuccess(meltaroOperationCallback: MeltaroOperationCallback?) {
        // A null callback makes the post a no-op.
        Handler(Looper.getMainLooper()).post { meltaroOperationCallback?.onCompletion(MeltaroOperationResult.Success) }
    }
}
