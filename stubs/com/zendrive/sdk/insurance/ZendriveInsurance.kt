// Stand-in for the Zendrive SDK's insurance periods, which no registry here serves.
package com.zendrive.sdk.insurance

import android.content.Context
import com.zendrive.sdk.Zendrive
import com.zendrive.sdk.ZendriveErrorCode
import com.zendrive.sdk.ZendriveOperationCallback

object ZendriveInsurance {
    fun startDriveWithPeriod1(context: Context, callback: ZendriveOperationCallback?) =
        setPeriod(context, 1, callback)

    /**
     * trackingId is ignored here, while the Zendrive SDK ties the period's drive to it.
     */
    fun startDriveWithPeriod2(context: Context, trackingId: String, callback: ZendriveOperationCallback?) =
        setPeriod(context, 2, callback)

    fun startDriveWithPeriod3(context: Context, trackingId: String, callback: ZendriveOperationCallback?) =
        setPeriod(context, 3, callback)

    fun stopPeriod(context: Context, callback: ZendriveOperationCallback?) =
        setPeriod(context, 0, callback)

    private fun setPeriod(context: Context, period: Int, callback: ZendriveOperationCallback?) {
        val providerClass = Zendrive.notificationProviderClass
        if (Zendrive.configuration == null || providerClass == null) {
            return Zendrive.answer(callback, ZendriveErrorCode.SDK_NOT_SETUP, "Zendrive SDK not setup")
        }
        Zendrive.showNotification(
            context,
            if (period >= 2) providerClass.getDeclaredConstructor().newInstance().getInDriveNotificationContainer(context) else null
        )
        Zendrive.period = period
        Zendrive.answer(callback)
    }
}
