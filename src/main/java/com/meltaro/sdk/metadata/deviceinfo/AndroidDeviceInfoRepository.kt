/*
 * Answers device questions from Android build constants, the calendar's zone offsets, the sticky
 * battery broadcast and a fingerprint-based device id. The id is resolved once per instance. It is
 * taken from the field first, then from SetupStore, and otherwise from the fingerprinter. After a
 * fingerprinter result, the id is stored in SetupStore, so later instances find it there.
 */
package com.meltaro.sdk.metadata.deviceinfo

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import com.meltaro.sdk.metadata.fingerprint.Fingerprinter
import com.meltaro.sdk.metadata.fingerprint.FingerprinterFactory
import com.meltaro.sdk.setup.SetupStore
import com.meltaro.sdk.utilities.TorvoVioLogger
import java.util.Calendar
import java.util.concurrent.CountDownLatch

class AndroidDeviceInfoRepository(
    private val context: Context,
    private val setupStore: SetupStore
) : DeviceInfoRepository {

    /**
     * Created with the repository, even if no device id is ever requested.
     */
    private val fingerPrinter = FingerprinterFactory.create(context)

    /**
     * Empty means the id has not been resolved yet for this instance.
     */
    private var deviceIdentifier: String = ""

    override fun deviceModel(): String {
        return Build.MODEL
    }

    override fun deviceManufacturer(): String {
        return Build.MANUFACTURER
    }

    override fun timezoneOffset(): Int {
        val cal: Calendar =
            Calendar.getInstance()
        val offsetInMillis: Int = (cal.get(Calendar.ZONE_OFFSET) + cal
            .get(Calendar.DST_OFFSET))
        // Gives minutes: for UTC+1 with DST active, 3,600,000 + 3,600,000 = 7,200,000 ms, which
        // becomes 120.
        return offsetInMillis / 60000
    }

    override fun osAPIVersion(): Int {
        return Build.VERSION.SDK_INT
    }

    override fun platform(): String {
        return "Android"
    }

    override fun batteryStatus(): BatteryStatus {
        // This default is returned when no battery intent is available or reading it throws.
        var status = BatteryStatus(
            batteryChargingStatus = false,
            batteryLevel = -1
        )
        try {
            val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            // With a null receiver, this only returns the last sticky battery broadcast and
            // registers nothing.
            val batteryIntent = context.registerReceiver(null, ifilter)

            batteryIntent?.let {
                val chargingStatus = it.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                // A full battery counts as charging.
                val isCharging: Boolean = chargingStatus == BatteryManager.BATTERY_STATUS_CHARGING || chargingStatus == BatteryManager.BATTERY_STATUS_FULL
                // Charging state is kept even if the level calculation below fails
                status = BatteryStatus(
                    batteryChargingStatus = isCharging,
                    batteryLevel = -1
                )
                val level: Int = it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val scale: Int = it.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                // Scales to a percentage: level 150 with scale 200 gives 75, and a scale of 0
                // throws and is caught.
                status = BatteryStatus(
                    batteryChargingStatus = isCharging,
                    batteryLevel = 100*level/scale
                )
            }
        } catch (e: Exception) {
            TorvoVioLogger.debug("An error occurred getting battery state")
        }
        return status
    }

    override fun deviceIdentifier(): String {
        if (deviceIdentifier.isEmpty()) {
            val identifier = setupStore.getDeviceIdentifier(context)
            // An empty stored value means no id has been saved yet, so the fingerprinter is asked.
            if (identifier.isEmpty()) {
                val countDownLatch = CountDownLatch(1)
                // The callback fills the field and persists the id, and the latch below holds the
                // caller until it has run.
                fingerPrinter.getDeviceId(Fingerprinter.Version.V_6) { result ->
                    deviceIdentifier = result.deviceId
                    setupStore.storeDeviceIdentifier(context, deviceIdentifier)
                    countDownLatch.countDown()
                }
                // Blocks until the fingerprinter has delivered the device id
                countDownLatch.await()
            } else {
                deviceIdentifier = identifier
            }
        }
        return deviceIdentifier
    }

    /**
     * The same sum as timezoneOffset but kept in milliseconds, e.g. 7,200,000 for UTC+1 with DST.
     */
    override fun dstAdjGMTOffsetMillis(): Int {
        val cal: Calendar =
            Calendar.getInstance()
        return (cal.get(Calendar.ZONE_OFFSET) + cal
            .get(Calendar.DST_OFFSET))
    }

}
