/*
 * Opens the insurance period database only to empty it, and closes the helper afterwards.
 */
package com.meltaro.sdk.zendrive

import android.content.Context
import com.meltaro.sdk.insuranceperiod.InsurancePeriodDatabase

/**
 * Deletes every insurance period kept on this device.
 */
internal fun clearLocalDatabase(context: Context) {
    InsurancePeriodDatabase(context).use { it.clear() }
}
