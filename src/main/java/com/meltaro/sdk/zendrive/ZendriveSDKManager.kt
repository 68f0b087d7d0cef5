/*
 * Adapts the TelematicsSDKManager calls to the Zendrive and ZendriveInsurance APIs. Most methods
 * log, convert the optional callback with the convertor classes, forward the call and log again.
 * setup puts the SDK key into the configuration before building the library configuration, and it
 * registers the broadcast receiver and notification provider classes. wipeOut alone acts on the
 * result itself: it clears local data on success and posts the converted result to the main
 * thread.
 */
package com.meltaro.sdk.zendrive

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.meltaro.sdk.TelematicsSDKManager
import com.meltaro.sdk.classes.MeltaroConfiguration
import com.meltaro.sdk.classes.MeltaroOperationCallback
import com.meltaro.sdk.classes.MeltaroOperationCallbackConvertor
import com.meltaro.sdk.classes.MeltaroOperationResultConvertor
import com.meltaro.sdk.classes.MeltaroSettingsCallback
import com.meltaro.sdk.classes.MeltaroSettingsCallbackConvertor
import com.meltaro.sdk.classes.MeltaroTripNotification
import com.meltaro.sdk.utilities.TorvoVioLogger
import com.zendrive.sdk.Zendrive
import com.zendrive.sdk.ZendriveConfiguration
import com.zendrive.sdk.ZendriveOperationCallback
import com.zendrive.sdk.insurance.ZendriveInsurance

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Holds no state of its own; every call goes to the library's static entry points, so any number
 * of instances behave alike.
 */
internal class ZendriveSDKManager() : TelematicsSDKManager {
    override fun setup(
        context: Context,
        sdkKey: String,
        meltaroConfiguration: MeltaroConfiguration,
        meltaroTripNotification: MeltaroTripNotification,
        meltaroOperationCallback: MeltaroOperationCallback?
    ) {
        TorvoVioLogger.debug("ZendriveSDK: Setting up Zendrive SDK")
        // This mutates the caller's MeltaroConfiguration, and it must come before
        // returnZendriveObject so the returned object is built after the key is in place.
        meltaroConfiguration.setZendriveSDKKey(sdkKey)
        val zendriveSDKConfiguration: ZendriveConfiguration =
            meltaroConfiguration.returnZendriveObject()
        // A null callback stays null here instead of going through the convertor, so
        // Zendrive.setup receives no callback when the caller passes none.
        val zendriveOperationCallback: ZendriveOperationCallback? =
            if (meltaroOperationCallback != null) {
                MeltaroOperationCallbackConvertor.toZendriveObject(meltaroOperationCallback)
            } else {
                null
            }
        // The receiver and provider go in as classes, so their instances are made outside this
        // code and get no state from this call.
        Zendrive.setup(
            context,
            zendriveSDKConfiguration,
            ZendriveBroadcastReceiverImpl::class.java,
            ZendriveNotificationProviderImpl::class.java,
            zendriveOperationCallback
        )
        // Logged once Zendrive.setup returns; the outcome reaches the caller only through the
        // converted callback, if one was given.
        TorvoVioLogger.debug("ZendriveSDK: Zendrive SDK setup complete")
    }

    override fun tearDown(
        context: Context,
        meltaroOperationCallback: MeltaroOperationCallback?
    ) {
        TorvoVioLogger.debug("ZendriveSDK: Tearing down Zendrive SDK")
        // Unlike setup, this passes the possibly null callback straight to toZendriveObject, so
        // what the convertor returns for null decides what the library receives.
        Zendrive.teardown(
            context, MeltaroOperationCallbackConvertor.toZendriveObject(
                meltaroOperationCallback
            )
        )
        TorvoVioLogger.debug("ZendriveSDK: Zendrive SDK teardown complete")
    }

