/*
 * Mirrors the public TorvoVio operations as one contract that each telematics provider implements,
 * so the entry point can hand every call to whichever provider setup enabled. Each operation
 * reports through a callback rather than a return value. The tests show the expected order: setup
 * first, then period starts and stopPeriod, and for Zendrive teardown before wipeOut.
 */
package com.meltaro.sdk

import android.content.Context
import com.meltaro.sdk.classes.MeltaroConfiguration
import com.meltaro.sdk.classes.MeltaroOperationCallback
import com.meltaro.sdk.classes.MeltaroSettingsCallback
import com.meltaro.sdk.classes.MeltaroTripNotification

/**
 * One telematics provider (Zendrive or MelneBex) behind the SDK's operations.
 */
internal interface TelematicsSDKManager {
    /**
     * Unlike TorvoVio.setup, this takes a separate sdkKey alongside the configuration, which
     * carries the app's own key.
     */
    fun setup(
        context: Context,
        sdkKey: String,
        meltaroConfiguration: MeltaroConfiguration,
        meltaroTripNotification: MeltaroTripNotification,
        meltaroOperationCallback: MeltaroOperationCallback?
    )

    fun tearDown(context: Context, meltaroOperationCallback: MeltaroOperationCallback?)

    fun wipeOut(context: Context, meltaroOperationCallback: MeltaroOperationCallback?)

    fun startDriveWithPeriod1(context: Context, trackingId: String, meltaroOperationCallback: MeltaroOperationCallback?)

    fun startDriveWithPeriod2(context: Context, trackingId: String, meltaroOperationCallback: MeltaroOperationCallback?)

    fun startDriveWithPeriod3(context: Context, trackingId: String, meltaroOperationCallback: MeltaroOperationCallback?)

    fun stopPeriod(context: Context, meltaroOperationCallback: MeltaroOperationCallback?)

    fun getMeltaroSettings(context: Context, meltaroSettingsCallback: MeltaroSettingsCallback)
}
