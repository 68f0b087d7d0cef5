/*
 * Reports device facts for setup: model, maker, OS level, time offsets, battery state and this
 * device's identifier.
 */
package com.meltaro.sdk.metadata.deviceinfo

interface DeviceInfoRepository {
    fun deviceModel(): String

    fun deviceManufacturer(): String

    fun timezoneOffset(): Int

    fun osAPIVersion(): Int

    fun platform(): String

    fun batteryStatus(): BatteryStatus

    fun deviceIdentifier(): String

    fun dstAdjGMTOffsetMillis(): Int
}
