/*
 * Pairs the charging flag with a battery level percentage; -1 means the level is unknown.
 */
package com.meltaro.sdk.metadata.deviceinfo

data class BatteryStatus(val batteryChargingStatus: Boolean, val  batteryLevel: Int)
