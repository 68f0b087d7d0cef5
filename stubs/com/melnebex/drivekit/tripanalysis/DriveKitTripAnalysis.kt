// Stand-in for DriveKit's trip analysis, which no registry here serves: a trip is kept in memory
// and shown as a notification while it runs.
package com.melnebex.drivekit.tripanalysis

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.melnebex.drivekit.core.DriveKit
import com.melnebex.drivekit.tripanalysis.entity.DKNotification
import com.melnebex.drivekit.tripanalysis.entity.TripNotification

object DriveKitTripAnalysis {
    private var tripNotification: TripNotification? = null
    private var notificationProvider: (() -> DKNotification)? = null
    private var notificationId: Int? = null
    private var tripRunning = false
    var isAutoStartActivated = false
        private set

    fun initialize(tripNotification: TripNotification) {
        this.tripNotification = tripNotification
    }

    fun configureNotification(provider: () -> DKNotification) {
        notificationProvider = provider
    }

    fun activateAutoStart(activate: Boolean) {
        isAutoStartActivated = activate
    }

    fun startTrip() {
        val context = DriveKit.application ?: return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val dkNotification = notificationProvider?.invoke() ?: tripNotification?.let {
            val channel = NotificationChannel("drivekit_trip", "Trip", NotificationManager.IMPORTANCE_LOW)
            val notification = Notification.Builder(context, channel.id)
                .setContentTitle(it.title)
                .setContentText(it.content)
                .setSmallIcon(it.iconId)
                .build()
            DKNotification(channel, 1, notification)
        }
        notificationId?.let { manager.cancel(it) }
        notificationId = dkNotification?.notificationId
        if (dkNotification != null) {
            manager.createNotificationChannel(dkNotification.channel)
            manager.notify(dkNotification.notificationId, dkNotification.notification)
        }
        tripRunning = true
    }

    fun stopTrip() {
        val context = DriveKit.application
        if (context != null) {
            notificationId?.let { (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(it) }
        }
        notificationId = null
        tripRunning = false
    }

    fun isTripRunning(): Boolean = tripRunning
}
