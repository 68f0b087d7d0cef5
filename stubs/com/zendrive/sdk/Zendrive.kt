// Stand-in for the Zendrive SDK, which no registry here serves: keeps its state in memory.
package com.zendrive.sdk

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper

class ZendriveConfiguration(val sdkKey: String, val driverId: String)

fun interface ZendriveOperationCallback {
    fun onCompletion(result: ZendriveOperationResult?)
}

class ZendriveOperationResult(val isSuccess: Boolean, val errorCode: ZendriveErrorCode?, val errorMessage: String?)

enum class ZendriveErrorCode { SDK_NOT_SETUP, SDK_NOT_TORN_DOWN }

interface ZendriveNotificationProvider {
    fun getMaybeInDriveNotificationContainer(context: Context): ZendriveNotificationContainer
    fun getInDriveNotificationContainer(context: Context): ZendriveNotificationContainer
    fun getWaitingForDriveNotificationContainer(context: Context): ZendriveNotificationContainer?
}

class ZendriveNotificationContainer(val notificationId: Int, val notification: Notification)

abstract class ZendriveBroadcastReceiver : BroadcastReceiver()

fun interface ZendriveSettingsCallback {
    fun onComplete(settings: ZendriveSettings?)
}

class ZendriveSettings(val errors: List<ZendriveSettingError>)

enum class ZendriveSettingError { LOCATION_PERMISSION_DENIED, ACTIVITY_RECOGNITION_PERMISSION_DENIED, NOTIFICATIONS_DISABLED }

object Zendrive {
    var configuration: ZendriveConfiguration? = null
        private set
    internal var notificationProviderClass: Class<out ZendriveNotificationProvider>? = null
        private set
    internal var period = 0
    private var notificationId: Int? = null

    /**
     * Any key and driver id are stored and answered with success, without any check, unlike the
     * Zendrive SDK, whose setup can fail.
     */
    fun setup(
        context: Context,
        configuration: ZendriveConfiguration,
        broadcastReceiverClass: Class<out ZendriveBroadcastReceiver>,
        notificationProviderClass: Class<out ZendriveNotificationProvider>,
        callback: ZendriveOperationCallback?
    ) {
        this.configuration = configuration
        this.notificationProviderClass = notificationProviderClass
        answer(callback)
    }

    fun teardown(context: Context, callback: ZendriveOperationCallback?) {
        showNotification(context, null)
        configuration = null
        notificationProviderClass = null
        period = 0
        answer(callback)
    }

    /**
     * Nothing stored is deleted here, while the Zendrive SDK's wipeOut erases the data it kept on
     * the device.
     */
    fun wipeOut(context: Context, callback: ZendriveOperationCallback?) {
        if (configuration != null) {
            answer(callback, ZendriveErrorCode.SDK_NOT_TORN_DOWN, "Zendrive SDK not torn down")
        } else {
            answer(callback)
        }
    }

    fun getZendriveSettings(context: Context, callback: ZendriveSettingsCallback) {
        val errors = mutableListOf<ZendriveSettingError>()
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            errors.add(ZendriveSettingError.LOCATION_PERMISSION_DENIED)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            context.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
            errors.add(ZendriveSettingError.ACTIVITY_RECOGNITION_PERMISSION_DENIED)
        }
        if (!(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).areNotificationsEnabled()) {
            errors.add(ZendriveSettingError.NOTIFICATIONS_DISABLED)
        }
        Handler(Looper.getMainLooper()).post { callback.onComplete(ZendriveSettings(errors)) }
    }

    // Cancels the posted notification, then posts the given one, if any.
    internal fun showNotification(context: Context, container: ZendriveNotificationContainer?) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationId?.let { manager.cancel(it) }
        notificationId = container?.notificationId
        container?.let { manager.notify(it.notificationId, it.notification) }
    }

    internal fun answer(callback: ZendriveOperationCallback?, errorCode: ZendriveErrorCode? = null, message: String? = null) {
        if (callback != null) {
            Handler(Looper.getMainLooper()).post {
                callback.onCompletion(ZendriveOperationResult(errorCode == null, errorCode, message))
            }
        }
    }
}
