/*
 * Holds a notification channel, a notification and its id together as one value.
 */
package com.meltaro.sdk.classes

import android.app.Notification
import android.app.NotificationChannel

data class TripNotificationContainer(
    val channel: NotificationChannel,
    val notification: Notification,
    val notificationId: Int
)
