/*
 * Handles the broadcasts Zendrive sends on drive events by writing each intent's action to the
 * debug log; the intent's extras are not read.
 */
package com.meltaro.sdk.zendrive

import android.content.Context
import android.content.Intent
import com.meltaro.sdk.utilities.TorvoVioLogger
import com.zendrive.sdk.ZendriveBroadcastReceiver

/**
 * The receiver class registered with Zendrive for its drive events; the SDK only logs them.
 */
internal class ZendriveBroadcastReceiverImpl : ZendriveBroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        TorvoVioLogger.debug("ZendriveSDK: event ${intent.action}")
    }
}