    override fun wipeOut(
        context: Context,
        meltaroOperationCallback: MeltaroOperationCallback?
    ) {

        TorvoVioLogger.debug("ZendriveSDK: Wiping out Zendrive SDK data")
        // Everything in the lambda runs when the library hands back its result, which may be after
        // wipeOut has returned.
        Zendrive.wipeOut(context) { zendriveResult ->
            if (zendriveResult?.isSuccess == true) {
                TorvoVioLogger.debug("ZendriveSDK: Wipe out successful, clearing local database")
                // A new scope on the IO dispatcher runs clearLocalDatabase off the callback's
                // thread. The launch is not awaited, so the caller's onCompletion can fire before
                // the clearing ends.
                CoroutineScope(Dispatchers.IO).launch {
                    clearLocalDatabase(context)
                }
            } else {
                TorvoVioLogger.debug("ZendriveSDK: Wipe out failed")
            }
            // Posting to the main looper makes the caller's onCompletion run on the main thread
            // whatever thread the library used. It is posted on success and failure alike.
            Handler(Looper.getMainLooper()).post {
                meltaroOperationCallback?.onCompletion(
                    MeltaroOperationResultConvertor.fromZendriveResult(
                        zendriveResult!!
                    )
                )
            }
        }
    }

    override fun startDriveWithPeriod1(
        context: Context,
        trackingId: String,
        meltaroOperationCallback: MeltaroOperationCallback?
    ) {
        TorvoVioLogger.debug("ZendriveSDK: Starting drive with period 1")
        ZendriveInsurance.startDriveWithPeriod1(
            context,
            MeltaroOperationCallbackConvertor.toZendriveObject(meltaroOperationCallback)
        )
        // As with the other period calls, this log follows the request and does not confirm that
        // the period began; the converted callback reports the outcome.
        TorvoVioLogger.debug("ZendriveSDK: Drive with period 1 started")
    }

    override fun startDriveWithPeriod2(
        context: Context,
        trackingId: String,
        meltaroOperationCallback: MeltaroOperationCallback?
    ) {
        TorvoVioLogger.debug("ZendriveSDK: Starting drive with period 2")
        // trackingId is passed through unchanged, and this code applies no check for empty or
        // repeated values.
        ZendriveInsurance.startDriveWithPeriod2(
            context,
            trackingId,
            MeltaroOperationCallbackConvertor.toZendriveObject(meltaroOperationCallback)
        )
        TorvoVioLogger.debug("ZendriveSDK: Drive with period 2 started")
    }

    override fun startDriveWithPeriod3(
        context: Context,
        trackingId: String,
        meltaroOperationCallback: MeltaroOperationCallback?
    ) {
        TorvoVioLogger.debug("ZendriveSDK: Starting drive with period 3")
        // Same shape as period 2, differing only in which ZendriveInsurance entry point is called.
        ZendriveInsurance.startDriveWithPeriod3(
            context,
            trackingId,
            MeltaroOperationCallbackConvertor.toZendriveObject(meltaroOperationCallback)
        )
        TorvoVioLogger.debug("ZendriveSDK: Drive with period 3 started")
    }

    override fun stopPeriod(
        context: Context,
        meltaroOperationCallback: MeltaroOperationCallback?
    ) {
        TorvoVioLogger.debug("ZendriveSDK: Stopping current period")
        // No tracking ID is passed, so the call names no particular period.
        ZendriveInsurance.stopPeriod(
            context,
            MeltaroOperationCallbackConvertor.toZendriveObject(meltaroOperationCallback)
        )
        TorvoVioLogger.debug("ZendriveSDK: Current period stopped")
    }

    override fun getMeltaroSettings(
        context: Context,
        meltaroSettingsCallback: MeltaroSettingsCallback
    ) {
        TorvoVioLogger.debug("ZendriveSDK: Getting Meltaro settings")
        // The Meltaro callback is wrapped so it can receive Zendrive's settings result. The log
        // that follows marks only the request being issued, not the settings arriving.
        Zendrive.getZendriveSettings(
            context,
            MeltaroSettingsCallbackConvertor.fromZendriveObject(meltaroSettingsCallback)
        )
        TorvoVioLogger.debug("ZendriveSDK: Meltaro settings retrieved")
    }
}
