/*
 * Declares the app-facing SDK. The app initializes it once with the Application and sets up a
 * driver. It then starts and stops drive periods, and uses teardown and wipeOut to undo setup. All
 * results come back through callbacks, so a caller must wait for the callback rather than for the
 * call to return.
 */
package com.meltaro.sdk

import android.app.Application
import android.content.Context
import com.meltaro.sdk.classes.MeltaroConfiguration
import com.meltaro.sdk.classes.MeltaroOperationCallback
import com.meltaro.sdk.classes.MeltaroSettingsCallback
import com.meltaro.sdk.classes.MeltaroTripNotification
import com.meltaro.sdk.classes.TripNotificationContainerProvider

/**
 * The SDK's public entry point. Get the one instance through TorvoVio.instance.
 */
interface TorvoVio {
    fun initialize(application: Application)

    fun setup(
        context: Context,
        meltaroConfiguration: MeltaroConfiguration,
        meltaroTripNotification: MeltaroTripNotification,
        meltaroOperationCallback: MeltaroOperationCallback?
    )

    fun teardown(context: Context, meltaroOperationCallback: MeltaroOperationCallback?)

    fun wipeOut(context: Context, meltaroOperationCallback: MeltaroOperationCallback?)

    fun startDriveWithPeriod1(context: Context, trackingId: String, meltaroOperationCallback: MeltaroOperationCallback?)

    fun startDriveWithPeriod2(context: Context, trackingId: String, meltaroOperationCallback: MeltaroOperationCallback?)

    fun startDriveWithPeriod3(context: Context, trackingId: String, meltaroOperationCallback: MeltaroOperationCallback?)

    fun stopPeriod(context: Context, meltaroOperationCallback: MeltaroOperationCallback?)

    /**
     * The tests expect an empty list before any setup.
     */
    fun getMeltaroSettings(context: Context, meltaroSettingsCallback: MeltaroSettingsCallback)

    fun configureTripNotification(notificationProvider: TripNotificationContainerProvider)

    val buildVersion: String

    companion object {
        /**
         * by lazy creates one TorvoVioImpl per process on first access, under lazy's default
         * synchronization; the tests build their own TorvoVioImpl instead.
         */
        val instance: TorvoVio by lazy { TorvoVioImpl() }
    }
}
